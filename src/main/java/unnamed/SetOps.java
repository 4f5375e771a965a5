/*
 * Gives the set difference, keeping the order of first and leaving both inputs unchanged; [a, b,
 * c] minus [b] gives [a, c].
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetOps {
    private SetOps() {
    }

    /** A new set of the items of {@code first} that are not in {@code second}. **/
    public static <T> Set<T> difference(Collection<T> first, Collection<?> second) {
        final Set<T> result = new LinkedHashSet<T>(first);
        result.removeAll(second);
        return result;
    }
}
