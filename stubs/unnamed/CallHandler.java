/*
 * handleCall declares FileNotFoundException, which Flutter's onMethodCall does not.
 */
package unnamed;

import java.io.FileNotFoundException;

/** Stand-in for Flutter's MethodChannel.MethodCallHandler: serves the calls of one channel. */
public interface CallHandler {
    void handleCall(MethodCall call, CallResult result) throws FileNotFoundException;
}
