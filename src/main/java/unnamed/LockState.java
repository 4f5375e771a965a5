package unnamed;

/** Type of MainActivity.lockState, which nothing sets. **/
public final class LockState {
}
