/*
 * Runs TMGS searches through AppConfig once the app and a user id are ready. Each wait watches the
 * query object's page counter and its pending request, along with the result events the listener
 * collects. One test checks the first hit's fields, then adds and removes a topic monitor folder
 * for a phrase. The other pages through all results with loadNextSubset and checks that empty,
 * blank-only and null terms are refused.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.SearchIssues;
import testutil.ServerTest;
import testutil.TestApp;

/**
 * The TMGS client as a caller uses it, with its callback, against the stand-in's search
 * API; its paging and what it takes as a search term.
 */
@RunWith(RobolectricTestRunner.class)
public class TmgsSearchTest extends ServerTest {

    private final List<Object> updates = new ArrayList<>();
    private final EventListener listener = (event, data) -> updates.add(data);

    @Before
    public void initTheClient() throws Exception {
        TestApp.awaitInit();
        // the topic monitor's folders belong to the user's id
        TestApp.idleUntil(() -> App.getInstance().getUserIdPolicy().getUserId() != null, 20000);
        AppConfig.init(SearchIssues.callback());
        EventPoster.register(AppConfig.EV_QUERY_RESULT_SET_UPDATED, listener);
    }

    @After
    public void endTheProcess() throws Exception {
        TestApp.endApp(null);
    }

    @Test
    public void aSearchFindsArticlesOfTheIssuesAndTheTopicMonitorKeepsAPhrase() throws Exception {
        // Only id 11 is selected in the filter, which narrows "Stadt" to six hits.
        TmgsSearchQuery query = AppConfig.get().search("Stadt", new TMGSFilter.Builder().setSelected(11, true).build());
        await(query, 1);
        assertEquals(6, query.getReponse().getNumFound());
        ListItem first = query.getReponse().getDocuments().get(0);
        assertEquals("1101-art-1101", first.getTitle());
        assertEquals("Hauptmarkt: Sanierung des Schönen Brunnens beginnt im April", first.getSubtitle());
        // detail holds the matched text with the hit wrapped in <em>; the match ignores case,
        // since "Stadt" finds "stadt".
        assertEquals("Alt<em>stadt</em>", first.detail);
        assertEquals(1101, first.article.getIssue().getId());

        AppConfig.get().setTopicForPhrase("Kirchweih");
        // the added folder, then the topic monitor's hits for its phrase
        TestApp.idleUntil(() -> AppConfig.get().getTopicFolderByPhrase("kirchweih") != null
                && AppConfig.get().getLastTmQuery() != null && AppConfig.get().getLastTmQuery().getReponse().getNumFound() == 2, 10000);
        // The folder is found under "kirchweih" but keeps the phrase as it was given.
        assertEquals("Kirchweih", AppConfig.get().getTopicFolderByPhrase("kirchweih").getPhrase());
        // Removing the phrase leaves no topic folders at all.
        AppConfig.get().unsetTopicForPhrase("Kirchweih");
        TestApp.idleUntil(() -> AppConfig.get().getTopicFolders().isEmpty(), 10000);
    }

    @Test
    public void pagesFollowUntilTheLastAndOnlyATermWithMoreThanBlanksIsSearched() throws Exception {
        TmgsSearchQuery query = AppConfig.get().search("Stadt", new TMGSFilter.Builder().build());
        await(query, 1);
        // Without a filter, "Stadt" has ten hits, which arrive here over three pages.
        assertEquals(10, query.getReponse().getNumFound());
        // A load-more row ends each page but the last; after page three the ten titles are all
        // distinct and the row is gone.
        assertTrue(loadMore(query));
        query.loadNextSubset();
        await(query, 2);
        assertTrue(loadMore(query));
        query.loadNextSubset();
        await(query, 3);
        List<String> ids = new ArrayList<>();
        for (ListItem item : query.getReponse().getDocuments()) {
            ids.add(item.getTitle());
        }
        assertEquals(10, new java.util.HashSet<>(ids).size());
        assertEquals(false, loadMore(query));

        // Empty, blank-only and null terms each throw IllegalArgumentException.
        for (String term : new String[]{"", "   ", null}) {
            try {
                AppConfig.get().search(term, new TMGSFilter.Builder().build());
                fail("searched for '" + term + "'");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * True when the last display item is the load-more row.
     */
    private static boolean loadMore(TmgsSearchQuery query) {
        List<ListItem> items = query.getReponse().displayItems;
        return items.get(items.size() - 1).type == ListItem.ItemType.SPEC_LAYOUT_LOAD_MORE;
    }

    /**
     * A page has arrived when the page counter equals pages, no HTTP request is pending and the
     * listener has received the query; the query must then report success.
     */
    private void await(TmgsSearchQuery query, int pages) throws InterruptedException {
        TestApp.idleUntil(() -> query.mNextResultsPageIdx == pages && query.mHttpReq == null && updates.contains(query), 10000);
        assertTrue(query.isSuccess());
    }
}
