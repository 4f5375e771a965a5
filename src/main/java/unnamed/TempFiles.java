/*
 * Writes byte arrays to files in the share folder under the app's cache directory, so they can be
 * handed to other apps.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public final class TempFiles {
    private TempFiles() {
    }

    /** Writes the bytes to a file in the cache dir's "share" folder, named "export.json" when no name is given. **/
    public static File writeTempFile(Context ctx, byte[] bytes, String name) throws FileNotFoundException {
        final File dir = new File(ctx.getCacheDir(), "share");
        // The result of mkdirs is not checked; if the folder is missing, opening the stream throws
        // FileNotFoundException.
        dir.mkdirs();
        final File file = new File(dir, name != null ? name : "export.json");
        // PrintStream truncates an existing file, so a reused name holds only the new bytes.
        try (PrintStream out = new PrintStream(file)) {
            out.write(bytes, 0, bytes.length);
        }
        return file;
    }
}
