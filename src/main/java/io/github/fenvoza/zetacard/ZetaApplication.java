/*
 * Application entry point: it wraps the base context with the chosen app language, starts a
 * diagnostics session, puts a crash logger in front of any existing uncaught-exception handler,
 * and registers for the LSPosed data service. The bound service is held in one static volatile
 * field that all the static helpers share, so other code can read it without an instance. On bind,
 * it marks the connection, logs framework and scope details, and queues a full artwork sync on a
 * single daemon thread. On death, it clears the field only if the dead service is the one still
 * held.
 */
package io.github.fenvoza.zetacard;

import android.app.Application;
import android.content.Context;

import io.github.fenvoza.zetacard.data.AppLanguages;
import io.github.fenvoza.zetacard.data.ArtSync;
import io.github.fenvoza.zetacard.data.LsposedConnection;
import io.github.fenvoza.zetacard.logging.DiagnosticsLog;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ZetaApplication extends Application implements XposedServiceHelper.OnServiceListener {

    /**
     * Package name looked up in the module scope list that the service returns.
     */
    private static final String WALLET = "com.google.android.apps.walletnfcrel";

    /**
     * Written on the service callbacks and read from the sync thread and from static helpers. Each
     * reader copies it to a local first, so a concurrent clear cannot make a checked value null
     * part-way through a call.
     */
    private static volatile XposedService service;

    // Runs artwork sync off the service callback, one job at a time.
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZetaCard artwork sync");
        // A daemon thread means a queued or running sync never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    @Override
    protected void attachBaseContext(Context base) {
        // The locale wrap has to happen here, before resources are first resolved, so the whole
        // application context uses the chosen language.
        super.attachBaseContext(AppLanguages.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so that failures in the rest of startup are also captured.
        installCrashLogger();
        DiagnosticsLog.startSession(this, BuildConfig.VERSION_NAME + " ("
                + BuildConfig.VERSION_CODE + ", " + BuildConfig.BUILD_TYPE + ")");
        // Registered last, once logging is ready, because the bind callback logs and starts a
        // sync.
        XposedServiceHelper.registerListener(this);
    }

    // Capture an uncaught crash into the diagnostics file, then defer to
    // whatever handler was installed previously.
    private void installCrashLogger() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                DiagnosticsLog.crash(this, thread.getName(), throwable);
            } catch (Throwable ignored) {
                // Crash logging must never prevent the original crash from propagating.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    @Override
    public void onServiceBind(XposedService newService) {
        service = newService;
        // Record the framework and whether LSPosed scopes Wallet to this module.
        DiagnosticsLog.info(this, "LSPosed connected: " + frameworkSummary()
                + "; Wallet in scope: " + walletScopeSummary());
        LsposedConnection.setConnected(true);
        syncExecutor.execute(() -> {
            // Re-read when the job runs: if the service died while the job waited in the queue,
            // the sync is skipped, but markSynced is still called either way.
            XposedService current = service;
            if (current != null) ArtSync.syncAll(current, this);
            LsposedConnection.markSynced();
        });
    }

    @Override
    public void onServiceDied(XposedService deadService) {
        // Compared by reference, so a late death notice for an older service does not clear a
        // newer binding.
        if (service == deadService) {
            service = null;
            LsposedConnection.setConnected(false);
        }
        DiagnosticsLog.warning(this, "LSPosed data service disconnected");
    }

    public static boolean isConnected() {
        return service != null;
    }

    public static boolean syncArt(Application application, String trigger) {
        // Passes whatever service is held right now, which may be null, and returns ArtSync's
        // result.
        return ArtSync.sync(service, application, trigger);
    }

    // Snapshot of what LSPosed says about itself right now, for diagnostics.
    public static String frameworkSummary() {
        XposedService current = service;
        if (current == null) return "not connected";
        // Any failure from the remote calls yields a fixed fallback string instead of propagating
        // into the diagnostics log.
        try {
            return current.getFrameworkName() + " " + current.getFrameworkVersion()
                    + " (API " + current.getApiVersion() + ")";
        } catch (Throwable throwable) {
            return "connected, details unavailable";
        }
    }

    // Whether LSPosed is scoping Wallet to this module. Null when not connected or
    // when the framework does not answer, so callers can tell "not in scope" apart
    // from "unknown" instead of guessing.
    public static Boolean isWalletInScope() {
        XposedService current = service;
        if (current == null) return null;
        try {
            List<String> scope = current.getScope();
            // A null scope list is reported as unknown, not as out of scope.
            return scope == null ? null : scope.contains(WALLET);
        } catch (Throwable throwable) {
            return null;
        }
    }

    // Human-readable answer to whether Wallet is in scope.
    public static String walletScopeSummary() {
        XposedService current = service;
        if (current == null) return "unknown";
        try {
            List<String> scope = current.getScope();
            if (scope == null) return "unknown";
            if (scope.contains(WALLET)) return "yes";
            // For example, "no (3 app(s) in scope)" when three other packages are scoped and
            // Wallet is not.
            return "no (" + scope.size() + " app(s) in scope)";
        } catch (Throwable throwable) {
            return "unknown";
        }
    }
}
