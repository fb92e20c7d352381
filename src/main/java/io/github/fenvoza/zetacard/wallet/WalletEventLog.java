/*
 * Appends timestamped event lines, passed through LogSanitizer, to a fixed-name file in a given
 * directory, and cuts the file down to its newest part once it grows past a size limit.
 */
package io.github.fenvoza.zetacard.wallet;

import io.github.fenvoza.zetacard.core.LogSanitizer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

final class WalletEventLog {
    static final String FILE_NAME = "zetacard_events.log";
    private static final int MAX_BYTES = 64 * 1024;
    private static final int KEEP_BYTES = 32 * 1024;

    private final File file;

    WalletEventLog(File dir) {
        file = new File(dir, FILE_NAME);
    }

    /**
     * Synchronized, so trimming and appending through one instance don't interleave; every error
     * is swallowed, so logging never throws.
     */
    synchronized void write(String type, String message) {
        try {
            // Checked before appending, so the file can end up one line over MAX_BYTES.
            if (file.length() > MAX_BYTES) trim();
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date());
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(stamp + " " + type + " "
                        + LogSanitizer.clean(message) + "\n");
            }
        } catch (Throwable ignored) {
        }
    }

    /** Keeps roughly the last KEEP_BYTES, starting at a line boundary. */
    private void trim() throws Exception {
        byte[] all = Files.readAllBytes(file.toPath());
        // For a 70,000-byte file, scanning starts at byte 37,232 and moves on to the next newline,
        // so the kept text starts on a full line. With no newline, the file is emptied.
        int start = Math.max(0, all.length - KEEP_BYTES);
        while (start < all.length && all[start] != '\n') start++;
        Files.write(file.toPath(), Arrays.copyOfRange(
                all, Math.min(start + 1, all.length), all.length));
    }
}
