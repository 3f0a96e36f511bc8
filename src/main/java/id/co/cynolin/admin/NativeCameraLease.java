package id.co.cynolin.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks which session currently owns each camera id.
 */
final class NativeCameraLease {
    /**
     * Guarded by the class lock, since every method is static synchronized.
     */
    private static final Map<String, String> owners = new HashMap<>();

    private NativeCameraLease() {}

    static synchronized void claim(String cameraId, String session) {
        // A new claim replaces the previous owner, after which the old session's run calls return
        // false.
        owners.put(cameraId, session);
    }

    static synchronized boolean owns(String cameraId, String session) {
        return session.equals(owners.get(cameraId));
    }

    interface Work {
        void run() throws Exception;
    }

    /** Runs a camera operation only while this session still owns cameraId. */
    static synchronized boolean run(String cameraId, String session, Work work) throws Exception {
        if (!owns(cameraId, session)) return false;
        work.run();
        return true;
    }

    /**
     * Only the current owner can release; a stale session's release does nothing.
     */
    static synchronized void release(String cameraId, String session) {
        if (owns(cameraId, session)) owners.remove(cameraId);
    }
}
