/*
 * Lacks EventSink's error and endOfStream.
 */
package unnamed;

/** Stand-in for Flutter's EventChannel.EventSink: where events to the UI go. */
public interface Channel {
    void success(Object event);
}
