/*
 * Derives a card identifier as the 64-character lowercase hex SHA-256 of the card's source text,
 * checks strings of that exact form, and shortens them for display.
 */
package io.github.fenvoza.zetacard.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * A Wallet card's identity: the lowercase hexadecimal SHA-256 of the card
 * source string.
 */
public final class CardIds {
    private static final Pattern VALID = Pattern.compile("[0-9a-f]{64}");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CardIds() {
    }

    public static boolean isValid(String id) {
        // Only exactly 64 lowercase hex characters pass. Uppercase or padded values are rejected,
        // so callers must normalise first.
        return id != null && VALID.matcher(id).matches();
    }

    /**
     * @param source the identifying text of the card
     */
    public static String fromSource(String source) {
        if (source == null) {
            throw new IllegalArgumentException("Card source is missing");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking maps the signed byte to 0..255; for example, byte -1 becomes 255 and
                // writes "ff". Without it, the shift would give a negative array index.
                int value = digest[i] & 0xff;
                out[i * 2] = HEX[value >>> 4];
                out[i * 2 + 1] = HEX[value & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String shortId(String id) {
        if (id == null) return "unknown";
        // A full id shows as its 8-character prefix; shorter strings come back unchanged.
        return id.length() <= 8 ? id : id.substring(0, 8);
    }
}
