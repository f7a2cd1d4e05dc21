/*
 * Keeps two static maps: provider interfaces by module name, filled once when the class loads, and
 * module instances by provider interface, filled as modules are registered. Reads and writes of
 * the module map go through synchronized static methods, so they share the class lock.
 */
package app.shared.module;

import com.belrazo.spi.module.Module;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The optional modules by name: the provider interface each name is loaded through, and the module
 * instances created so far.
 */
public class ModuleRegistry {
    private static final Map<String, Class<?>> providers = new HashMap<>();
    private static final Map<Class<?>, Module> modules = new HashMap<>();

    static {
        // QRScanner is the only name mapped here, so getModuleClass returns null for any other
        // name.
        providers.put("QRScanner", QRScannerProvider.class);
    }

    public static Class getModuleClass(String name) {
        return providers.get(name);
    }

    public static synchronized Module getModule(Class providerClass) {
        return modules.get(providerClass);
    }

    public static synchronized void registerModule(String name, Module module) {
        // A name with no provider resolves to null, and the HashMap then stores the module under
        // the null key.
        registerModule(getModuleClass(name), module);
    }

    public static synchronized void registerModule(Class<?> providerClass, Module module) {
        modules.put(providerClass, module);
    }
}
