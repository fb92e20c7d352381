/*
 * Stand-in for io.github.libxposed.api.XposedModuleInterface: the parameters the LSPosed
 * framework hands a module. Only the members ZetaCard's Wallet module calls.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
    }

    interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
