/*
 * Joins any number of strings in order; a null part shows up as the text "null".
 */
package unnamed;

/** String helpers. **/
public final class Strings {
    private Strings() {
    }

    public static String concat(String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
