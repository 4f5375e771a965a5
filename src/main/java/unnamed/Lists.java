/*
 * Copies an array into a new ArrayList, which, unlike Arrays.asList, can grow and shrink.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/** List helpers. **/
public final class Lists {
    private Lists() {
    }

    /** A mutable list holding the items of the array. **/
    public static <T> ArrayList<T> newArrayList(T[] items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
