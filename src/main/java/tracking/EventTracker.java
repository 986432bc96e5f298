/*
 * Creates one tracker through create and its Builder; start publishes it as the shared instance,
 * and getInstance returns null until then. Each track call does nothing while the tracker is
 * disabled. Otherwise it gathers the provider's user parameters, joins the arguments and
 * parameters into one detail string, logs it in debug mode and records it with the event name.
 */
package tracking;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's event tracking: each event goes to the measurement session with the user parameters of
 * its provider.
 */
public class EventTracker {

    public static final String TAG = "EventTracker";

    /**
     * Only Builder.start sets this, and a later start replaces the earlier tracker.
     */
    private static EventTracker instance;

    private final UserParamProvider userParams;
    private String key;
    private boolean debug;
    private boolean enabled;

    private EventTracker(UserParamProvider userParams) {
        this.userParams = userParams;
    }

    /**
     * The enabled flag is fixed here, and the Builder can change only the key and the debug flag.
     */
    public static Builder create(Context context, UserParamProvider userParams, boolean enabled) {
        EventTracker tracker = new EventTracker(userParams);
        tracker.enabled = enabled;
        return new Builder(tracker);
    }

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Events before the user id is known go out without user parameters.
     */
    public void track(String event, Object... args) {
        if (!enabled) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        try {
            // Any parameters the provider put before throwing stay in the map.
            userParams.putParams(params);
        } catch (IllegalStateException noUserIdYet) {
        }
        // For example, args ("a", 3) with params {uid=7} give "[a, 3] {uid=7}".
        String detail = Arrays.toString(args) + " " + params;
        if (debug) {
            // The key shows only in this log line, not in the recorded event.
            Log.d(TAG, key + " " + event + " " + detail);
        }
        Tracking.record(event, detail);
    }

    public static class Builder {
        private final EventTracker tracker;

        Builder(EventTracker tracker) {
            this.tracker = tracker;
        }

        public Builder withKey(String key) {
            tracker.key = key;
            return this;
        }

        public Builder withDebug(boolean debug) {
            tracker.debug = debug;
            return this;
        }

        public Builder setNotInMainProcess() {
            return this;
        }

        public EventTracker start() {
            instance = tracker;
            return tracker;
        }
    }
}
