package io.github.fenvoza.zetacard.root;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs commands through a root shell with a hard timeout, concurrent output drain,
 * and a bounded output size, so a stuck or interactive `su` cannot block a caller forever.
 */
public final class RootShell {

    /** Timeout for ordinary file operations once root is established. */
    public static final long DEFAULT_TIMEOUT_MS = 15_000L;
    /** Longer timeout used while probing for root. */
    public static final long GRANT_TIMEOUT_MS = 60_000L;
    /**
     * 16 MiB, enforced while reading; output past the cap is discarded entirely.
     */
    public static final int MAX_OUTPUT_BYTES = 16 * 1024 * 1024;

    private static final String[] SU_PATHS = {"su", "/system/bin/su", "/system/xbin/su", "/debug_ramdisk/su"};
    private static volatile String[] shell;

    private RootShell() {}

    /** Drop any cached shell and re-probe. */
    public static synchronized boolean probe() {
        // The cache is cleared under the same lock resolve uses, so a concurrent resolve cannot
        // reinstate the old shell.
        shell = null;
        return resolve() != null;
    }

    public static boolean isAvailable() {
        return resolve() != null;
    }

    /** Runs a command and returns its stdout, or null on failure or timeout. */
    public static byte[] run(String command) {
        String[] su = resolve();
        if (su == null) {
            return null;
        }
        return exec(su, command, DEFAULT_TIMEOUT_MS);
    }

    /** Runs a command with its own timeout; stdout, or null on failure or timeout. */
    public static byte[] run(String command, long timeoutMs) {
        String[] su = resolve();
        return su == null ? null : exec(su, command, timeoutMs);
    }

    private static String[] resolve() {
        synchronized (RootShell.class) {
            String[] current = shell;
            if (current != null) {
                return current;
            }
            for (String binary : SU_PATHS) {
                // Try with the mount-master flag first, then without.
                String[][] attempts = {{binary, "-M", "-c"}, {binary, "-c"}};
                for (String[] argv : attempts) {
                    byte[] out = exec(argv, "id -u", GRANT_TIMEOUT_MS);
                    // Root is confirmed by the printed uid being 0, not by exit status alone.
                    if (out != null && "0".equals(new String(out).trim())) {
                        shell = argv;
                        return argv;
                    }
                }
            }
            return null;
        }
    }

    static byte[] exec(String[] prefix, String command, long timeoutMs) {
        String[] argv = new String[prefix.length + 1];
        System.arraycopy(prefix, 0, argv, 0, prefix.length);
        argv[prefix.length] = command;
        Process process = null;
        try {
            process = new ProcessBuilder(argv)
                    .redirectError(new File("/dev/null"))
                    .start();
            // Closing stdin gives an interactive su an immediate end of input instead of letting
            // it wait for a reply.
            process.getOutputStream().close();
            final InputStream stdout = process.getInputStream();
            // The output is drained on its own thread so a full pipe cannot stall the process, and
            // so the wait below can time out. The daemon flag keeps a stuck reader from holding
            // the VM open.
            FutureTask<byte[]> drain = new FutureTask<>(() -> readAll(stdout));
            Thread thread = new Thread(drain, "ZetaCard root reader");
            thread.setDaemon(true);
            thread.start();
            // One deadline covers both the drain and waitFor, so the whole call stays within
            // timeoutMs. The remaining wait is at least 1 ms.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            byte[] output;
            try {
                output = drain.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException error) {
                return null;
            }
            long remaining = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            // A null output means readAll hit MAX_OUTPUT_BYTES.
            if (output == null || !process.waitFor(remaining, TimeUnit.MILLISECONDS)) {
                return null;
            }
            // A nonzero exit counts as failure even when output was produced.
            return process.exitValue() == 0 ? output : null;
        } catch (Exception error) {
            return null;
        } finally {
            if (process != null) {
                // The process is always killed, on success too. Closing stdout unblocks a reader
                // thread left behind by a timeout.
                process.destroyForcibly();
                try {
                    process.getInputStream().close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Returns null (abandoning the stream) as soon as the output exceeds the cap. */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > MAX_OUTPUT_BYTES) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
