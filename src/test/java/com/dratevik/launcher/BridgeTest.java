/*
 * Robolectric tests that drive the onus/lock channel through a Console host and check its answers
 * for the seal list, open windows, the seal code and onboarding. Each test starts the host's
 * activity fresh and sends method calls whose argument maps are built from alternating keys and
 * values. The tests also read the onus_seal preferences directly, to seed values or to see what
 * was stored.
 */
package com.dratevik.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 2 to 4: the seal list, open windows, the code and onboarding, served on onus/lock. **/
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A test that recreates the activity assigns it back to host.activity, so the tests always
     * reach the activity through host.
     */
    final Console host = new Console();

    SharedPreferences seal;

    @Before
    public void start() throws Exception {
        host.start(null);
        // seal opens the same preferences the channel writes, so tests can seed or inspect stored
        // values.
        seal = host.activity.getSharedPreferences("onus_seal", 0);
    }

    Object call(String method, Object... keyValues) throws Exception {
        final Map<String, Object> args = new HashMap<>();
        // Arguments alternate between key and value; an odd count would fail on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return host.call("onus/lock", method, args);
    }

    @Test
    public void sealList() throws Exception {
        host.install("com.example.zeta", "zeta");
        host.install("com.example.alpha", "Alpha");
        // Apps come back sorted by label ignoring case, so Alpha comes before zeta even though it
        // was installed second.
        assertEquals("[{\"package\":\"com.example.alpha\",\"label\":\"Alpha\"},{\"package\":\"com.example.zeta\",\"label\":\"zeta\"}]",
                Console.text(call("installedApps")));
        final byte[] png = (byte[]) call("appIcon", "package", "com.example.alpha", "size", 8);
        // Only the four-byte PNG signature is checked, not the pixels that were drawn.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // An unknown package yields null rather than an error.
        assertNull(call("appIcon", "package", "com.example.unknown"));

        // The list is null before any save; saving null stores an empty list, and a duplicated
        // package collapses to one entry.
        assertNull(call("sealedPackages"));
        call("setSealedPackages", "packages", null);
        assertEquals(List.of(), call("sealedPackages"));
        call("setSealedPackages", "packages", List.of("com.example.zeta", "com.example.zeta"));
        assertEquals(List.of("com.example.zeta"), call("sealedPackages"));

        // Once the dialer package is the default dialer it drops out of the essential list, while
        // the contacts package stays in.
        shadowOf((TelecomManager) host.activity.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage("com.android.dialer");
        final List<?> essential = (List<?>) call("essentialApps");
        assertTrue(essential.contains("com.android.contacts"));
        assertFalse(essential.contains("com.android.dialer"));
    }

    @Test
    public void openWindows() throws Exception {
        host.install("com.example.game", "Game");
        // One window that ended long ago and one that never ends are seeded, to see one pruned and
        // the other kept.
        seal.edit().putLong("open_until:com.example.old", 1L).putLong("open_until:com.example.live", Long.MAX_VALUE).apply();
        final long before = System.currentTimeMillis();
        final long until = (Long) call("unlockApp", "package", "com.example.game", "minutes", 180);
        // 180 minutes are asked for, but the end lies within 7200000 ms (two hours) of the call,
        // so longer windows are capped.
        assertTrue(until >= before + 7200000 && until <= System.currentTimeMillis() + 7200000);
        host.idle();
        // Idling lets the queued launch run, and opening a window also starts the app's activity.
        assertTrue(host.take().contains("component=com.example.game/.Main"));
        // Granting a window removes the expired entry from the preferences.
        assertFalse(seal.contains("open_until:com.example.old"));
        assertEquals(Map.of("com.example.game", until, "com.example.live", Long.MAX_VALUE), call("openApps"));

        // With launch set to false the window opens without starting the app, and an empty package
        // returns 0; nothing is started after either call.
        call("unlockApp", "package", "com.example.game", "launch", false);
        assertEquals(0L, call("unlockApp", "package", ""));
        host.idle();
        assertEquals("", host.take());

        // launchApp answers whether the package could be started.
        assertEquals(true, call("launchApp", "package", "com.example.game"));
        assertEquals(false, call("launchApp", "package", "com.example.unknown"));

        final long now = System.currentTimeMillis();
        final long capped = (Long) call("override", "until", Long.MAX_VALUE);
        // An override that asks for forever is capped to between 93600000 and 176400000 ms ahead,
        // that is 26 to 49 hours, and overrideUntil reports the same end.
        assertTrue(capped >= now + 93600000L && capped < now + 176400000L);
        assertEquals(capped, call("overrideUntil"));
        // hold lifts the cap, giving an end at least 49 hours ahead.
        assertTrue((Long) call("override", "until", Long.MAX_VALUE, "hold", true) >= now + 176400000L);
        // An end time in the past clears the override, which then reads back as 0.
        assertEquals(0L, call("override", "until", now - 1));
        assertEquals(0L, call("overrideUntil"));
    }

    @Test
    public void codeAndOnboarding() throws Exception {
        // Codes of five or thirteen digits, and codes with a letter, are refused; six digits are
        // accepted, and the plain code never appears among the stored values.
        assertEquals(false, call("setCode", "code", "12345"));
        assertEquals(false, call("setCode", "code", "1234567890123"));
        assertEquals(false, call("setCode", "code", "12345a"));
        assertEquals(true, call("setCode", "code", "123456"));
        assertFalse(seal.getAll().containsValue("123456"));
        assertEquals(true, call("checkCode", "code", "123456"));
        assertEquals(false, call("checkCode", "code", "654321"));
        // With no code argument the check fails instead of throwing.
        assertEquals(false, call("checkCode"));
        // Once a code exists, changing it needs the right current code.
        assertEquals(false, call("setCode", "code", "654321", "current", "000000"));
        assertEquals(true, call("setCode", "code", "654321", "current", "123456"));
        assertEquals(true, call("checkCode", "code", "654321"));

        // A later save that sends only step -1 leaves done true and stores step 0.
        call("saveOnboarding", "step", 9, "done", true);
        call("saveOnboarding", "step", -1);
        // hasCode follows the code set above, and carried stays false because no plain code was
        // migrated.
        assertEquals("{\"done\":true,\"step\":0,\"hasCode\":true,\"carried\":false}", Console.text(call("onboardingState")));
    }

    @Test
    public void aPlainCodeIsCarriedOverAtStart() throws Exception {
        // commit makes sure the plain code is written before the activity is rebuilt.
        seal.edit().clear().putString("code", "4321").commit();
        // Recreating the activity runs its start-up again; afterwards the plain key is gone, the
        // same code still checks, and carried reads true.
        host.activity = host.controller.recreate().get();
        assertFalse(seal.contains("code"));
        assertEquals(true, call("checkCode", "code", "4321"));
        assertEquals("{\"done\":false,\"step\":0,\"hasCode\":true,\"carried\":true}", Console.text(call("onboardingState")));
    }
}
