/*
 * Robolectric tests of how LockAccessibilityService gates apps, all driven through one Console
 * host. Each test starts the app with GAME installed and sealed. It then feeds window events to
 * the service and reads back what reached the UI: a started MainActivity with challenge extras, an
 * event on onus/lock_events, or nothing. Time moves on the main looper only through later, so
 * tasks the service schedules run only when a test asks for it.
 */
package com.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Job 1: the gate of LockAccessibilityService. **/
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    static final String GAME = "com.example.game";

    /**
     * The start of the intent URI that idle records for a challenge: MainActivity with GAME and
     * its label as string extras, then the boolean timeUp extra, whose value the tests append as
     * false;end or true;end.
     */
    static final String CHALLENGE = "component=com.dratevik.launcher/.MainActivity;S.onus.challenge=com.example.game;S.onus.label=Game;B.onus.timeUp=";

    final Console host = new Console();

    @Before
    public void start() throws Exception {
        host.start(null);
        host.install(GAME, "Game");
        seal(GAME);
    }

    /**
     * Sends the whole list as the sealed set; screenOnRegatesTheAppInFront calls it with none so
     * that GAME opens unchallenged before it is sealed again.
     */
    void seal(String... packages) throws Exception {
        host.call("onus/lock", "setSealedPackages", Map.of("packages", List.of(packages)));
    }

    /**
     * Moves the main looper's clock on by ms, running every task that falls due, then lets idle
     * record any activity started meanwhile.
     */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    @Test
    public void sealedAppIsChallengedAndTheEventReachesTheUiOrWaits() throws Exception {
        host.window(GAME);
        host.idle();
        final String seen = host.take();
        assertTrue(seen, seen.contains(CHALLENGE + "false;end"));
        assertTrue(seen, seen.contains("event: onus/lock_events {\"package\":\"com.example.game\",\"label\":\"Game\",\"timeUp\":false,\"at\":"));

        // Once the UI stops listening, the next block is held for takePendingBlock instead of sent
        // as an event; waiting 1000 ms first gets past the 800 ms window in which a repeat is not
        // relaunched.
        host.call("onus/lock_events", "cancel", null);
        later(1000);
        host.window(GAME);
        host.idle();
        assertFalse(host.take().contains("event:"));
        // The held block is handed out once: the first take gives GAME, the second null.
        assertEquals(GAME, ((Map<?, ?>) host.call("onus/lock", "takePendingBlock", null)).get("package"));
        assertEquals(null, host.call("onus/lock", "takePendingBlock", null));
    }

    @Test
    public void unsealedOwnEssentialAndNonActivityWindowsAreIgnored() throws Exception {
        // These packages become the default dialer, the default SMS app and a home app, and are
        // then sealed too, so only their being essential can explain why their windows are
        // ignored.
        shadowOf((TelecomManager) host.activity.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage("com.example.phone");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        final ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(home);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(home, filter);
        seal(GAME, host.activity.getPackageName(), "com.example.phone", "com.example.sms", "com.example.home", "android");
        for (String pkg : new String[]{"com.example.free", host.activity.getPackageName(), "com.example.phone", "com.example.sms", "com.example.home", "android"}) {
            host.window(pkg);
        }
        // Neither this event nor the next is marked full screen, so the class name alone separates
        // the ignored dialog from the challenged activity.
        final AccessibilityEvent dialog = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        dialog.setPackageName(GAME);
        dialog.setClassName("android.app.Dialog");
        host.service.onAccessibilityEvent(dialog);
        host.idle();
        assertEquals("", host.take());

        dialog.setClassName(GAME + ".Main");
        host.service.onAccessibilityEvent(dialog);
        host.idle();
        assertTrue(host.take().contains(CHALLENGE + "false;end"));
    }

    @Test
    public void openWindowOrOverrideAllowsAndTheRelockChallengesWhenTimeIsUp() throws Exception {
        // An open window for GAME ending 150 ms from now, so the window passes and one relock
        // check is scheduled.
        host.activity.getSharedPreferences("onus_seal", 0).edit().putLong("open_until:" + GAME, System.currentTimeMillis() + 150).apply();
        host.window(GAME);
        host.idle();
        assertEquals("", host.take());
        assertEquals(1, host.service.pendingTasks.get(GAME).size());
        // Waits past the stored deadline in real time as well, then runs the due check on the
        // looper, which challenges with timeUp true.
        Thread.sleep(200);
        later(500);
        assertTrue(host.take().contains(CHALLENGE + "true;end"));

        // A ten-minute override; the 1000 ms wait again clears the 800 ms repeat window.
        host.call("onus/lock", "override", Map.of("until", System.currentTimeMillis() + 600000));
        later(1000);
        host.window(GAME);
        host.idle();
        assertEquals("", host.take());
        // Over 90 s left: an early re-check 60 s before the end as well.
        assertEquals(2, host.service.pendingTasks.get(GAME).size());
        // Destroying the service drops every pending check, from its map and from the looper's
        // queue alike.
        host.service.onDestroy();
        assertTrue(host.service.pendingTasks.isEmpty());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aRepeatWithin800msDoesNotRelaunchButIsReplayed() {
        host.window(GAME);
        later(300);
        host.window(GAME);
        host.idle();
        // Splitting on CHALLENGE gives one more piece than there are matches, so 1 means the
        // window 300 ms after the first was not relaunched.
        assertEquals(1, host.take().split(CHALLENGE).length - 1);
        // At 900 ms after the first window, the held repeat is replayed as a challenge.
        later(600);
        assertTrue(host.take().contains(CHALLENGE));
    }

    @Test
    public void screenOnRegatesTheAppInFront() throws Exception {
        seal();
        host.window(GAME);
        seal(GAME);
        host.idle();
        assertEquals("", host.take());
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertTrue(host.take().contains(CHALLENGE + "false;end"));
    }

    @Test
    public void onlyARecentSetupMarkerReopensTheApp() {
        host.take();
        final long now = System.currentTimeMillis();
        // Markers one minute in the future, one minute old and sixteen minutes old: only the
        // one-minute-old marker restarts MainActivity with a plain intent, and every marker is
        // removed either way.
        for (long age : new long[]{-60000, 60000, 16 * 60000}) {
            host.activity.getSharedPreferences("onus_setup", 0).edit().putLong("pending_since", now - age).apply();
            host.service.onServiceConnected();
            host.idle();
            assertEquals(age == 60000, host.take().contains("component=com.dratevik.launcher/.MainActivity;end"));
            assertTrue(host.activity.getSharedPreferences("onus_setup", 0).getAll().isEmpty());
        }
    }
}
