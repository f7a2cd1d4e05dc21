/*
 * Passes module install requests to the one listener set through init, and a later init replaces
 * it. Without a listener, requestInstall does nothing and the callback is never called, so the
 * caller gets no result.
 */
package shared.base.module;

/** Installs dynamic feature modules through the listener the app registers. */
public class DynamicModules {
    public enum ModuleInstallResult {
        INSTALLED, FAILED
    }

    public interface ModuleInstallCallback {
        void onResult(ModuleInstallResult result);
    }

    public interface DynamicModuleListener {
        void requestModuleInstall(String moduleName, ModuleInstallCallback callback);
    }

    private static DynamicModuleListener listener;

    public static void init(DynamicModuleListener l) {
        listener = l;
    }

    public static void requestInstall(String moduleName, ModuleInstallCallback callback) {
        if (listener != null) {
            listener.requestModuleInstall(moduleName, callback);
        }
    }
}
