/*
 * Runs deferred work from the lock service: either repeating the gate check for whatever app is in
 * front, or sending a challenge event to the UI.
 */
package unnamed;

import com.dratevik.launcher.LockAccessibilityService;

import java.util.Map;

/** Kind 15 replays the gate for the service's foreground app; kind 16 delivers a challenge event. **/
public final class ReplayTask implements Runnable {
    public final int kind;

    public final Object target;

    public ReplayTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (kind == 15) {
            final LockAccessibilityService service = (LockAccessibilityService) target;
            // The service's stored challengeTimeUp flag is passed on, so a replay keeps the
            // time-up state the service last recorded.
            service.gatePackage(service.foregroundPackage, service.challengeTimeUp);
        } else if (Events.channel != null) {
            // For any kind other than 15, target must be the event map, because the fallback below
            // casts it to Map.
            Events.channel.success(target);
        } else {
            // Nothing listens: the UI takes it later with "takePendingBlock".
            Events.pendingBlock = (Map<String, Object>) target;
        }
    }
}
