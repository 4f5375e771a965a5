/*
 * Wraps receiver registration and one-shot vibration so callers need not repeat the platform
 * flags.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

/** Calls that take a newer form on newer Android versions. **/
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    /** API 33+: registers for system broadcasts only, not for other apps'. **/
    public static void register(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static VibrationEffect oneShotEffect(long ms) {
        // DEFAULT_AMPLITUDE lets the device choose its usual strength, and ms is the length of the
        // buzz, for example 250.
        return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
