/*
 * Cleans card names. Control characters become spaces. Imported labels fall back to a default when
 * empty, too long or number-like. User input is truncated, and possible display names are
 * filtered.
 */
package io.github.fenvoza.zetacard.core;

import java.util.regex.Pattern;

/** Pure, locally used card-name sanitization and validation. */
public final class CardLabels {
    public static final int MAX_USER_LENGTH = 48;
    public static final String DEFAULT = "Payment card";

    private static final int MAX_IMPORTED_LENGTH = 60;
    private static final Pattern LONG_DIGITS = Pattern.compile(".*[0-9]{8,}.*");
    private static final Pattern LONG_HEX = Pattern.compile("[0-9a-fA-F]{32,}");
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}]+");

    private CardLabels() {
    }

    public static String stripControl(String value) {
        // Each run of control characters becomes a single space before trimming, so "a\n\tb"
        // yields "a b"; null yields "".
        return value == null ? "" : CONTROL.matcher(value).replaceAll(" ").trim();
    }

    /**
     * Imported labels must resemble a card name: short, non-empty and without
     * long digit runs.
     */
    public static String forImport(String value) {
        String label = stripControl(value);
        // The 60-character limit applies to the cleaned, trimmed label, not to the raw value.
        if (label.isEmpty() || label.length() > MAX_IMPORTED_LENGTH
                || LONG_DIGITS.matcher(label).matches()) {
            return DEFAULT;
        }
        return label;
    }

    public static boolean isDisplayCandidate(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        // Rejects text under 3 characters, text containing a slash or eight or more consecutive
        // digits, and text made entirely of 32 or more hex characters, such as a full card id.
        return trimmed.length() >= 3
                && trimmed.length() <= MAX_USER_LENGTH
                && trimmed.indexOf('/') < 0
                && !LONG_DIGITS.matcher(trimmed).matches()
                && !LONG_HEX.matcher(trimmed).matches();
    }

    public static String forUserInput(String value) {
        String label = stripControl(value);
        // Trimming after the 48-character cut drops any trailing space the cut exposed, so the
        // result can be shorter than 48.
        return label.length() <= MAX_USER_LENGTH ? label : label.substring(0, MAX_USER_LENGTH).trim();
    }
}
