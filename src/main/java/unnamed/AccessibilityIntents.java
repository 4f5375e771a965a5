/*
 * Builds intents that open the system accessibility settings, either the general list or the
 * details screen of LockAccessibilityService.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dratevik.launcher.LockAccessibilityService;

public final class AccessibilityIntents {
    private AccessibilityIntents() {
    }

    public static Intent settingsIntent(Context ctx) {
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }

    /** The details screen of this app's LockAccessibilityService. **/
    public static Intent serviceIntent(Context ctx) {
        // The target service travels in EXTRA_COMPONENT_NAME as the flattened package/class string
        // built from ctx.
        return new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                .putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(ctx, LockAccessibilityService.class).flattenToString());
    }
}
