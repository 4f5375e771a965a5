/*
 * The three outcomes the lock service chooses between for an app that has just come to the front.
 */
package unnamed;

/** What the service does with an app that comes to the front. **/
public enum GateDecision {
    IGNORE,
    ALLOW,
    CHALLENGE
}
