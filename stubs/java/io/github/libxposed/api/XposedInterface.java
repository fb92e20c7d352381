/*
 * Stand-in for io.github.libxposed.api.XposedInterface, the LSPosed framework's face towards a
 * module, which no registry here serves. Only the members ZetaCard's Wallet module calls.
 */
package io.github.libxposed.api;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public interface XposedInterface {
    /** Runs before each call of a hooked method, and may replace its arguments in place. */
    interface Hooker {
        void before(Object[] args) throws Throwable;
    }

    void hook(Method method, Hooker hooker);

    /** A file that the module's app stored through the data service, opened read-only. */
    ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException;
}
