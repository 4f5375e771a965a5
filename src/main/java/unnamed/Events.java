/*
 * Static state shared by the lock service and the UI for handing over challenge events.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/** Where challenge events go: the UI's listener on onus/lock_events, or pendingBlock while none listens. **/
public final class Events {
    /**
     * This is null while no listener is attached, and ReplayTask then stores the event in
     * pendingBlock.
     */
    public static Channel channel;

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds only the latest undelivered event; a newer one overwrites it.
     */
    public static Map<String, Object> pendingBlock;

    private Events() {
    }
}
