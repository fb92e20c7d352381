/*
 * Turns exception text into short, redacted strings. clean flattens whitespace, replaces URLs,
 * e-mail addresses, user paths and long numbers with placeholders, then caps the length. describe
 * pairs the simple class name with a cleaned message, stackTrace walks up to four levels of
 * causes, and trimToLastLines keeps the tail of a longer log.
 */
package io.github.fenvoza.zetacard.core;

import java.util.regex.Pattern;

/**
 * Redacts exception text before it is written to the local diagnostics file.
 * URLs, content and file URIs, e-mail addresses, user storage paths and long
 * digit runs can appear in exception text, so this redacts them before the
 * text is stored or shown.
 */
public final class LogSanitizer {
    /**
     * Cap on how much of a single message is kept; the local log stays small.
     */
    public static final int MAX_MESSAGE_LENGTH = 240;
    private static final Pattern WHITESPACE = Pattern.compile("[\\r\\n\\t]+");
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?|content|file)://\\S+");
    // Any run of 12+ digits, with optional space/hyphen separators, so a long
    // number split across groups never survives intact.
    private static final Pattern LONG_DIGITS = Pattern.compile("\\d(?:[ -]?\\d){11,}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    // Absolute app-data and user-storage paths.
    private static final Pattern USER_PATH = Pattern.compile("/(?:data/user/\\d+|data/data|storage/emulated/\\d+|sdcard)/\\S*");

    private LogSanitizer() {
    }

    /**
     * Redacts a message and caps its length; null-safe.
     */
    public static String clean(String message) {
        if (message == null) return "";
        // Flattening line breaks first keeps each message on one log line before the patterns run.
        String text = WHITESPACE.matcher(message).replaceAll(" ").trim();
        // URLs are replaced before e-mails and paths, so a file URI or a URL containing "@" is
        // replaced as a whole.
        text = URL.matcher(text).replaceAll("<url>");
        text = EMAIL.matcher(text).replaceAll("<email>");
        text = USER_PATH.matcher(text).replaceAll("<path>");
        // Needs at least 12 digits, so "1234-5678-9012" becomes "<number>" while an 11-digit run
        // stays.
        text = LONG_DIGITS.matcher(text).replaceAll("<number>");
        // The cut comes after redaction, so the limit counts placeholders rather than raw text.
        if (text.length() > MAX_MESSAGE_LENGTH) text = text.substring(0, MAX_MESSAGE_LENGTH);
        return text;
    }

    /**
     * Redacted type and message; no stack frames.
     */
    public static String describe(Throwable error) {
        if (error == null) return "";
        String message = error.getMessage();
        // The simple name drops the package. A null or empty message leaves just the name.
        return error.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : ": " + clean(message));
    }

    /**
     * Redacted type, message, and top {@code frames} stack frames.
     */
    public static String stackTrace(Throwable error, int frames) {
        if (error == null) return "";
        StringBuilder out = new StringBuilder();
        // At most four levels (the throwable and three causes), which also bounds the walk on very
        // long chains.
        for (int level = 0; error != null && level < 4; level++) {
            if (level > 0) out.append("\n  caused by ");
            else out.append("  ");
            out.append(describe(error));
            StackTraceElement[] trace = error.getStackTrace();
            // Causes keep fewer frames. With frames 12, the top level keeps 12 and each cause
            // keeps max(3, 4) = 4; with frames 6, each cause keeps 3.
            int keep = Math.min(trace.length, level == 0 ? frames : Math.max(3, frames / 3));
            for (int i = 0; i < keep; i++) {
                StackTraceElement frame = trace[i];
                out.append("\n    at ").append(frame.getClassName()).append('.')
                        .append(frame.getMethodName()).append('(')
                        .append(frame.getFileName() == null ? "?" : frame.getFileName())
                        .append(':').append(frame.getLineNumber()).append(')');
            }
            if (trace.length > keep) out.append("\n    … ").append(trace.length - keep).append(" more");
            Throwable cause = error.getCause();
            // A throwable that is its own cause ends the walk here; longer cycles are stopped by
            // the level limit.
            error = cause == error ? null : cause;
        }
        return out.toString();
    }

    /**
     * At most {@code maxChars} characters from the tail, starting at a line boundary.
     */
    public static String trimToLastLines(String text, int maxChars) {
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        // Cut on a line boundary so the first kept line is not left half-way.
        int keepFrom = text.indexOf('\n', text.length() - maxChars);
        // With no newline in the tail, the cut falls mid-line at exactly maxChars. Otherwise,
        // skipping past the newline keeps the result within maxChars.
        if (keepFrom < 0) keepFrom = text.length() - maxChars;
        else keepFrom += 1;
        return text.substring(keepFrom);
    }
}
