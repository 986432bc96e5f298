package state;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.uilib.ForegroundTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * Whether the app is in use: its visible activity (through the foreground tracker it starts),
 * components such as bound services that keep it active, and the request to exit.
 */
public class AppState {

    private final Set<String> activeComponents = new HashSet<>();
    private final ForegroundTracker foregroundTracker = ForegroundTracker.start();
    private boolean finishing;

    public P4PBaseActivity getCurrentActivity() {
        return foregroundTracker.getCurrentActivity();
    }

    /**
     * Ready once the initial data load has produced a session.
     */
    public boolean isReady() {
        return App.getInstance().getInitState() != null;
    }

    public synchronized boolean isActive() {
        return foregroundTracker.isInForeground() || !activeComponents.isEmpty();
    }

    public boolean shouldFinish() {
        return finishing;
    }

    /**
     * Finishes the current activity; activities created afterwards finish themselves.
     */
    public void exitApp() {
        finishing = true;
        P4PBaseActivity activity = getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    public synchronized void addActiveComponent(String name) {
        activeComponents.add(name);
    }

    public synchronized void removeActiveComponent(String name) {
        activeComponents.remove(name);
    }
}
