package de.infonline.lib;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the INFOnline measurement SDK's session (the SDK is not served by any registry).
 * No measurement runs here, so a session has no multi-identifier and never calls back with one.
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
}
