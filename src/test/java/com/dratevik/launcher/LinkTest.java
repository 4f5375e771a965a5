/*
 * Tests of the unlock channel through a Console host. They cover an unlock link on a cold start
 * and while running, browse opening a custom tab, calls that a channel does not serve, and the
 * README example replayed through Console.run.
 */
package com.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Job 9, unknown methods and the start. **/
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    final Console host = new Console();

    @Test
    public void unlockLinkIsHeldOnAColdStartThenSentToTheUi() throws Exception {
        // When the app starts with the link, the token is held until the UI asks, and pending
        // gives it only once.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("onus://unlock?t=abc")));
        assertEquals("abc", host.call("onus/unlock", "pending", null));
        assertNull(host.call("onus/unlock", "pending", null));
        host.take();
        // A link with another host sends nothing to the UI. The unlock link, arriving while the
        // app runs, goes straight to the UI as a call and is not held.
        host.command("open onus://other?t=def");
        host.command("open onus://unlock?t=def");
        assertEquals("call: onus/unlock unlock def", host.take());
        assertNull(host.call("onus/unlock", "pending", null));
    }

    @Test
    public void browseOpensACustomTab() throws Exception {
        host.start(null);
        assertEquals(true, host.call("onus/unlock", "browse", "https://example.com/help"));
        final Intent tab = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://example.com/help"), tab.getData());
        // The session extra marks the view intent as a custom tab; the toolbar colour asked for is
        // opaque black.
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        assertEquals(0xFF000000, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        // A non-string argument, a method the channel lacks and a method of the other channel all
        // answer not implemented.
        assertEquals(Console.NOT_IMPLEMENTED, host.call("onus/unlock", "browse", List.of()));
        assertEquals(Console.NOT_IMPLEMENTED, host.call("onus/unlock", "sealedPackages", null));
        assertEquals(Console.NOT_IMPLEMENTED, host.call("onus/lock", "browse", null));
    }

    @Test
    public void theReadmeExampleRunsAsWritten() throws Exception {
        final String readme = Files.readString(Path.of("README.md"));
        // Takes the first fenced block. Its lines starting with > are the input, and since run
        // echoes each command with that prefix, the whole block must equal the output, so it can
        // hold no blank lines.
        final int start = readme.indexOf("```\n") + 4;
        final String example = readme.substring(start, readme.indexOf("```", start));
        final StringBuilder input = new StringBuilder();
        example.lines().filter(line -> line.startsWith("> ")).forEach(line -> input.append(line.substring(2)).append('\n'));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in = System.in;
        final PrintStream console = System.out;
        // The streams are swapped only for the run and restored in finally, so a failing run still
        // leaves later tests printing normally.
        System.setIn(new ByteArrayInputStream(input.toString().getBytes()));
        System.setOut(new PrintStream(out, true));
        try {
            host.run();
        } finally {
            System.setIn(in);
            System.setOut(console);
        }
        // Times differ from run to run.
        assertEquals(example.replaceAll("\\d{13}", "T"), out.toString().replaceAll("\\d{13}", "T"));
    }
}
