/*
 * Gathers sets of package names for apps that should stay reachable. These are a fixed list of
 * common phone, messaging, contacts, clock and maps packages, the current default dialer and SMS
 * app, the core system and Settings packages, and every home-screen app. Lookups that query system
 * services give null on any failure instead of throwing. The sets that are built keep their
 * insertion order.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.util.LinkedHashSet;
import java.util.Set;

/** Packages of everyday apps that the user must be able to reach. **/
public final class DefaultPackages {
    /** Well-known phone, messages, contacts, clock and maps apps. **/
    public static final Set<String> DEFAULTS = java.util.Collections.unmodifiableSet(ArrayUtils.asSet(new String[]{
            "com.android.dialer", "com.google.android.dialer", "com.android.mms",
            "com.google.android.apps.messaging", "com.android.contacts", "com.google.android.contacts",
            "com.android.deskclock", "com.google.android.deskclock", "com.google.android.apps.maps"}));

    private DefaultPackages() {
    }

    /** The default dialer's package, or null when it can't be read. **/
    public static String defaultDialer(Context ctx) {
        // Only a TelecomManager can answer; a missing service, or any exception it throws, gives
        // null.
        try { return ctx.getSystemService(Context.TELECOM_SERVICE) instanceof TelecomManager t ? t.getDefaultDialerPackage() : null; } catch (Exception e) { return null; }
    }

    /** The default SMS app's package, or null when it can't be read. **/
    public static String defaultSms(Context ctx) {
        // Any exception from the telephony lookup is swallowed into null.
        try { return Telephony.Sms.getDefaultSmsPackage(ctx); } catch (Exception e) { return null; }
    }

    /** The system itself, its UI and the package that handles Settings.ACTION_SETTINGS. **/
    public static Set<String> systemPackages(Context ctx) {
        // The set from ArrayUtils is mutable, so the Settings package can be added to it.
        final Set<String> packages = ArrayUtils.asSet(new String[]{"android", "com.android.systemui"});
        // Flag 0 asks for the single best match for the Settings action; a device with no match
        // adds nothing.
        final ResolveInfo settings = ctx.getPackageManager().resolveActivity(new Intent(Settings.ACTION_SETTINGS), 0);
        if (settings != null && settings.activityInfo != null) packages.add(settings.activityInfo.packageName);
        return packages;
    }

    /** Packages with a home screen activity. **/
    public static Set<String> launcherPackages(Context ctx) {
        final Set<String> packages = new LinkedHashSet<String>();
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // A package with several home activities is added once, because the set ignores
        // duplicates.
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(home, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
