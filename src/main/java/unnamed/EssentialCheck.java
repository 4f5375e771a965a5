package unnamed;

import com.dratevik.launcher.LockAccessibilityService;

/** A reference to LockAccessibilityService.essential(String) bound to one service. **/
public final class EssentialCheck {
    public final LockAccessibilityService receiver;

    public EssentialCheck(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int extra, int kind) {
        this.receiver = (LockAccessibilityService) receiver;
    }

    public Object invoke(Object pkg) {
        return receiver.essential((String) pkg);
    }
}
