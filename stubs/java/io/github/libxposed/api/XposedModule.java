/*
 * Stand-in for io.github.libxposed.api.XposedModule, the base class of a module's entry, which
 * hands the framework calls on to the XposedInterface it was created with.
 */
package io.github.libxposed.api;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public void hook(Method method, Hooker hooker) {
        base.hook(method, hooker);
    }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return base.openRemoteFile(name);
    }
}
