/*
 * Prepares a plain VIEW intent marked as a Custom Tabs request and returns it paired with no start
 * options.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

/** Builds a Custom Tabs VIEW intent without a session. **/
public final class CustomTabsBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    /** Default colour scheme params, such as the toolbar colour. **/
    public Bundle colorBundle;

    public CustomTabsBuilder() {
        final Bundle session = new Bundle();
        // The session key must be present, even with a null binder, for the intent to count as a
        // Custom Tabs request.
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(session);
    }

    /** The intent with the default colour scheme params, and no start options. **/
    public ResultPair build() {
        // Each build adds the colour extras to the same intent, which this builder holds and
        // returns rather than a copy.
        if (colorBundle != null) intent.putExtras(colorBundle);
        return new ResultPair(intent, null);
    }
}
