/*
 * Feeds a RecyclerView with a feed's articles and interleaved ad slots. updateFeed rebuilds the
 * item list from the feed's articles, all sharing one layout type chosen from the feed key.
 * insertAds then splices up to ten ad items into that same list at a fixed interval. Each item's
 * index picks the view type: 0, 1 and 2 create article, teaser and gallery holders, and anything
 * else an ad holder. Article holders get adInterval at bind time, and their click handlers use it
 * to subtract the ads before the tapped position when they work out the article index.
 */
package com.obnomex.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.ArticleItem;
import app.feed.CategoryConfig;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.obnomex.app.model.Article;
import com.obnomex.app.model.Feed;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.yieldlove.adIntegration.AdFormats.YieldloveBannerAd;
import com.yieldlove.adIntegration.AdFormats.YieldloveBannerAdListener;
import com.yieldlove.adIntegration.AdFormats.YieldloveBannerAdView;
import com.yieldlove.adIntegration.YieldloveAdView;
import com.yieldlove.adIntegration.exceptions.YieldloveException;

import de.inFrankenNews.news.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import prompts.HowToManager;

public class ArticleFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The feed currently shown; updateFeed compares the incoming feed against it to skip unchanged
     * data.
     */
    private Feed feed;
    /**
     * Articles in feed order plus any ad items insertAds spliced in; null until the first accepted
     * updateFeed.
     */
    private List<ArticleItem> items;
    /**
     * Ten ad items kept while the feed id equals lastFeedId, so a rebound AdViewHolder sees the
     * same object and keeps its banner instead of starting a new one.
     */
    private List<ArticleItem> adItems;
    /**
     * Feed id the current adItems were built for.
     */
    private String lastFeedId;
    private LayoutInflater inflater;
    private BaseFragment fragment;
    /**
     * Slots per ad block, one ad after every adInterval-1 articles; stays 0 until insertAds first
     * sets it, and holders read 0 as no ads to skip.
     */
    public int adInterval;
    /**
     * Maps a feed key to the layout type given to all its articles: "entdecken" gives 1 (teaser),
     * "gallery" gives 2 (gallery), anything else 0 (default article); a null key throws
     * NullPointerException.
     */
    private int layoutTypeOf(String keyOfCategory){
        if (keyOfCategory.equals("entdecken"))
            return 1;
        if (keyOfCategory.equals("gallery"))
            return 2;
        return 0;
    }

    public ArticleFeedAdapter(Context context, BaseFragment fragment) {
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    /**
     * True only when adItems is populated and items is longer than the feed's article list,
     * meaning ads were spliced in since the last updateFeed; calling insertAds again without a
     * rebuild would insert a second set.
     */
    public boolean hasAdsInserted() {
        return items != null && items.size() != 0 && adItems != null && adItems.size() != 0 && feed != null && items.size() > feed.getArticles().size();
    }

    /**
     * Checks only the upper bound, then requires a non-null id on the item at that position.
     */
    public boolean hasContentAt(int position){
        return items != null && items.size() != 0 && position <= items.size() - 1 && items.get(position).getId() != null;
    }
    public void insertAds(CategoryConfig config, boolean isNewsCategory) {

        // Nothing is inserted unless there is a config, an item list built by updateFeed and a
        // non-empty feed; adInterval then keeps its previous value.
        if (config == null || items == null || items.size() == 0 || feed == null || feed.getArticles() == null || feed.getArticles().size() == 0)
            return;

        // News categories and non-navigable configs get an ad after every 3 articles (interval 4);
        // all others after every 6 (interval 7).
        adInterval = (isNewsCategory || !config.isNavigable()) ? 4 : 7;

        // One ad per full group of adInterval-1 articles: 14 articles at interval 4 give 14 / 3 =
        // 4.
        int adCount = (feed.getArticles().size()) / (adInterval - 1);

        // The count is capped at the ten prepared ad items. Otherwise, when the articles fill the
        // last group exactly, one ad is dropped so the list does not end in an ad: 12 articles at
        // interval 4 give 4, reduced to 3 (ads at 3, 7, 11). The cap branch skips that reduction,
        // so 33 articles give 10 while 30 give 9.
        if (adCount > 10) // there are only 10 ads!
            adCount = 10;
        else if (feed.getArticles().size() % (adInterval - 1) == 0)
            adCount--;

        // The ad zone comes from the feed when feeds are shown in the menu, otherwise from the
        // category config.
        String adZone = config.isDisplayFeedsInMenu() ? feed.getAdvertZone() : config.getAdvertZone();

        // Ad items are rebuilt only for a new feed id; a reused set keeps the zone it was built
        // with even if the zone has since changed.
        if (adItems == null || !feed.getId().equals(lastFeedId)) {
            adItems = new ArrayList<>();
            // Builds exactly ten items with format ids ending 1 through 10, matching the cap of
            // ten above.
            for (int i = 1; i < 11; i++) {
                String formatId = "300x250_example_App_MedRec_" + i;
                adItems.add(new ArticleItem(formatId, adZone, i));
            }
            lastFeedId = feed.getId();
        }

        // Every adInterval-th slot holds an ad.
        int position = adInterval - 1;
        // Each insert shifts later items by one, so stepping position by adInterval leaves
        // adInterval-1 articles between ads: interval 4 puts ads at 3, 7 and 11. Once position
        // passes the end of the list, the remaining iterations insert nothing.
        for (int i = 0; i < adCount; i++) {
            if (position < items.size()) {
                items.add(position, adItems.get(i));
                position += adInterval;
            }
        }

        // A full refresh is used because every item after the first ad has moved.
        notifyDataSetChanged();
    }

    public boolean updateFeed(Feed feed, CategoryConfig config) {
        // Returns false and leaves the list untouched for a null or empty feed, or for one that
        // matches the current feed in checksum, article count and first article guid.
        if (feed == null || feed.getArticles() == null || feed.getArticles().size() == 0 || (this.feed != null && this.feed.getLastCheckSum().equals(feed.getLastCheckSum())
                // same checksum, size and first article: treated as unchanged
                && this.feed.getArticles().size() == feed.getArticles().size()
                && this.feed.getArticles().size()>0 && this.feed.getArticles().get(0).getArticleGuid().equals(feed.getArticles().get(0).getArticleGuid())))
            return false;

        // Every article in the feed gets the same layout type, taken from the feed's key.
        int type=layoutTypeOf(feed.getKey2());
        this.feed = feed;
        // A fresh list drops any ads inserted earlier, so hasAdsInserted turns false and insertAds
        // has to run again to bring them back.
        this.items = new ArrayList<>();

        for (Article article : this.feed.getArticles()) {
            this.items.add(new ArticleItem(article,type));
        }

       notifyDataSetChanged();

        // True tells the caller the list was replaced.
        return true;
    }
    @Override
    public int getItemCount() {
        // Counts ad items too; getArticleCount gives the article count alone.
        return items == null ? 0 : items.size();
    }


    @Override
    public long getItemId(int position) {
        return items.get(position).getKey();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's index doubles as the view type; onCreateViewHolder treats 0, 1 and 2 as
        // article layouts and every other value as an ad.
        return items.get(position).getIndex();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Guards a bind that comes before the first updateFeed.
        if (items == null) return;

        // Article holders get the feed id and adInterval, which their click handlers need to open
        // the right article; ad holders get the item and the fragment whose context builds the
        // banner.
        if (holder.getItemViewType() == 0) {
            ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
            articleHolder.setup(items.get(position), feed.getId(), adInterval);
        }else if ( holder.getItemViewType()==1) {
            ((TeaserViewHolder) holder).setup(items.get(position), feed.getId(), adInterval);
        }
        else if ( holder.getItemViewType()==2) {
            ((GalleryViewHolder)holder).setup(items.get(position), feed.getId(), adInterval);
            }

        else {
            AdViewHolder adHolder = (AdViewHolder) holder;
            adHolder.loadAd(items.get(position), feed.getTitle(), fragment);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType){
            case 0:
                View defaultView=inflater.inflate(R.layout.item_article_default, parent, false);
                return new ArticleViewHolder(defaultView, fragment);
            case 1:
                View entdeckenView=inflater.inflate(R.layout.item_article_entdecken, parent, false);
                return new TeaserViewHolder(entdeckenView);
            case 2:
                View photoView=inflater.inflate(R.layout.item_article_gallery, parent, false);
                return new GalleryViewHolder(photoView);
            // Any view type other than 0, 1 or 2 gets the advert layout and an AdViewHolder.
            default:
                View adView=inflater.inflate(R.layout.item_advert, parent, false);
                return new AdViewHolder(adView);
        }
    }

    public int getArticleCount() {
        // Articles only, without ads; 0 before any feed is set.
        return feed == null ? 0 : feed.getArticles().size();
    }

    /**
     * Default-layout article row: binds headline, title, relative date, paid logo, image and
     * placemark, refreshes its date on RELOAD_TIME_FROM_PUB events and opens the article pager on
     * tap.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EventListener {

        private TextView mHeadline, mTitle, mPlacemark, mTimeFromPubDate;
        private ImageView mPlusLogo;
        private ImageView mArticleImageView;
        private ArticleItem mItem;
        private String mFeedId;
        /**
         * adInterval as it was at bind time, used to turn the adapter position into an article
         * index.
         */
        private int mAdPositionFactor;
        private BaseFragment mFragment;

        public ArticleViewHolder(View itemView, BaseFragment fragment) {
            super(itemView);
            itemView.findViewById(R.id.article_button).setOnClickListener(this);
            mArticleImageView = itemView.findViewById(R.id.article_image_view);
            mPlusLogo = itemView.findViewById(R.id.plus_article_logo);
            mPlacemark = itemView.findViewById(R.id.place_mark);
            mHeadline = itemView.findViewById(R.id.headline);
            mTitle = itemView.findViewById(R.id.title);
            mTimeFromPubDate = itemView.findViewById(R.id.time_from_pub_date);
            mFragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("FEED_ID", mFeedId);
            int newPosition = getAdapterPosition();

            // Map the adapter position to the article index, skipping inserted ads.
            if (mAdPositionFactor <= 0) {
                // A factor of 0 means no interval was set, so adapter positions already equal
                // article indexes.
                newPosition = getAdapterPosition();
            } else if( getAdapterPosition()<(mAdPositionFactor*10)){
                // With factor F, ads sit at F-1, 2F-1 and so on, so p / F ads precede position p:
                // with F = 4, position 5 has one ad before it and maps to article 4.
                newPosition=getAdapterPosition()-(getAdapterPosition()/mAdPositionFactor);
            }else{
                // From F * 10 on, all ten possible ads lie before the position, so exactly 10 are
                // subtracted: with F = 4, position 40 maps to article 30.
                newPosition=getAdapterPosition()-10;
            }
            bundle.putInt("ARTICLE_POSITION", newPosition);
            EventPoster.post("DRAWER_MODE_CHANGED", 1);
            ArticlePagerFragment fragment = new ArticlePagerFragment();
            fragment.setArguments(bundle);
            if (App.getInstance().getCurrentActivity() != null) {
                // The pager replaces the full-screen container and goes on the back stack, so Back
                // returns to the feed; nothing is committed when there is no current activity.
                App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment).addToBackStack(null).commit();
            // The how-to step is applied only when the pager was actually opened.
            HowToManager.applyHowToStep("FONTSIZE_CHANGE_ARTICLE");}
        }

        public void setup(ArticleItem item, String feedId, int fp) {
            // Registers on every bind so the holder receives the reload event that uiEvent
            // handles.
            EventPoster.register("RELOAD_TIME_FROM_PUB", this);
            mItem = item;
            mFeedId = feedId;
            mHeadline.setText(item.getArticle().getHeadline());
            mTitle.setText(mItem.getArticle().getTitle());
            mTimeFromPubDate.setText(mItem.getArticle().getRelativeDate());
            mPlusLogo.setVisibility(mItem.getArticle().isPaid() ? View.VISIBLE : View.GONE);
            App.getInstance().getImageLoader().loadImage(App.getInstance().getCurrentActivity(), mItem.getArticle().getImageUrl(), mItem.getKey(), mArticleImageView);

            // Spaces pad both ends so the brand-colored background reaches past the text; the span
            // covers the whole padded string.
            String placemarkText = " " + mItem.getArticle().getPlacemark() + " ";
            SpannableStringBuilder spannableString = new SpannableStringBuilder(placemarkText);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(App.getInstance(), R.color.brandPrimary)),
                    0,
                    placemarkText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mPlacemark.setText(spannableString);
            // An empty placemark removes the view from the layout (GONE), unlike the gallery row,
            // which keeps its space.
            mPlacemark.setVisibility(!mItem.getArticle().getPlacemark().isEmpty() ? View.VISIBLE : View.GONE);

            mAdPositionFactor = fp;
        }

        @Override
        public boolean uiEvent(String key, Object value) {
            // Refreshes the relative date only while the fragment accepts UI events; true marks
            // the event handled, false is returned otherwise.
            if (mFragment != null && mFragment.canHandleUIEvent()) {
                if (key.equals("RELOAD_TIME_FROM_PUB")) {
                    mTimeFromPubDate.setText(mItem.getArticle().getRelativeDate());
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Teaser-layout row showing title and image; the whole row is clickable and opens the article
     * pager with the same position mapping as ArticleViewHolder.
     */
    public static class TeaserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private TextView titleView;
        private ArticleItem item;
        /**
         * Set from adInterval in setup and used only for the position mapping in onClick.
         */
        private int columns;
        private String feedId;
        private ImageView imageView;

        public TeaserViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.title);
            imageView=itemView.findViewById(R.id.article_image_view);
        }

        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("FEED_ID", feedId);
            int newPosition = getAdapterPosition();

            // Map the adapter position to the article index, skipping inserted ads.
            if (columns <= 0) {
                newPosition = getAdapterPosition();
            } else if( getAdapterPosition()<(columns*10)){
                newPosition=getAdapterPosition()-(getAdapterPosition()/columns);
            }else{
                newPosition=getAdapterPosition()-10;
            }


            bundle.putInt("ARTICLE_POSITION", newPosition);
            EventPoster.post("DRAWER_MODE_CHANGED", 1);

            ArticlePagerFragment fragment = new ArticlePagerFragment();
            fragment.setArguments(bundle);
            // Unlike ArticleViewHolder, this commits without checking for a current activity and
            // applies no how-to step.
            App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment).addToBackStack(null).commit();
        }

        public void setup(ArticleItem item, String feedId, int fp) {
            this.item = item;
            this.feedId = feedId;
            this.columns = fp;
            titleView.setText(item.getArticle().getTitle());
            App.getInstance().getImageLoader().loadImage(App.getInstance().getCurrentActivity(), this.item.getArticle().getImageUrl(), this.item.getKey(), imageView);
        }
    }


    /**
     * Gallery-layout row with image, title, placemark, German-format date and photo count; a tap
     * opens the article's URL in an ArticleFragment instead of the pager.
     */
    public static class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private TextView titleView, dateView;
        private TextView placeMarkView;
        private TextView photoCountView;
        private ArticleItem item;
        private int columns;
        private String feedId;
        private ImageView articleImageView;

        public GalleryViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            articleImageView = itemView.findViewById(R.id.article_image_view);
            titleView = itemView.findViewById(R.id.title);
            dateView=itemView.findViewById(R.id.date);
            photoCountView=itemView.findViewById(R.id.photos_count);
            placeMarkView = itemView.findViewById(R.id.place_mark);
        }

        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("FEED_ID", feedId);
            int newPosition = getAdapterPosition();

            // Map the adapter position to the article index, skipping inserted ads.
            if( getAdapterPosition()<(columns*10)){
                newPosition=getAdapterPosition()-(getAdapterPosition()/columns);
            }else{
                newPosition=getAdapterPosition()-10;
            }


            bundle.putInt("ARTICLE_POSITION", newPosition);

            // The fragment receives the article URL and a visible close button; the drawer is
            // closed and switched to mode 1 before the transaction is committed.
            Fragment fragment = new ArticleFragment();
            Bundle bundle2=new Bundle();
            bundle2.putString("ARTICLE_URL",item.getArticle().getArticleUrl());
            bundle2.putBoolean("HIDE_CLOSE_BUTTON", false);
            fragment.setArguments(bundle2);
            EventPoster.post("CLOSE_DRAWER", this);
            EventPoster.post("DRAWER_MODE_CHANGED", 1);
            App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().
                    replace(R.id.full_screen_container,fragment).addToBackStack(null).commit();
            HowToManager.applyHowToStep("FONTSIZE_CHANGE_ARTICLE");
        }

        public void setup(ArticleItem item, String feedId, int fp) {
            this.item = item;
            this.feedId = feedId;
            this.columns = fp;
            App.getInstance().getImageLoader().loadImage(App.getInstance().getCurrentActivity(), this.item.getArticle().getImageUrl(), this.item.getKey(), articleImageView);
            titleView.setText(item.getArticle().getTitle());

            String placemarkText = " " + item.getArticle().getPlacemark() + " ";
            SpannableStringBuilder spannableString = new SpannableStringBuilder(placemarkText);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(App.getInstance(), R.color.brandPrimary)),
                    0,
                    placemarkText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            placeMarkView.setText(spannableString);
            // An empty placemark leaves the view INVISIBLE, so it keeps its space in the layout.
            placeMarkView.setVisibility(item.getArticle().getPlacemark().length()> 0 ? View.VISIBLE : View.INVISIBLE);
            Date d = item.getArticle().getPubDate();
            // The date is written only when a publication date exists, formatted day.month.year
            // with the German locale.
            if (d != null)
                dateView.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(d));

             // The count is unboxed for the comparisons below, so a null count throws; a count of
             // 12 shows "12 Bilder", while 0 or less hides the view but keeps its space.
             Integer numberPho= this.item.getArticle().getCount();

            photoCountView.setVisibility(numberPho>0? View.VISIBLE : View.INVISIBLE);
            if(numberPho>0){

                photoCountView.setText(numberPho +" Bilder");
            }

        }
    }

    /**
     * Ad row that owns one Yieldlove banner for the ad item it is bound to and shows or collapses
     * the advert layout depending on the load result.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder implements YieldloveBannerAdListener {

        private ConstraintLayout advertLayout;
        private YieldloveAdView adContainer;
        private YieldloveBannerAd bannerAd;
        /**
         * Whether the current banner has delivered an ad; false makes the next loadAd retry.
         */
        private boolean adLoaded;
        /**
         * Ad item this holder is bound to, compared by identity to detect a newly bound item.
         */
        private ArticleItem item;


        public AdViewHolder(View itemView) {
            super(itemView);
            advertLayout = itemView.findViewById(R.id.advert_constraint_layout);
            adContainer = itemView.findViewById(R.id.feed_advert_container);
        }

        public void loadAd(ArticleItem item, String feedName, Fragment fragment) {
            // A different item object, with a fragment context to build from, resets adLoaded and
            // starts a new banner; rebinding the same object keeps the existing banner.
            if (item != null && this.item != item && fragment != null && fragment.getContext() != null) {
                    adLoaded = false;
                    this.item = item;

                try {
                    bannerAd = new YieldloveBannerAd(fragment.getContext());
                } catch (YieldloveException e) {
                    e.printStackTrace();
                }
            }
            if(item!=null) {
                // Loads only while nothing has arrived yet. It reuses the banner when it exists
                // and is idle, and otherwise creates a new one; the item's id is what is passed to
                // load.
                if (this.item == item) {
                if (!adLoaded) {
                    if (bannerAd != null && !bannerAd.isLoadingInProgress())
                        bannerAd.load(this.item.getId(), this);
                    else {
                        try {
                            bannerAd = new YieldloveBannerAd(fragment.getContext());
                            bannerAd.load(this.item.getId(), this);
                        } catch (YieldloveException ex) {
                            ex.printStackTrace();
                        }

                    } }
                }
            }
        }

        @Override
        public void onAdLoaded(YieldloveBannerAdView advert) {
            // Marks the ad loaded, makes both layouts visible and swaps any earlier ad view in the
            // container for the new one.
            if(adContainer!=null) {
                adLoaded = true;
                if (advertLayout.getVisibility() != View.VISIBLE) {
                    advertLayout.setVisibility(View.VISIBLE);
                }
                if (adContainer.getVisibility() != View.VISIBLE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                adContainer.removeAllViews();
                adContainer.addView(advert.getAdView());
            }
        }
        /**
         * The close, open, click and impression callbacks take no action.
         */
        @Override
        public void onAdClosed(YieldloveBannerAdView yieldloveBannerAdView) {

        }

        @Override
        public void onAdFailedToLoad(YieldloveBannerAdView yieldloveBannerAdView, YieldloveException ex) {

            // A failure collapses the row and clears adLoaded, so the next loadAd for the same
            // item tries again.
            adLoaded=false;
            adContainer.setVisibility(View.GONE);
            advertLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAdOpened(YieldloveBannerAdView yieldloveBannerAdView) {

        }

        @Override
        public void onAdClicked(YieldloveBannerAdView yieldloveBannerAdView) {

        }

        @Override
        public void onAdImpression(YieldloveBannerAdView yieldloveBannerAdView) {

        }

        @Override
        public AdManagerAdRequest.Builder onAdRequestBuild() {
            // Each request is targeted with key "cat" set to the bound item's label, or an empty
            // string when no item is bound.
            return new AdManagerAdRequest.Builder().addCustomTargeting("cat",item!=null? item.getLabel():"");

        }
    }
}
