/*
 * Renders an installed app's icon to a square PNG and hands the bytes to a CallResult on the UI
 * thread. run fetches the icon from the package manager, draws it into a new ARGB bitmap and
 * compresses it. It always posts exactly one answer, which is null on any failure.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/** Draws an app's icon into a size x size PNG and answers its bytes on the main thread, or null. **/
public final class AppIconTask implements Runnable {
    public final Activity activity;

    public final String pkg;

    public final int size;

    public final CallResult result;

    public final int kind;

    public AppIconTask(Activity activity, String pkg, int size, CallResult result, int kind) {
        this.activity = activity;
        this.pkg = pkg;
        this.size = size;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        byte[] png = null;
        try {
            final Drawable icon = activity.getPackageManager().getApplicationIcon(pkg);
            final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // setBounds stretches the drawable over the whole bitmap, so a size of 8 gives an 8x8
            // picture whatever the icon's own size.
            icon.setBounds(0, 0, size, size);
            icon.draw(new Canvas(bitmap));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        } catch (Exception ignored) {
            // An unknown package, or one whose icon cannot be drawn, answers null.
        }
        // png is reassigned inside the try, so the lambda needs this final copy to capture.
        final byte[] answer = png;
        activity.runOnUiThread(() -> result.success(answer));
    }
}
