package de.infonline.lib;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the measurement SDK's session (the SDK is not served by any registry).
 * No measurement runs here: a session only logs the events it is given, has no multi-identifier and
 * never calls back with one.
 */
public class IOLSession {

    public interface MultiIdentifierCallback {
        void onMultiIdentifier(String multiIdentifier);
    }

    private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);

    private IOLSession() {
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sessions.get(type);
        if (session == null) {
            session = new IOLSession();
            sessions.put(type, session);
        }
        return session;
    }

    public void getMultiIdentifier(MultiIdentifierCallback callback) {
    }

    /**
     * Takes an event of the app's tracking; nothing is measured, the event is only logged.
     */
    public void logEvent(String event, String detail) {
        Log.d("IOLSession", event + (detail != null ? " " + detail : ""));
    }
}
