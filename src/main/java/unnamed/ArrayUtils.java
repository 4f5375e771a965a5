/*
 * Turns a string array into a mutable set that keeps first-seen order and drops duplicates.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static Set<String> asSet(String[] items) {
        return new LinkedHashSet<String>(Arrays.asList(items));
    }
}
