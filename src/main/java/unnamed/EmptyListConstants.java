/*
 * Holds one shared, immutable, empty list of strings for callers to reuse.
 */
package unnamed;

import java.util.List;

public final class EmptyListConstants {
    public static final List<String> EMPTY = java.util.Collections.emptyList();

    private EmptyListConstants() {
    }
}
