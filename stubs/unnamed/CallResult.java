/*
 * Lacks the error answer of Flutter's Result.
 */
package unnamed;

/** Stand-in for Flutter's MethodChannel.Result: the answer to one call. */
public interface CallResult {
    void success(Object result);

    void notImplemented();
}
