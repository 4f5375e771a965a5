/*
 * Returns the number of items in a collection.
 */
package unnamed;

import java.util.Collection;

public final class IterableSizes {
    private IterableSizes() {
    }

    public static int sizeOrDefault(Collection<?> items) {
        return items.size();
    }
}
