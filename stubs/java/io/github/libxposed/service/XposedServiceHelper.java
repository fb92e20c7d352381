/*
 * Stand-in for io.github.libxposed.service.XposedServiceHelper. The real one binds when the LSPosed
 * framework hands the app its service; here a framework is present when the system property
 * zetacard.lsposed.dir names its folder, and the listener is bound at once. Nothing binds without it.
 */
package io.github.libxposed.service;

import android.app.Application;

import java.io.File;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        String folder = System.getProperty("zetacard.lsposed.dir");
        if (folder == null || !(listener instanceof Application)) return;
        listener.onServiceBind(new XposedService((Application) listener, new File(folder)));
    }
}
