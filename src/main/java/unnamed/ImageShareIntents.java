/*
 * Saves PNG bytes to a cache file and shares them. The file is exposed through this app's
 * FileProvider, whose authority is the package name plus ".share". A SEND intent for it is wrapped
 * in a chooser.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;

public final class ImageShareIntents {
    private ImageShareIntents() {
    }

    /** Caches the PNG and gives its Uri from this app's FileProvider. **/
    public static Uri writeImage(Context ctx, byte[] png) throws FileNotFoundException {
        // The file is always named share.png, so each call replaces the image written before it.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".share", TempFiles.writeTempFile(ctx, png, "share.png"));
    }

    /** A chooser to send the image with the text, readable by the app that is chosen. **/
    public static Intent shareIntent(Context ctx, Uri uri, String text) {
        final Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The Uri also goes into ClipData, because Android applies the read grant flag to data and
        // ClipData Uris and not to plain extras.
        send.setClipData(ClipData.newRawUri(null, uri));
        return Intent.createChooser(send, null);
    }
}
