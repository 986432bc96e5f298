package com.obnomex.html;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.util.LicenceTextLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.reader.Reader;
import app.reader.ReaderAdapter;
import de.inFrankenNews.news.R;

/**
 * The HTML reader of a downloaded issue, started with the extras HtmlReaderActivity reads. The
 * index file links the issue's pages in order; each page shows its HTML file once it is there (a
 * page-by-page issue loads them while it is read). A link to another page of the issue moves
 * there, and back returns to where it was followed.
 */
public class DefaultHtmlReaderActivity extends HtmlReaderActivity {

    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    protected final List<File> pages = new ArrayList<File>();

    @Override
    protected Reader createReader(IssueGroup group, Issue issue, final String indexFilePath) {
        reader = new Reader() {
            @Override
            public void init() throws Exception {
                File index = new File(indexFilePath);
                Matcher m = LINK.matcher(LicenceTextLoader.readText(index));
                while (m.find())
                    pages.add(new File(index.getParentFile(), m.group(1)));
            }

            @Override
            public void bind(ViewPager pager) {
                new PageAdapter().attachTo(pager, 0);
            }
        };
        return reader;
    }

    /** Follows a link of a page: another page of the issue is shown and the page left is kept for back. */
    public void openLink(String href) {
        int position = pages.indexOf(new File(indexFile.getParentFile(), href));
        if (position < 0)
            return;
        HistoryEntry entry = new HistoryEntry();
        entry.position = pager.getCurrentItem();
        entry.adapter = getReaderAdapter();
        history.push(entry);
        pager.setCurrentItem(position, false);
    }

    /** One scrolling text view per page; pages are rebuilt when more of them arrive. */
    protected class PageAdapter extends ReaderAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView text = new TextView(container.getContext());
            text.setPadding(32, 96, 32, 32);
            text.setTextSize(18);
            File page = pages.get(position);
            if (page.exists()) {
                SpannableStringBuilder html = new SpannableStringBuilder(Html.fromHtml(LicenceTextLoader.readText(page)));
                for (URLSpan span : html.getSpans(0, html.length(), URLSpan.class)) {
                    final String href = span.getURL();
                    html.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            openLink(href);
                        }
                    }, html.getSpanStart(span), html.getSpanEnd(span), 0);
                    html.removeSpan(span);
                }
                text.setText(html);
                text.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                text.setText(R.string.html_page_loading);
            }
            ScrollView scroll = new ScrollView(container.getContext());
            scroll.addView(text);
            container.addView(scroll);
            return scroll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
