/*
 * Watches foreground window changes through an accessibility service and decides, for each app
 * that comes to the front, whether to ignore it, let it run until its open window ends, or send
 * the user to a challenge screen. onAccessibilityEvent drops system UI, the current keyboard and
 * windows that are not declared activities, records the foreground package and passes it to
 * gatePackage. gatePackage reads the sealed set, per-package open windows and a global override
 * from the "onus_seal" preferences. Allowed packages get relock tasks posted on the main-thread
 * handler and tracked in pendingTasks, while challenged packages launch MainActivity with the
 * package name and label. onCreate registers the screen receiver and onDestroy unregisters it.
 */
package com.dratevik.launcher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import unnamed.Collections;
import unnamed.DefaultPackages;
import unnamed.Diagnostics;
import unnamed.EmptySetConstants;
import unnamed.GateDecision;
import unnamed.Lists;
import unnamed.ReceiverCompat;
import unnamed.RelockTask;
import unnamed.ReplayTask;
import unnamed.ScreenReceiver;
import unnamed.Strings;

/**
 * Gate keeper for app launches: a sealed package gets a challenge unless an open window
 * or a global override is active; otherwise access is allowed.
 */

public final class LockAccessibilityService extends AccessibilityService {
    public static final int NONE = 0;

    /**
     * Tied to the main looper, so relock and debounce tasks run on the same thread as the
     * accessibility callbacks and the fields below need no locking.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Per-package tasks scheduled for the end of an open window, kept so they can be cancelled
     *  when the package is rescheduled or the service is destroyed. **/
    public final LinkedHashMap<String, List<Runnable>> pendingTasks = new LinkedHashMap<String, List<Runnable>>();

    /**
     * Maps "package/class" to whether that class is a declared activity, so the package manager is
     * asked once per pair, including for pairs that failed the look-up.
     */
    public final LinkedHashMap<String, Boolean> activityCache = new LinkedHashMap<String, Boolean>();
    /**
     * Set for every window that passes the UI filter, before gating, so it is updated even for
     * packages that end up ignored.
     */
    public String foregroundPackage;

    /**
     * A single shared instance, so a debounced challenge moves its pending post instead of
     * stacking a new one; onDestroy removes it.
     */
    public final ReplayTask relockTask = new ReplayTask(15, this);

    /**
     * Registered in onCreate for user-present, screen-on and time-changed broadcasts.
     */
    public final ScreenReceiver screenReceiver = new ScreenReceiver(1, this);

    /** Last challenged package and the time of its challenge, used to debounce repeated
     *  window events of the same app. **/
    public String challengedPackage;

    /**
     * Taken from elapsedRealtime, so changing the wall clock does not stretch or shorten the 800
     * ms debounce.
     */
    public long challengeStartMs;
    /**
     * Holds the timeUp flag of the most recent challenge that was actually launched, not of
     * debounced repeats.
     */
    public boolean challengeTimeUp;

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();

        final AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            /* Deliver events without batching delay. */
            info.notificationTimeout = 0;
            setServiceInfo(info);
        }

        // Wall-clock time, because pending_since is compared against it as a wall-clock stamp.
        final long nowMs = System.currentTimeMillis();
        final SharedPreferences prefs = getSharedPreferences("onus_setup", MODE_PRIVATE);
        final long pendingSince = prefs.getLong("pending_since", 0);
        // The setup preferences are cleared before the age check, so a pending flag is acted on at
        // most once, whether or not it is still fresh.
        prefs.edit().clear().apply();

        if (pendingSince > 0) {
            final long age = nowMs - pendingSince;
            // The window is 900000 ms, or 15 minutes. A stamp from 10 minutes ago gives an age of
            // 600000 and reopens MainActivity, while a negative age from a clock set back is
            // ignored.
            if (age >= 0 && age <= 900000) {
                try {
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes count as an app coming to the front. Content or focus events
        // never reach gating.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        final CharSequence seqPkg = event.getPackageName();
        if (seqPkg == null) return;

        final String pkg = seqPkg.toString();
        if (pkg == null || pkg.equals("com.android.systemui")) return;

        String current = null;
        try {
            // DEFAULT_INPUT_METHOD holds a flattened component, and a failed read just leaves the
            // keyboard check off.
            current = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        } catch (Exception ignored) {
        }

        if (current != null) {
            final int slash = current.indexOf('/');
            // For "com.example.ime/.Service" this yields "com.example.ime", and a value without a
            // slash is used whole, so keyboard windows never trigger gating.
            final String inputMethodPackage = slash == -1 ? current : current.substring(0, slash);
            if (pkg.equals(inputMethodPackage)) return;
        }

        boolean isUi;
        // Full-screen windows are taken as app UI without any look-up.
        if (event.isFullScreen()) {
            isUi = true;
        } else {
            final CharSequence seqCls = event.getClassName();
            if (seqCls == null) {
                isUi = false;
            } else {
                final String cls = seqCls.toString();
                if (cls != null) {
                    final String key = Strings.concat(pkg, "/", cls);
                    final Boolean cached = activityCache.get(key);
                    final boolean result;
                    if (cached != null) {
                        result = cached;
                    } else {
                        boolean isActivity = false;
                        try {
                            // getActivityInfo throws when the class is not a declared activity of
                            // the package, as for dialogs or views, so reaching the next line
                            // means it is one. Disabled activities still count.
                            getPackageManager().getActivityInfo(new ComponentName(pkg, cls), PackageManager.MATCH_DISABLED_COMPONENTS);
                            isActivity = true;
                        } catch (Exception ignored) {
                        }
                        result = isActivity;
                        activityCache.put(key, isActivity);
                    }
                    isUi = result;
                } else isUi = false;
            }
        }
        // Non-activity windows leave foregroundPackage unchanged and are not gated.
        if (!isUi) return;

        foregroundPackage = pkg;
        gatePackage(pkg, false);
    }

    /**
     * Decides whether a package is ignored, allowed (with its relock scheduled) or challenged,
     * and is the single place that launches the challenge. {@code timeUp} only annotates the challenge.
     */

    public final void gatePackage(String pkg, boolean timeUp) {
        if (pkg == null) return;

        final GateDecision decision;
        // The service's own package is always ignored, so the challenge screen can never challenge
        // itself.
        if (!pkg.equals(getPackageName())) {
            final Set<String> sealed = getSharedPreferences("onus_seal", MODE_PRIVATE).getStringSet("sealed_packages", EmptySetConstants.EMPTY);
            // A missing preference yields the empty set, and essential apps are never treated as
            // sealed even when listed.
            final boolean isSealed = (sealed != null ? sealed : EmptySetConstants.EMPTY).contains(pkg) && !essential(pkg);
            if (!isSealed) {
                decision = GateDecision.IGNORE;
            } else if (System.currentTimeMillis() < getSharedPreferences("onus_seal", MODE_PRIVATE).getLong("open_until:" + pkg, 0)) {
                decision = GateDecision.ALLOW;
            } else {
                final long overrideUntil = getSharedPreferences("onus_seal", MODE_PRIVATE).getLong("override_until", 0);
                // An expired override collapses to 0, so only a deadline still in the future
                // allows. For example, override_until = now + 5000 gives ALLOW, and now − 1 gives
                // CHALLENGE.
                decision = (overrideUntil <= System.currentTimeMillis() ? 0 : overrideUntil) > 0 ? GateDecision.ALLOW : GateDecision.CHALLENGE;
            }
        } else {
            decision = GateDecision.IGNORE;
        }

        switch (decision) {
            case IGNORE:
                return;
            case ALLOW:
                final long graceUntil = getSharedPreferences("onus_seal", MODE_PRIVATE).getLong("open_until:" + pkg, 0);
                final long overrideUntil = getSharedPreferences("onus_seal", MODE_PRIVATE).getLong("override_until", 0);
                // Remaining time runs to the later of the two deadlines. With a grace ending in
                // 120000 ms and an expired override, remainingMs is 120000.
                final long remainingMs = Math.max(graceUntil, overrideUntil <= System.currentTimeMillis() ? 0 : overrideUntil) - System.currentTimeMillis();
                // Both deadlines are re-read here, so one that passed since the decision schedules
                // nothing.
                if (remainingMs <= 0) return;
                // Earlier tasks for this package are cancelled first, so each package has only one
                // set of relock tasks pending.
                final List<Runnable> old = pendingTasks.remove(pkg);
                if (old != null) {
                    for (Runnable t : old) {
                        handler.removeCallbacks(t);
                    }
                }
                final RelockTask r = new RelockTask(this, pkg, 0);
                final ArrayList<Runnable> tasks = Lists.newArrayList(new Runnable[]{r});
                // The extra 300 ms makes the task fire after the deadline has passed, when the
                // check at gating already fails.
                handler.postDelayed(r, remainingMs + 300);
                // Windows longer than 90 s also get an early task one minute before the end. At
                // 120000 ms remaining, the early task runs at 60000 and the final one at 120300.
                if (remainingMs > 90000) {
                    RelockTask earlyTask = new RelockTask(this, pkg, 1);
                    handler.postDelayed(earlyTask, remainingMs - 60000);
                    tasks.add(earlyTask);
                }
                pendingTasks.put(pkg, tasks);
                return;
            case CHALLENGE:
                final long nowMs = SystemClock.elapsedRealtime();
                // A repeat event for the same package within 800 ms of its challenge does not
                // relaunch. Instead relockTask is moved to 850 ms after the first challenge, so an
                // event 300 ms later posts it with a 550 ms delay.
                if (pkg.equals(challengedPackage) && nowMs - challengeStartMs < 800) {
                    handler.removeCallbacks(relockTask);
                    handler.postDelayed(relockTask, 850 - (nowMs - challengeStartMs));
                    return;
                }
                // Recorded before launching, so events caused by the launch itself fall inside the
                // debounce window.
                challengedPackage = pkg;
                challengeStartMs = nowMs;
                challengeTimeUp = timeUp;
                final Intent intent = new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("onus.challenge", pkg);
                // The package name doubles as the label when the application info cannot be read.
                String label = pkg;
                try {
                    label = getPackageManager()
                            .getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0))
                            .toString();
                } catch (Exception ignored) {
                }

                intent.putExtra("onus.label", label).putExtra("onus.timeUp", timeUp);
                try {
                    // On success the method returns here, and only a failed launch goes on to the
                    // home action.
                    startActivity(intent);
                    return;
                } catch (Exception ignored) {

                }
                // If the challenge cannot be shown, the sealed app is sent to the background by
                // going home.
                performGlobalAction(GLOBAL_ACTION_HOME);
                return;
            default:
                // Every GateDecision value is handled above, so this branch is only reached by an
                // unexpected value.
                Diagnostics.noBranchMatched();
                return;
        }
    }

    /** Apps the user must never be locked out of: the default dialer and SMS app, the system and
     *  the launchers. A failed dialer or SMS look-up counts as none. **/
    public final boolean essential(String pkg) {
        // pkg is the receiver of each equals call, so a null default dialer or SMS package simply
        // fails to match.
        return pkg.equals(DefaultPackages.defaultDialer(this)) || pkg.equals(DefaultPackages.defaultSms(this))
                || DefaultPackages.systemPackages(this).contains(pkg)
                || DefaultPackages.launcherPackages(this).contains(pkg);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // From Android 13 on, registration goes through ReceiverCompat, and older versions use the
        // plain registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(this, screenReceiver, filter);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public final void onDestroy() {
        final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
        for (List<Runnable> item : pendingTasks.values()) {
            Collections.addAll(item, tasks);
        }
        for (Runnable task : tasks) {
            handler.removeCallbacks(task);
        }
        pendingTasks.clear();
        // The debounce task is not in pendingTasks, so it is removed on its own.
        handler.removeCallbacks(relockTask);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored so super.onDestroy still runs.
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        super.onDestroy();
    }

    /**
     * Interruption needs no handling, since no feedback is in progress to stop.
     */
    @Override
    public final void onInterrupt() {

    }

}
