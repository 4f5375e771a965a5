/*
 * A broadcast receiver that makes the lock service check its foreground app again whenever a
 * broadcast it is registered for arrives.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratevik.launcher.LockAccessibilityService;

/** On screen on, user present or a time change, re-gates the app in front. **/
public final class ScreenReceiver extends BroadcastReceiver {
    public final int kind;

    public final LockAccessibilityService service;

    public ScreenReceiver(int kind, LockAccessibilityService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so every registered action does the same; false asks for a
        // plain gate, not a time-up challenge.
        service.gatePackage(service.foregroundPackage, false);
    }
}
