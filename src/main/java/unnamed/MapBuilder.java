/*
 * Builds string-keyed maps that iterate in the order of their entries; mapOf, build and
 * fromEntries all end in the same loop.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Maps in the order of their entries. **/
public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<String, Object> mapOf(KeyValue... entries) {
        return fromEntries(Arrays.asList(entries));
    }

    public static Map<String, Object> build(KeyValue[] entries) {
        return mapOf(entries);
    }

    public static Map<String, Object> fromEntries(List<KeyValue> entries) {
        final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (KeyValue entry : entries) {
            // A repeated key keeps its first position but takes the last value given.
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
