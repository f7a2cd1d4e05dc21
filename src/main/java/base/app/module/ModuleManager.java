package base.app.module;

import com.belrazo.spi.module.Module;
import com.belrazo.spi.provider.Provider;

import java.util.Iterator;
import java.util.ServiceLoader;

import app.shared.module.ModuleRegistry;
import shared.base.module.DynamicModules;

/**
 * Finds an optional module through its provider, and installs a module on demand through the app's
 * dynamic module installer.
 */
public class ModuleManager {

    public enum InstallState {
        INSTALLED, FAILED
    }

    public interface InstallListener {
        void onInstallStateUpdated(InstallState state);
    }

    /**
     * Installs modules by name.
     */
    public static class Installer {
        public void install(String moduleName, final InstallListener listener) {
            DynamicModules.requestInstall(moduleName, result -> listener.onInstallStateUpdated(
                    result == DynamicModules.ModuleInstallResult.INSTALLED ? InstallState.INSTALLED : InstallState.FAILED));
        }
    }

    private static final Installer installer = new Installer();

    public static Installer getInstaller() {
        return installer;
    }

    /**
     * The module its provider creates, created once; null when no provider is installed.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Module> T getModule(Class<? extends Provider> providerClass) {
        Module module = ModuleRegistry.getModule(providerClass);
        if (module == null) {
            Iterator<? extends Provider> providers = ServiceLoader.load(providerClass, providerClass.getClassLoader()).iterator();
            if (providers.hasNext()) {
                module = (Module) providers.next().create();
                ModuleRegistry.registerModule(providerClass, module);
            }
        }
        return (T) module;
    }
}
