/*
 * Building it registers its handler on the host at once; Flutter's MethodChannel waits for
 * setMethodCallHandler.
 */
package unnamed;

/**
 * Stand-in for Flutter's MethodChannel: a named channel on the activity's engine. Calls from the
 * UI go to its handler; what the app sends to the UI (invokeMethod, or an event when it serves
 * as an event sink) goes to the UI's side, peer, and is dropped while there is none.
 */
public final class UnlockBridge implements Channel {
    public final String name;

    public final CallHandler handler;

    public Channel peer;

    public UnlockBridge(BaseActivity host, String name, CallHandler handler) {
        this.name = name;
        this.handler = handler;
        host.channels.put(name, this);
    }

    /** Sends the call to the UI; the UI's answer is not modelled, so callback is not used. */
    public void invokeMethod(String method, Object arguments, CallResult callback) {
        success(new MethodCall(method, arguments));
    }

    @Override
    public void success(Object event) {
        if (peer != null) peer.success(event);
    }
}
