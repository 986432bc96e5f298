package launcher;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.tmgs.AppConfig;
import com.obnomex.p4p.tmgs.ContentItem;
import com.obnomex.p4p.tmgs.ListItem;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TmgsSearchQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;
import testutil.TestApp;

/**
 * The README's TMGS example (`mvn -B -q test -Dtest=SearchIssues`; the normal test run leaves it
 * out): with the stand-in server and the app started as StartApp starts them, a caller initialises
 * the TMGS client with its callback, searches the issues for a word, loads the next page of hits
 * and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIssues {

    private static PublisherServer server;
    private final List<Object> updates = new ArrayList<>();
    // the event bus holds its listeners weakly
    private final EventListener resultListener = (event, data) -> updates.add(data);

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The caller's callback: the API under the settings' base URL, four hits a page, no date or
     * publication filter, no extra article fields.
     */
    public static ContentItem callback() {
        return new ContentItem() {
            @Override public String getTmgsBaseUrl() { return App.getInstance().getBuildConfig().getBaseUrl() + "tmgs/"; }
            @Override public int getItemsPerPage() { return 4; }
            @Override public Date getFilterFromDate() { return new Date(0); }
            @Override public Date getFilterToDate() { return new Date(); }
            @Override public boolean isFilterSortEnabled() { return false; }
            @Override public ArrayList<Integer> getFilterSelectedIds() { return new ArrayList<>(); }
            @Override public boolean isExtraArticleField(String name) { return false; }
        };
    }

    @Test
    public void search() throws Exception {
        TestApp.awaitInit();
        AppConfig.init(callback());
        EventPoster.register(AppConfig.EV_QUERY_RESULT_SET_UPDATED, resultListener);

        TmgsSearchQuery query = AppConfig.get().search("Stadt", new TMGSFilter.Builder().build());
        TestApp.idleUntil(() -> query.isSuccess() && updates.contains(query), 20000);
        System.out.println("Search \"Stadt\": " + query.getReponse().getNumFound() + " hits");
        print(query, 0);
        updates.clear();
        query.loadNextSubset();
        TestApp.idleUntil(() -> updates.contains(query) && query.getReponse().getDocuments().size() > 4, 20000);
        print(query, 4);
    }

    private static void print(TmgsSearchQuery query, int from) {
        List<ListItem> docs = query.getReponse().getDocuments();
        System.out.println("Hits " + (from + 1) + " to " + docs.size() + ":");
        for (ListItem hit : docs.subList(from, docs.size())) {
            System.out.println("  " + new SimpleDateFormat("dd.MM.yyyy").format(hit.getDate()) + "  " + hit.getTitle() + "  " + hit.getSubtitle());
        }
    }
}
