/*
 * Throws IllegalStateException for a case that a chain of branches should never reach.
 */
package unnamed;

/** Failures of states the code never expects. **/
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void noBranchMatched() {
        throw new IllegalStateException("no branch matched");
    }
}
