/*
 * Robolectric tests for the onus/lock calls that reach into the device. They cover setup screens
 * and setup state, runtime permissions and sensors, keeping the screen awake with wake locks,
 * feedback, and sharing files and images. Each test drives a fresh Console host, then checks the
 * effects through Robolectric shadows: started activities, permission results fed back by hand,
 * fake sensors, window flags, wake locks, vibration and tones. The helpers started and answer play
 * the system's part for activity launches and permission dialogs.
 */
package com.dratevik.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Jobs 5 to 8: setup, permissions and sensors, staying awake and feedback, sharing. **/
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    final Console host = new Console();

    @Before
    public void start() throws Exception {
        host.start(null);
    }

    Object call(String method, Object args) throws Exception {
        return host.call("onus/lock", method, args);
    }

    /** The last activity started. **/
    Intent started() {
        Intent last = null;
        // Draining the whole queue returns the newest launch and keeps older launches from
        // reaching later checks.
        for (Intent next; (next = shadowOf(host.activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    /** The system answers the pending permission request. **/
    void answer(int... grants) {
        // The permission dialog is launched for a result, so the pending request is that intent.
        final Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The names array only has to match the grants in length; an empty grants list gives empty
        // results, which the calls under test read as not granted.
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[grants.length])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
    }

    @Test
    public void setup() throws Exception {
        // A fresh start reports accessibility as true, every other flag as false and no
        // allowLabel.
        assertEquals("{\"accessibility\":true,\"battery\":false,\"fromFile\":false,\"tried\":false,\"openedUnlock\":false,\"allowLabel\":null}",
                Console.text(call("setupState", null)));
        assertEquals(true, call("openUnlock", null));
        assertEquals(true, call("openOnusSwitch", null));
        // Afterwards onus_setup holds a pending_since time that was set during the opens.
        assertTrue(host.activity.getSharedPreferences("onus_setup", 0).getLong("pending_since", 0) > 0);
        shadowOf((PowerManager) host.activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        // After the opens, tried and openedUnlock read true, and battery follows the power
        // manager's optimisation exemption.
        assertEquals("{\"accessibility\":true,\"battery\":true,\"fromFile\":false,\"tried\":true,\"openedUnlock\":true,\"allowLabel\":null}",
                Console.text(call("setupState", null)));
        assertEquals(true, call("isBatteryUnrestricted", null));

        // The setting lists components separated by colons, possibly with spaces; the service's
        // full component name among them counts as enabled.
        Settings.Secure.putString(host.activity.getContentResolver(), "enabled_accessibility_services", "a.b/.C: com.dratevik.launcher/com.dratevik.launcher.LockAccessibilityService ");
        assertEquals(true, call("isAccessibilityEnabled", null));
        // Another component of the same package does not count.
        Settings.Secure.putString(host.activity.getContentResolver(), "enabled_accessibility_services", "com.dratevik.launcher/.Other");
        assertEquals(false, call("isAccessibilityEnabled", null));

        assertEquals(true, call("requestBattery", null));
        // requestBattery opens the app details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        call("openAccessibilitySettings", null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        call("openAppSettings", null);
        // App settings open on the package: Uri of this app.
        assertEquals(Uri.parse("package:com.dratevik.launcher"), started().getData());
        assertEquals(true, call("goHome", null));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void permissionsAndSensors() throws Exception {
        assertEquals(false, call("hasCameraPermission", null));
        final List<Object> first = host.send("onus/lock", "requestCameraPermission", null);
        // Calling onRequestPermissionsResult directly with code 1 and no names does not answer the
        // waiting request; only the result delivered through answer does.
        host.activity.onRequestPermissionsResult(1, new String[0], new int[]{0});
        assertEquals(List.of(), first);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), first);
        final List<Object> second = host.send("onus/lock", "requestCameraPermission", null);
        host.send("onus/lock", "requestCameraPermission", null);
        // By the time the third request is sent the second has already been answered false, so
        // only one request waits at a time.
        assertEquals(List.of(false), second);
        // This grant settles the request that is still waiting.
        answer(PackageManager.PERMISSION_GRANTED);
        final List<Object> activity = host.send("onus/lock", "requestActivityPermission", null);
        // A result with no grants at all reads as a refusal.
        answer();
        assertEquals(List.of(false), activity);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION);
        // With both permissions already granted, a request answers true straight away.
        assertEquals(true, call("requestCameraPermission", null));
        assertEquals(true, call("hasActivityPermission", null));

        // Camera availability follows the camera feature flag, while light needs a registered
        // light sensor.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setMaximumRange(40000f);
        shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        assertEquals(true, call("sensorAvailable", Map.of("kind", "camera")));
        assertEquals(true, call("sensorAvailable", Map.of("kind", "light")));
        // No step sensor was added and smell is not a known kind, so both answer false.
        assertEquals(false, call("sensorAvailable", Map.of("kind", "steps")));
        assertEquals(false, call("sensorAvailable", Map.of("kind", "smell")));
        // sensorRange gives the sensor's maximum range as a double, or null when no sensor of that
        // kind exists.
        assertEquals(40000.0, call("sensorRange", Map.of("kind", "light")));
        assertNull(call("sensorRange", Map.of("kind", "proximity")));
    }

    @Test
    public void holdAwakeAndFeedback() throws Exception {
        final PowerManager pm = (PowerManager) host.activity.getSystemService(Context.POWER_SERVICE);
        // The proximity wake lock must be supported for screenOffWhenCovered to take the second
        // lock.
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        call("holdAwake", Map.of("on", true, "screenOffWhenCovered", true));
        assertTrue(shadowOf(host.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // Holding awake sets the keep-screen-on flag and takes both the trial and face-down wake
        // locks.
        assertTrue(host.activity.trialWakeLock.isHeld() && host.activity.faceDownWakeLock.isHeld());
        final PowerManager.WakeLock trial = host.activity.trialWakeLock;
        // Leaving the activity releases the trial lock and drops the face-down lock; resuming
        // takes both again.
        host.controller.pause().userLeaving();
        assertFalse(trial.isHeld());
        assertNull(host.activity.faceDownWakeLock);
        host.controller.resume();
        assertTrue(host.activity.trialWakeLock.isHeld() && host.activity.faceDownWakeLock.isHeld());
        // Turning it off clears the flag, sets both locks to null and leaves the latest wake lock
        // released.
        call("holdAwake", Map.of("on", false, "screenOffWhenCovered", true));
        assertFalse(shadowOf(host.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertNull(host.activity.trialWakeLock);
        assertNull(host.activity.faceDownWakeLock);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        call("buzz", Map.of("ms", 250));
        // buzz vibrates for the given number of milliseconds.
        assertEquals(250, shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        call("tick", null);
        // tick plays TONE_PROP_BEEP as its first tone.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void sharing() throws Exception {
        final byte[] json = "{\"a\":1}".getBytes();
        // shareFile writes the bytes under the given name and launches a chooser that wraps a JSON
        // SEND intent.
        assertEquals(true, call("shareFile", Map.of("bytes", json, "name", "seal.json")));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri comes from the app's FileProvider, whose authority is the package name
        // plus .share, and it reads back the same bytes.
        assertEquals("com.dratevik.launcher.share", uri.getAuthority());
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(json, in.readAllBytes());
        }
        // A name that climbs out of the share folder with .. is refused.
        assertEquals(false, call("shareFile", Map.of("bytes", json, "name", "../../outside.json")));

        final byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // shareImage sends image/png with the text and a read grant, and the Uri in ClipData reads
        // back the PNG.
        assertEquals(true, call("shareImage", Map.of("png", png, "text", "sealed")));
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("sealed", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.activity.getContentResolver().openInputStream(send.getClipData().getItemAt(0).getUri())) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // Empty byte arrays are refused for both file and image sharing, and a file without a name
        // is refused too.
        assertEquals(false, call("shareFile", Map.of("bytes", new byte[0])));
        assertEquals(false, call("shareImage", Map.of("png", new byte[0])));
    }
}
