/*
 * Keeps channels by name, in registration order.
 */
package unnamed;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's FlutterActivity, whose embedding no registry here serves: a plain
 * Activity. Its engine is reduced to the method channels registered on it, by name.
 */
public class BaseActivity extends Activity {
    public final Map<String, UnlockBridge> channels = new LinkedHashMap<String, UnlockBridge>();
}
