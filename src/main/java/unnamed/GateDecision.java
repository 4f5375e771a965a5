package unnamed;

/** What the service does with an app that comes to the front. The service switches on the ordinal. **/
public enum GateDecision {
    IGNORE,
    ALLOW,
    CHALLENGE
}
