package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.ItemState;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.brivetor.Issue;

/**
 * The e-paper as the app joins it: issues of the loaded catalog, downloaded through the issue click
 * policy from the stand-in server, over a network of the given type.
 */
public final class Epaper {

    /** The evIssueDirUpdate events of this test, in order (held here: the bus holds listeners weakly). */
    public static final List<ItemState> dirEvents = new ArrayList<>();
    private static final EventListener recorder = (event, data) -> {
        synchronized (dirEvents) {
            dirEvents.add((ItemState) data);
        }
        return true;
    };

    private Epaper() {
    }

    public static Issue issue(int id) {
        return App.getInstance().getInitState().getSessionInfo().getDocument(id);
    }

    /** Makes the active network Wi-Fi (type TYPE_WIFI) or mobile data and tells the app. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the download as the app does (addAndDownloadIssue) and records the dir events. */
    public static ZipDir startDownload(int id) {
        synchronized (dirEvents) {
            dirEvents.clear();
        }
        EventPoster.register("evIssueDirUpdate", recorder);
        Issue issue = issue(id);
        App.getInstance().getIssueClickPolicy().addAndDownloadIssue(issue, null);
        return (ZipDir) issue.getStorage();
    }

    /** Downloads the issue (its first page for a page-by-page issue) over Wi-Fi until READY. */
    public static ZipDir download(int id) throws InterruptedException {
        network(ConnectivityManager.TYPE_WIFI);
        ZipDir dir = startDownload(id);
        awaitState(ItemState::isReady);
        return dir;
    }

    public static void awaitState(java.util.function.Predicate<ItemState> state) throws InterruptedException {
        TestApp.idleUntil(() -> {
            synchronized (dirEvents) {
                return dirEvents.stream().anyMatch(state) || dirEvents.stream().anyMatch(ItemState::isError);
            }
        }, 30000);
    }
}
