/*
 * Runs the app under Robolectric as a console: main hands this class to JUnit, whose run test
 * starts MainActivity and the service and then replays standard input one command at a time. A
 * command either acts as the system (install, window, open) or calls a handler on one of
 * MainActivity's channels as the UI would. Whatever the app sends to the UI, and every activity it
 * starts, is appended to seen, and take drains it. The tests use the same host without run, but
 * must call start before anything else.
 */
package com.dratevik.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CallResult;
import unnamed.MethodCall;
import unnamed.UnlockBridge;

/**
 * The start: runs the app under Robolectric, which plays the device and the system, and plays the
 * UI's side of its channels from lines of standard input (see README.md). Tests drive the app
 * through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public ActivityController<MainActivity> controller;

    public MainActivity activity;

    public LockAccessibilityService service;

    /** What reached the UI: events, calls into the UI and started activities, as printed lines. **/
    public final List<String> seen = new ArrayList<>();

    public static void main(String[] args) {
        // Running the class through JUnit gives run the Robolectric environment it needs; the exit
        // code is 0 only when it passed.
        final Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start(null);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each non-blank line is echoed with a > prefix, run and followed by idling. The lines
        // seen are printed before the reply, and a null reply, from window or open, prints
        // nothing.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            final String reply = command(line.trim());
            idle();
            if (!seen.isEmpty()) System.out.println(take());
            if (reply != null) System.out.println(reply);
        }
    }

    /** Launches MainActivity with the intent (the launcher's when null), switches the service on and
     *  listens to the UI's channels. **/
    public void start(Intent launch) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, launch != null ? launch : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = controller.setup().get();
        // Every channel's UI side becomes a recorder into seen: a call to the UI prints as call:
        // NAME METHOD ARGS, anything else as event: NAME VALUE.
        for (UnlockBridge bridge : activity.channels.values()) {
            bridge.peer = message -> seen.add(message instanceof MethodCall call
                    ? "call: " + bridge.name + " " + call.method + " " + text(call.arguments)
                    : "event: " + bridge.name + " " + text(message));
        }
        call("onus/lock_events", "listen", null);
        // Marks the service as enabled in the secure settings before it is created and connected.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                new ComponentName(app, LockAccessibilityService.class).flattenToString());
        service = Robolectric.buildService(LockAccessibilityService.class).create().get();
        service.onServiceConnected();
        idle();
    }

    /** Runs one line: CHANNEL METHOD [JSON], install PACKAGE LABEL, window PACKAGE or open URI. **/
    public String command(String line) throws Exception {
        // At most three words, so the JSON of a call may contain spaces; install without a label
        // uses the package name as its label.
        final String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "install":
                install(words[1], words.length > 2 ? words[2] : words[1]);
                return "installed " + words[1];
            case "window":
                window(words[1]);
                return null;
            case "open":
                // Delivered with newIntent, as to an activity already running, not as a new
                // launch.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                return null;
            default:
                final Object args = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                return text(call(words[0], words[1], args));
        }
    }

    /** Calls METHOD through the handler that MainActivity registered on CHANNEL and gives the reply,
     *  waiting up to five seconds for one (appIcon answers from its own thread). **/
    public Object call(String channel, String method, Object args) throws Exception {
        final List<Object> replies = send(channel, method, args);
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds; a reply that never
        // comes gives the string no answer.
        for (int i = 0; replies.isEmpty() && i < 500; i++) {
            idle();
            Thread.sleep(10);
        }
        return replies.isEmpty() ? "no answer" : replies.get(0);
    }

    /** Calls METHOD without waiting; the replies are added to the list as they come. **/
    public List<Object> send(String channel, String method, Object args) throws Exception {
        final List<Object> replies = new ArrayList<>();
        // A handler that answers before returning fills the list at once; a later answer is added
        // whenever it is given.
        activity.channels.get(channel).handler.handleCall(new MethodCall(method, args), new CallResult() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void notImplemented() {
                replies.add(NOT_IMPLEMENTED);
            }
        });
        return replies;
    }

    /** The lines seen since the last take. **/
    public String take() {
        // Gives an empty string when nothing was seen.
        final String lines = String.join("\n", seen);
        seen.clear();
        return lines;
    }

    public static final String NOT_IMPLEMENTED = "not implemented";

    /** A launchable app appears in the device's package manager. **/
    public void install(String pkg, String label) {
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The launcher filter on PACKAGE.Main makes the package launchable, and the blue drawable
        // gives it an icon to return.
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        final ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The system's full-screen window-state event for PACKAGE reaches the service. **/
    public void window(String pkg) {
        final AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        // No class name is set, unlike the dialog events that GateTest builds.
        event.setFullScreen(true);
        service.onAccessibilityEvent(event);
    }

    /** Runs the main looper until nothing is due; an activity started meanwhile is noted, and one for MainActivity reaches it. **/
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each started activity is recorded as its intent URI. One for MainActivity is delivered
        // with newIntent and the looper idled again, since handling it may post work or start more
        // activities, which this loop then picks up.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            seen.add("started: " + started.toUri(0));
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                controller.newIntent(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static String text(Object value) {
        // Byte arrays print as their length and first eight bytes in hex: the three bytes 1, 2, -1
        // give 3 bytes: 01 02 ff.
        if (value instanceof byte[] bytes) {
            final StringBuilder head = new StringBuilder(bytes.length + " bytes:");
            for (int i = 0; i < Math.min(8, bytes.length); i++) head.append(String.format(" %02x", bytes[i]));
            return head.toString();
        }
        // Other values go through JSONObject.wrap: maps and lists print as JSON, strings bare, and
        // null as null.
        return value == NOT_IMPLEMENTED ? NOT_IMPLEMENTED : String.valueOf(JSONObject.wrap(value));
    }

    /** JSON objects and arrays as the maps and lists that the UI's codec hands on. **/
    static Object plain(Object json) throws Exception {
        // A LinkedHashMap keeps the keys in the order keys() yields them.
        if (json instanceof JSONObject object) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes null; numbers, strings and booleans pass through as the tokener
        // made them.
        return json == JSONObject.NULL ? null : json;
    }
}
