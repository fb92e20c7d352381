/*
 * Stand-in for the LSPosed framework itself, the host that loads a module into a scoped app. It
 * starts the entry classes that META-INF/xposed/java_init.list names when a package loads, keeps
 * their hooks and runs them when the host calls a hooked method through invoke. Remote files are
 * read from the same folder the XposedService stand-in writes them to.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam;
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam;

public final class StandInFramework implements XposedInterface {
    private final File folder;
    private final Map<Method, List<Hooker>> hooks = new HashMap<>();

    public StandInFramework(File folder) {
        this.folder = folder;
    }

    /** Loads the app's package: every module entry is created and told about it. */
    public void loadPackage(ApplicationInfo info, ClassLoader loader, ClassLoader moduleLoader) throws Exception {
        PackageLoadedParam param = new PackageLoadedParam() {
            public String getPackageName() { return info.packageName; }
            public ApplicationInfo getApplicationInfo() { return info; }
            public ClassLoader getClassLoader() { return loader; }
        };
        try (InputStream list = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (list == null) return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                XposedModule module = (XposedModule) moduleLoader.loadClass(line.trim())
                        .getConstructor(XposedInterface.class, ModuleLoadedParam.class)
                        .newInstance(this, new ModuleLoadedParam() {});
                module.onPackageLoaded(param);
            }
        }
    }

    /** Calls a static method as the hooked app would: hooks first, then the method. */
    public Object invoke(Method method, Object... args) throws Throwable {
        for (Hooker hooker : hooks.getOrDefault(method, new ArrayList<>())) hooker.before(args);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Override
    public void hook(Method method, Hooker hooker) {
        hooks.computeIfAbsent(method, ignored -> new ArrayList<>()).add(hooker);
    }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        File file = new File(new File(folder, "files"), name);
        if (!file.isFile()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
