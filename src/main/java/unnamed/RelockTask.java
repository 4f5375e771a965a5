/*
 * Runs on a timer for one package and asks the lock service to gate it again. id chooses between
 * the final check and an early one.
 */
package unnamed;

import com.dratevik.launcher.LockAccessibilityService;

/** Re-gates a package whose open window ends (id 0) or is about to end (id 1), if it is still in front. **/
public final class RelockTask implements Runnable {
    public final LockAccessibilityService service;

    public final String pkg;

    public final int id;

    public RelockTask(LockAccessibilityService service, String pkg, int id) {
        this.service = service;
        this.pkg = pkg;
        this.id = id;
    }

    @Override
    public void run() {
        // If another app is now in front, the task does nothing; the match is on the exact package
        // name.
        if (!pkg.equals(service.foregroundPackage)) return;
        // The end of the window challenges with timeUp; the early check only reschedules.
        service.gatePackage(pkg, id == 0);
    }
}
