package com.dratevik.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppBridgeHandler;
import unnamed.BaseActivity;
import unnamed.Channel;
import unnamed.Events;
import unnamed.KeyValue;
import unnamed.LockState;
import unnamed.MapBuilder;
import unnamed.Objects;
import unnamed.ReplayTask;
import unnamed.SealCode;
import unnamed.StringUtils;
import unnamed.UnlockBridge;
import unnamed.CallResult;

/** Entry activity: forwards challenge and unlock intents, handles permission results and wake locks. **/

public final class MainActivity extends BaseActivity {
    public static final int NONE = 0;

    public final String lockChannel = "onus/lock";

    public final String eventChannel = "onus/lock_events";

    public final ArrayList<Object> pendingEvents = new ArrayList<Object>();

    public LockState lockState;

    /**
     * A partial wake lock held while locked, so the CPU keeps running with the screen off.
     */
    public PowerManager.WakeLock trialWakeLock;

    /**
     * A proximity screen-off lock held while locked with the face-down shield on, where the device
     * supports that level.
     */
    public PowerManager.WakeLock faceDownWakeLock;

    /**
     * Last lockActive passed to applyWakeLocks, used by onResume to restore the wake locks.
     */
    public boolean locked;

    public boolean faceDownActive;

    public ToneGenerator toneGenerator;

    /**
     * Request codes are matched in onRequestPermissionsResult to pick which stored CallResult to
     * complete.
     */
    public final int cameraPermissionRequestCode = 7301;

    public final int activityPermissionRequestCode = 7302;

    /**
     * Set while a camera request is waiting and cleared once it is answered, so a result completes
     * it only once.
     */
    public CallResult cameraPermissionResult;

    public CallResult activityPermissionResult;

    /** Unlock token received before the bridge was available. **/
    public String pendingUnlockToken;

    /**
     * Null until onCreate assigns it, which is why handleUnlockUri may have to hold a token.
     */
    public UnlockBridge unlockBridge;

    /**
     * Events.channel points at this bridge while the UI is listening and is null otherwise.
     */
    public Channel lockListener;

    /** Posts the challenge carried by an intent as an event map, then removes the extra
     *  so it is delivered only once. Intents relaunched from recents are skipped. **/
    public static void deliverChallenge(Intent intent) {
        // Intents relaunched from recents carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and their
        // stale challenge is not shown again.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        final String pkg = intent.getStringExtra("onus.challenge");
        if (pkg == null) return;
        final String label = intent.getStringExtra("onus.label");
        // The event carries the package, a label that falls back to the package, timeUp (false
        // when absent) and the wall-clock delivery time.
        final Map<String, Object> map = MapBuilder.build(new KeyValue[]{new KeyValue("package", pkg),
                new KeyValue("label", label != null ? label : pkg),
                new KeyValue("timeUp", intent.getBooleanExtra("onus.timeUp", false)),
                new KeyValue("at", System.currentTimeMillis())});

        Events.handler.post(new ReplayTask(16, map));
        // Removing the extra makes a second pass over the same intent return early at the null
        // check.
        intent.removeExtra("onus.challenge");
    }

    public final boolean isServiceEnabled() {
        final ComponentName expected = new ComponentName(this, LockAccessibilityService.class);
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names. A
        // null value, as when none are enabled, yields false.
        final String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled != null) {
            final List<String> services = StringUtils.split(enabled, new char[]{':'});
            if (services.isEmpty()) return false;
            for (String entry : services) {
                final String trimmed = StringUtils.trim(entry).toString();
                // Each entry is trimmed and parsed back into a ComponentName, so short forms such
                // as "com.dratevik.launcher/.LockAccessibilityService" match the expected
                // component.
                if (Objects.areEqual(ComponentName.unflattenFromString(trimmed), expected)) return true;
            }
        }
        return false;
    }

    /** Handles onus://unlock?t=... links: the token goes to the bridge if it exists,
     *  otherwise it is held until it does. **/
    public final void handleUnlockUri(Intent intent) {
        if (intent == null) return;
        final Uri data = intent.getData();
        if (data == null) return;
        // Only links whose scheme is "onus" and host is "unlock" are accepted. Other data URIs are
        // ignored.
        if (!Objects.areEqual(data.getScheme(), "onus")) return;
        if (!Objects.areEqual(data.getHost(), "unlock")) return;
        final String token = data.getQueryParameter("t");
        if (token == null) return;
        final UnlockBridge bridge = unlockBridge;
        if (bridge != null) {
            // No result callback is passed, so the outcome of the unlock call is not seen here.
            bridge.invokeMethod("unlock", token, null);
        } else {
            pendingUnlockToken = token;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SealCode.migrateCode(this);
        // A non-null saved state means recreation, for example after a rotation, where the launch
        // intent was already handled.
        if (savedInstanceState == null) deliverChallenge(getIntent());
        /* A cold-start token is held until the bridge is set. */
        if (savedInstanceState == null) handleUnlockUri(getIntent());
        // This bridge is not kept in a field. Only its handler, created with 1, serves calls on
        // the lock channel.
        new UnlockBridge(this, lockChannel, new AppBridgeHandler(this, 1));
        unlockBridge = new UnlockBridge(this, "onus/unlock", new AppBridgeHandler(this, 0));
        // The UI starts and stops listening for events with "listen" and "cancel".
        lockListener = new UnlockBridge(this, eventChannel, (call, result) -> {
            // Any method other than "listen" clears the channel, not only "cancel".
            Events.channel = Objects.areEqual(call.method, "listen") ? lockListener : null;
            result.success(null);
        });
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        deliverChallenge(intent);
        handleUnlockUri(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Each stored result is cleared after answering, and codes other than the two known ones
        // are ignored.
        if (requestCode == cameraPermissionRequestCode) {
            final CallResult result = cameraPermissionResult;
            if (result != null) {
                result.success(granted);
            }
            cameraPermissionResult = null;
        } else {
            final CallResult result = activityPermissionResult;
            if (requestCode == activityPermissionRequestCode) {
                if (result != null) {
                    result.success(granted);
                }
                activityPermissionResult = null;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Wake locks are re-applied only while locked, using the face-down state saved by the last
        // call.
        if (locked) {
            applyWakeLocks(true, faceDownActive);
        }
    }

    /** Releases both wake locks when the user leaves the activity. **/
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        PowerManager.WakeLock trial = trialWakeLock;
        if (trial != null && trial.isHeld()) {
            trial.release();
        }
        trialWakeLock = null;
        PowerManager.WakeLock faceDown = faceDownWakeLock;
        if (faceDown != null && faceDown.isHeld()) {
            faceDown.release();
        }
        faceDownWakeLock = null;
    }

    /** Re-apply window and wake-lock state **/
    public final void applyWakeLocks(boolean lockActive, boolean faceDownShield) {
        locked = lockActive;
        // The face-down shield only counts while locked.
        faceDownActive = lockActive && faceDownShield;
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (lockActive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // An existing lock is kept as it is, so its timeout is not renewed by repeated calls.
            if (trialWakeLock == null) {
                // Not reference counted, so one release frees it however often it was acquired.
                // The 2400000 ms timeout, 40 minutes, frees it automatically if nothing releases
                // it first.
                final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onus:trial");
                lock.setReferenceCounted(false);
                lock.acquire(2400000L);
                trialWakeLock = lock;
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PowerManager.WakeLock trial = trialWakeLock;
            if (trial != null && trial.isHeld()) {
                trial.release();
            }
            trialWakeLock = null;
        }
        if (lockActive && faceDownShield) {
            final PowerManager.WakeLock existing = faceDownWakeLock;
            // If the proximity level is unsupported, no lock is taken and the return below still
            // skips the release.
            if (existing == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "onus:facedown");
                lock.setReferenceCounted(false);
                lock.acquire(2400000L);
                faceDownWakeLock = lock;
                return;
            }
        }
        // While the shield is wanted, an already held face-down lock is kept rather than released.
        if (lockActive && faceDownShield) {
            return;
        }
        // Reached when unlocked or with the shield off, so any face-down lock is released.
        PowerManager.WakeLock faceDown = faceDownWakeLock;
        if (faceDown != null && faceDown.isHeld()) {
            faceDown.release();
        }
        faceDownWakeLock = null;
    }

    /**
     * Tries each intent in order and returns true at the first one that starts. It returns false
     * when none resolves or all are refused; other exceptions still propagate.
     */
    public final boolean tryStartActivity(Intent... intents) {
        for (Intent intent : intents) {
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {

            }
        }
        return false;
    }


}
