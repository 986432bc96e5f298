/*
 * Shows the article annotations of one PDF page in a swipeable pager, with one WebView fragment
 * per article and one text-size setting shared by all of them. onCreate reads the media directory
 * and annotation JSON from the intent and builds the article list, putting the chosen article
 * first; when a custom set is requested it asks loadCustomArticles instead. setupViews then
 * connects a PageControl and a ViewPager to that list. Each ArticleFragment reads the article
 * list, the size index and the HTML template from this activity. The size buttons change
 * fontSizeIndex and reload the visible fragment, while other fragments reload when they become
 * primary.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.ItemIds;
import app.res.StringResources;
import app.res.ViewIds;

import pagecontrol.PageControl;

import media.HtmlTemplate;
import media.PdfMedia;
import media.MediaLoader;

import navigation.DefaultPageNavigator;
import navigation.PageNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.Listener,
        ViewPager.OnPageChangeListener {

	public static boolean globalFlag;

	/**
	 * When the intent sets this, pressing back copies it into exitProcess, and onDestroy then ends
	 * the whole process.
	 */
	protected boolean killProcessOnExit = false;
	protected boolean exitProcess = false;

	protected TextView pageNumberView;
    protected PageControl pageControl;
    protected ViewGroup pageCtrlContainer;

    protected File mediaDir;
    protected JSONArray mediaJson;
    protected PdfMedia mediaStore;
    protected List<PdfMedia.AnnotationItem> articles;
    protected ArticlePagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    /**
     * The fragment the pager last made primary; the size buttons reload only this one.
     */
    protected ArticleFragment currentFragment;
    
    protected int articleNumber;
    protected int rawPageIdx;
    /**
     * Index into zoomLevels: 0 small, 1 medium, 2 large. getArticleUrl uses the same index to pick
     * a URL variant.
     */
    protected int fontSizeIndex = 1;
    protected String pageFormat;
	
	protected String[] zoomLevels = new String[] {"100%", "130%", "160%"};
    /**
     * Pager position that onResume restores and hands to the navigator; onPageSelected keeps it
     * current.
     */
    protected int selectedArticleIdx = 0;
    /**
     * This is static, so it outlives this activity and the next one reuses it while the media
     * directory stays the same.
     */
    protected static HtmlTemplate cachedHtmlTemplate;

	@Override
	public void onPageClick(int pageNo) {
		// Moving the pager fires onPageSelected, which syncs the page control and the navigator.
		viewPager.setCurrentItem(pageNo);
	}

    @Override
    public View createPageView(int pageNo) {
        LayoutInflater inflater = LayoutInflater.from(this);
        return inflater.inflate(ItemIds.pdf_article_page_ctrl_item, pageCtrlContainer, false);
    }

	@Override
	public void onPageSelected(int arg0) {
		pageControl.select(arg0, false);
        selectedArticleIdx = arg0;
        createNavigator().show(arg0);
	}

    protected int getArticleCount() {
        return articles.size();
    }
    protected int getArticleNumber() {
        return articleNumber;
    }
    protected int getSavedFontSize() {
        // Any failure reading preferences falls back to the medium index, 1.
        try {
            return getSharedPreferences("pdfAV", MODE_PRIVATE).getInt("pdfAvFontSize", 1);
        } catch (Throwable t) { }
        return 1;
    }
    protected void saveFontSize(int idx) {
        try {
            SharedPreferences sp = getSharedPreferences("pdfAV", MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("pdfAvFontSize", idx);
            ed.commit();
        } catch (Throwable t) { }
    }

	/**
	 * Despite its name, this moves fontSizeIndex up when it can. With three zoom levels, an index
	 * of 1 becomes 2 and the method returns true, while an index of 2 stays 2 and it returns
	 * false.
	 */
	protected boolean canIncreaseFontSize() {
		if (fontSizeIndex < zoomLevels.length - 1) {
			++fontSizeIndex;
			return true;
		}
		return false;
	}
	
	protected boolean canDecreaseFontSize() {
		if (fontSizeIndex > 0) {
			--fontSizeIndex;
			return true;
		}
		return false;
	}
	
	protected String getArticleUrl(int pos) {
        final PdfMedia.AnnotationItem mi = articles.get(pos);
        // Only UnsupportedMediaItem carries prebuilt URLs, so other item types yield null;
        // UnsupportedMediaItemAlt items are rendered through the HTML template instead.
        if (mi instanceof PdfMedia.UnsupportedMediaItem) {
            switch (fontSizeIndex) {
                case 2:
                    return ((PdfMedia.UnsupportedMediaItem) mi).getLargeUrl();
                case 1:
                    return ((PdfMedia.UnsupportedMediaItem) mi).getMediumUrl();
                case 0:
                    return ((PdfMedia.UnsupportedMediaItem) mi).getSmallUrl();
                // An index outside 0..2 falls back to the large variant.
                default:
                    return ((PdfMedia.UnsupportedMediaItem) mi).getLargeUrl();
            }
        } else return null;
	}
	
	protected HtmlTemplate createHtmlTemplate()
	{
		return new HtmlTemplate(getArticleViewHtmlTemplateDir(), mediaDir, zoomLevels, fontSizeIndex);
	}

	protected HtmlTemplate getHtmlTemplate()
	{
		// store for future usage (if dir != mediaDir, need to re-create)
		// only cache for reopening of same current article!
		if (cachedHtmlTemplate == null || (cachedHtmlTemplate.getDir() != null && getMediaDir() != null && !cachedHtmlTemplate.getDir().getAbsolutePath().equals(getMediaDir().getAbsolutePath()))) {
            try {
                cachedHtmlTemplate = createHtmlTemplate();
            } catch(Throwable t) {
                t.printStackTrace();
                // When creation fails, the activity closes and the method returns whatever the
                // cache held before.
                finish();
            }
		}

    	return cachedHtmlTemplate;
	}
	protected File getMediaDir() {
		return mediaDir;
	}
	
	// --- Pager Adapter
	
	protected class ArticlePagerAdapter extends FragmentStatePagerAdapter
	{

		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Fragment getItem(int pos) {
            // FragmentStatePagerAdapter calls this only for positions that have no live or
            // restored fragment, so a new fragment learns its article only from the index
            // argument.
            return createFragmentAt(pos);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container,
				int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
            if(object == null)
                return;

            currentFragment = (ArticleFragment)object;
            // A fragment built before a size change still shows the old size, so it is reloaded as
            // it becomes visible. Example: the size goes from 1 to 2 on page 0; page 1, loaded at
            // 1, reloads at 2 when the user swipes to it.
            currentFragment.reloadIfFontChanged();
		}
	} 
	
	public ArticlePagerAdapter createPagerAdapter()
	{	
		return new ArticlePagerAdapter(getSupportFragmentManager());
	}

    public ArticleFragment createFragment() {
        return new ArticleFragment();
    }

	/**
	 * The position is stored under "fragmentIdxARG", the same key the fragment uses for its saved
	 * state, so onCreateView reads either source the same way.
	 */
	public ArticleFragment createFragmentAt(int pos)
	{
        ArticleFragment fragment = createFragment();

        Bundle args = new Bundle();
        args.putInt("fragmentIdxARG", pos);
        fragment.setArguments(args);

        return fragment;
	}

    public PageNavigator createNavigator(){
       return new DefaultPageNavigator();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

       protected WebView webView;
       protected int articleIdx = 0;
       /**
        * The size index the WebView was last loaded with. -1 means nothing is loaded yet, so the
        * first reloadIfFontChanged finds a mismatch and loads the article.
        */
       protected int loadedFontSize = -1;

        public ArticleFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if(savedInstanceState != null)
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            if(savedInstanceState != null)
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
            else
                articleIdx = getArguments().getInt("fragmentIdxARG");

            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // This setter exists from API 16 on; false denies scripts on file URLs access to
                // content from any origin.
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            reloadIfFontChanged();

            return webView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Loading stops before destroy. Clearing the field makes later loadArticle calls
            // return early while no view exists.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("fragmentIdxARG", articleIdx);
        }

        public void loadArticle(int pos) {

            try {
                PdfArticleViewActivity parentActivity = (PdfArticleViewActivity)getActivity();

                if(webView == null || parentActivity == null)
                    return;

                final PdfMedia.AnnotationItem mi = parentActivity.articles.get(pos);
                // The size is recorded before loading, so a failed load still counts as done at
                // this size and reloadIfFontChanged does not retry it.
                loadedFontSize = parentActivity.fontSizeIndex;
                if (mi instanceof PdfMedia.UnsupportedMediaItem) {
                    final String url = parentActivity.getArticleUrl(pos);
                    webView.loadUrl(url);
                } else if (mi instanceof PdfMedia.UnsupportedMediaItemAlt) {
                    // The alternate item is rendered by the shared template at the recorded size.
                    // Items of any other type load nothing.
                    parentActivity.getHtmlTemplate().render((PdfMedia.UnsupportedMediaItemAlt)mi, webView, loadedFontSize);
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }

        }

        protected void reloadIfFontChanged() {

            PdfArticleViewActivity parentActivity = (PdfArticleViewActivity)getActivity();
            if(parentActivity == null)
                return;

            if(loadedFontSize != parentActivity.fontSizeIndex)
                loadArticle(articleIdx);
        }
    }

	// --- Activity Methods	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);

        try {

            // A recreated activity keeps its in-memory size; a fresh start uses the persisted one.
            if(savedInstanceState != null)
                fontSizeIndex = savedInstanceState.getInt("mSize", 1);
            else
                fontSizeIndex = getSavedFontSize();

            articles = new ArrayList<PdfMedia.AnnotationItem>();
            // A missing "pdfMediaDirPath" extra makes the File constructor throw, which lands in
            // the catch below and finishes the activity.
            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            mediaStore = MediaLoader.load(mediaDir);

            final String jsonMedia = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);

            mediaJson = jsonMedia == null ? new JSONArray() : new JSONArray(jsonMedia);
            List<PdfMedia.AnnotationItem> pageArticles = mediaStore.parseAnnotations(mediaJson, rawPageIdx);

            if (!getIntent().hasExtra("CustomSetOfArticles") && !getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                // Move selected article to start
                int selectedArticleIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                // remove shifts the remaining items left, so the chosen article goes first and the
                // others keep their order. Example: [A,B,C] with index 1 gives B, then A and C
                // after filtering. An index out of range throws and finishes the activity.
                PdfMedia.AnnotationItem selArticle = pageArticles.remove(selectedArticleIdx);
                articleNumber = selArticle.getNumber();
                articles.add(selArticle);
                int count = pageArticles.size();
                // Only the two supported item types follow; the chosen article is kept whatever
                // its type. The local selectedArticleIdx shadows the field, which stays 0 because
                // the chosen article now sits at position 0.
                for (int i = 0; i < count; i++) {
                    PdfMedia.AnnotationItem article = pageArticles.get(i);
                    if (article instanceof PdfMedia.UnsupportedMediaItem ||
                            article instanceof PdfMedia.UnsupportedMediaItemAlt)
                        articles.add(article);
                }
            } else {
                // This class supplies no custom set, so this path closes the activity through the
                // back handler, and setupViews then returns early.
                if(loadCustomArticles(articles, getIntent()))
                    selectedArticleIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                else
                    layoutOnBackBtn(null);
            }

            if(savedInstanceState != null)
                selectedArticleIdx = savedInstanceState.getInt("artIdx", 0);

            setupViews(savedInstanceState);
        } catch (Throwable t) {
            Log.e("PDF", "Error launching article act", t);
            finish();
        }

    }

    /**
     * Hook for a custom article set: fill the list and return true. Here it returns false.
     */
    protected boolean loadCustomArticles(List<PdfMedia.AnnotationItem> articles, Intent intent) {
        return false;
    }

    protected void setupViews(Bundle savedInstanceState)
	{
        if(isFinishing())
            return;

		setContentView(ItemIds.pdf_article_activity);
		
		pageCtrlContainer = findViewById(ViewIds.pdfArticlePageCtrlContainer);
		pageControl = new PageControl(pageCtrlContainer, this, getArticleCount());

        if(savedInstanceState != null)
            pageControl.select(savedInstanceState.getInt("artIdx", 0), false);
		
		pageNumberView = findViewById(ViewIds.pdfArticlePageNoTextView);
        pageFormat = getString(StringResources.pdf_singlePageFormat);
		if (pageNumberView != null)
			pageNumberView.setText(String.format(pageFormat, getArticleNumber()));
		
		pagerAdapter = createPagerAdapter();
		viewPager = findViewById(ViewIds.pdfArticleViewPager);
        // The pager saves no position of its own. onSaveInstanceState stores it as "artIdx",
        // onCreate reads it back, and onResume moves the pager there.
        viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        // This is set after finish; that still works because onDestroy, which reads it, runs
        // later.
        exitProcess = killProcessOnExit;
    }
	
	public void layoutOnBackBtn(View v) {
		onBackPressed();
	}
	
	public void layoutOnIncFontSize(View v)
	{
		try {
			// The index moves first and only the primary fragment reloads; the others catch up in
			// setPrimaryItem. If no fragment is primary yet, the exception is swallowed and the
			// new size still applies.
			if (canIncreaseFontSize())
				currentFragment.loadArticle(viewPager.getCurrentItem());
		}
		catch (Throwable t) {
		}
	}
	
	public void layoutOnDecFontSize(View v)
	{
		try {
			if (canDecreaseFontSize())
				currentFragment.loadArticle(viewPager.getCurrentItem());
		}
		catch (Throwable t) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (exitProcess)
			System.exit(0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageScrollStateChanged(int arg0) { }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Persisted here so the next fresh launch starts at the same size.
		saveFontSize(fontSizeIndex);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // selectedArticleIdx follows the selected page, the custom-article path or saved state.
        if(selectedArticleIdx > 0)
            viewPager.setCurrentItem(selectedArticleIdx, false);

        createNavigator().show(selectedArticleIdx);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // createNavigator builds a new navigator on each call; this one is told to hide.
        createNavigator().hide();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("mSize", fontSizeIndex);
        savedInstanceState.putInt("artIdx", viewPager.getCurrentItem());
    }
}
