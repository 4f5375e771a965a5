/*
 * Holds one shared, immutable, empty set of strings for callers to reuse.
 */
package unnamed;

import java.util.Set;

public final class EmptySetConstants {
    public static final Set<String> EMPTY = java.util.Collections.emptySet();

    private EmptySetConstants() {
    }
}
