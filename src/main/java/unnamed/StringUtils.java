/*
 * Splits a string on any of several single characters, and trims whitespace through CharSequences.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** String splitting and trimming. **/
public final class StringUtils {
    private StringUtils() {
    }

    /** The parts between any of the delimiters, empty parts included. **/
    public static List<String> split(String text, char[] delimiters) {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    // A leading delimiter, or two in a row, adds an empty part; splitting "a,,b"
                    // on ',' gives [a, "", b].
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        // The tail after the last delimiter is always added, so empty text gives one empty part
        // and text ending in a delimiter ends with one.
        parts.add(text.substring(start));
        return parts;
    }

    public static CharSequence trim(CharSequence text) {
        return CharSequences.trim(text);
    }
}
