/*
 * The app's own diagnostics file: timestamped, redacted lines in filesDir/diagnostics.log, cut to
 * its newest part when it grows too large. Each session starts with a header line.
 */
package io.github.fenvoza.zetacard.logging;

import android.content.Context;

import io.github.fenvoza.zetacard.core.LogSanitizer;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DiagnosticsLog {
    private static final String FILE_NAME = "diagnostics.log";
    /**
     * file.length() counts bytes, so for multi-byte text these limits apply to bytes rather than
     * characters.
     */
    private static final int MAX_CHARS = 96 * 1024;
    private static final int KEEP_CHARS = 64 * 1024;

    private DiagnosticsLog() {
    }

    public static void startSession(Context context, String version) {
        write(context, "SESSION", "ZetaCard " + version);
    }

    public static void info(Context context, String message) {
        write(context, "INFO", LogSanitizer.clean(message));
    }

    public static void warning(Context context, String message) {
        write(context, "WARN", LogSanitizer.clean(message));
    }

    public static void error(Context context, String message, Throwable error) {
        // The message and its trace form one entry, and the trace starts on its own line after the
        // cleaned message.
        write(context, "ERROR", LogSanitizer.clean(message) + "\n" + LogSanitizer.stackTrace(error, 12));
    }

    public static void crash(Context context, String thread, Throwable error) {
        // The thread name is cleaned like any message; startSession is the only entry written
        // without LogSanitizer.clean.
        write(context, "CRASH", "Uncaught on " + LogSanitizer.clean(thread) + "\n"
                + LogSanitizer.stackTrace(error, 24));
    }

    /** The whole log, or a note when nothing has been written yet. */
    public static synchronized String read(Context context) {
        File file = file(context);
        try {
            // The text is trimmed, so the final newline doesn't show, and a missing file yields a
            // note instead of an empty string.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()
                    : "No app events yet.";
        } catch (Exception e) {
            return "Log unreadable: " + LogSanitizer.describe(e);
        }
    }

    private static File file(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /**
     * Static synchronized, like read, so within this process a trim, an append and a read never
     * interleave.
     */
    private static synchronized void write(Context context, String level, String text) {
        try {
            File file = file(context);
            // The trim runs before the append, so the file can pass MAX_CHARS by the new line
            // until the next write trims it.
            if (file.length() > MAX_CHARS) {
                String all = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Files.write(file.toPath(), LogSanitizer.trimToLastLines(all, KEEP_CHARS)
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Device local time, formatted with the US locale so the digits stay ASCII.
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Opened in append mode, and try-with-resources closes the writer even when write
            // throws.
            try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                out.write(stamp + " " + level + " " + text + "\n");
            }
        } catch (Exception ignored) {
            // Logging never breaks the action that logs.
        }
    }
}
