/*
 * Copies collections into new lists, into insertion-ordered sets or into a sorted list, so callers
 * can change or reorder the result freely.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** New collections from others; the input is left untouched. **/
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<T>(items);
    }

    public static <T> Set<T> toSet(Collection<T> items) {
        return new LinkedHashSet<T>(items);
    }

    public static <T> List<T> sortedWith(Collection<T> items, Comparator<? super T> comparator) {
        final List<T> sorted = new ArrayList<T>(items);
        // List.sort is stable, so items the comparator ties keep their input order.
        sorted.sort(comparator);
        return sorted;
    }
}
