package icepick;

import android.os.Bundle;

/**
 * Stands in for the Icepick library (not served here): saves and restores a target's state
 * through its generated Target$$Icepick helper, when it has one.
 */
public class Icepick {
    public static void restoreInstanceState(Object target, Bundle state) {
        call(target, "restore", state);
    }

    public static void saveInstanceState(Object target, Bundle state) {
        call(target, "save", state);
    }

    private static void call(Object target, String method, Bundle state) {
        Class<?> helper;
        try {
            helper = Class.forName(target.getClass().getName() + "$$Icepick");
        } catch (ClassNotFoundException e) {
            return; // nothing of this class is saved
        }
        try {
            helper.getMethod(method, Object.class, Bundle.class).invoke(helper.getDeclaredConstructor().newInstance(), target, state);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
