/*
 * Copies every item of one collection into another; the target is the second argument.
 */
package unnamed;

import java.util.Collection;

/** Collection helpers. **/
public final class Collections {
    private Collections() {
    }

    /** Adds every item of {@code from} to {@code to}. **/
    public static <T> void addAll(Collection<? extends T> from, Collection<? super T> to) {
        to.addAll(from);
    }
}
