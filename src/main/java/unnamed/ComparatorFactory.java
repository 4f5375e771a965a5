/*
 * Sorts app entry maps by their label string, case-insensitively, so Alpha comes before zeta.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

/** Orders the installedApps maps by "label", ignoring case. **/
public final class ComparatorFactory implements Comparator<Map<String, Object>> {
    public final int kind;

    public ComparatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        // Every map must hold a String under "label"; a missing label or a value of another type
        // would throw here.
        return String.CASE_INSENSITIVE_ORDER.compare((String) first.get("label"), (String) second.get("label"));
    }
}
