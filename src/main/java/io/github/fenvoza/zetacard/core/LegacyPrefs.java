/*
 * Rebuilds registry entries from an old preferences XML dump using regexes. It first collects
 * every "name.<id>" label, then walks the ids set in order, then appends ids that had only a
 * label. An ordered map keyed by id keeps the first occurrence, and every entry gets an empty
 * stock URL and no last-seen time.
 */
package io.github.fenvoza.zetacard.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recovery parser for ZetaCard's old SharedPreferences XML.
 *
 * <p>The old app wrote the id set (xml tag "ids") plus per-card custom labels
 * keyed "name.<id>". This parser reconstructs id to label only, using patterns
 * rather than an XML parser.
 */
public final class LegacyPrefs {
    // Matches the set body between <set name="ids"> and </set>, tolerant of
    // whitespace inside the element.
    private static final Pattern IDS_SET = Pattern.compile(
            "<set\\s+name=\"ids\"\\s*>(.*?)</set>", Pattern.DOTALL);
    /**
     * Items that contain "<", such as nested markup, do not match and are skipped.
     */
    private static final Pattern SET_ITEM = Pattern.compile("<string>([^<]*)</string>");
    private static final Pattern NAME = Pattern.compile(
            "<string\\s+name=\"name\\.([0-9a-f]{64})\"\\s*>([^<]*)</string>");
    /**
     * Named entities are case-sensitive. Numeric ones accept any number of digits, and their range
     * is checked in codePoint.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");

    private LegacyPrefs() {
    }

    /**
     * Recovers card entries, preserving the id set's order when present and
     * adding any named-only orphan after it. Invalid ids are ignored.
     */
    public static List<CardRegistry.Entry> parse(String xml) {
        if (xml == null || xml.isEmpty()) return Collections.emptyList();
        Map<String, String> names = new LinkedHashMap<>();
        Matcher named = NAME.matcher(xml);
        while (named.find()) {
            // A later duplicate key replaces the earlier label but keeps that key's original
            // position in the map.
            names.put(named.group(1), CardLabels.forUserInput(decode(named.group(2))));
        }
        Map<String, CardRegistry.Entry> entries = new LinkedHashMap<>();
        Matcher set = IDS_SET.matcher(xml);
        // Only the first ids set is read. Without one, entries come only from the labels.
        if (set.find()) {
            Matcher items = SET_ITEM.matcher(set.group(1));
            while (items.find()) {
                // Trimmed after decoding, so an item padded with plain or encoded whitespace still
                // validates.
                add(entries, decode(items.group(1)).trim(), names);
            }
        }
        // Include named orphans even when the id set did not carry them.
        for (String id : names.keySet()) add(entries, id, names);
        return new ArrayList<>(entries.values());
    }

    private static void add(Map<String, CardRegistry.Entry> entries, String id,
                            Map<String, String> names) {
        // The first insertion wins, so an id from the set keeps its set position even though it
        // also appears among the names.
        if (!CardIds.isValid(id) || entries.containsKey(id)) return;
        String name = names.get(id);
        entries.put(id, new CardRegistry.Entry(id,
                name == null || name.isEmpty() ? "Payment card" : name, ""));
    }

    // Decodes the handful of XML entities the serializer may have escaped; an
    // invalid numeric entity becomes empty.
    static String decode(String value) {
        Matcher matcher = ENTITY.matcher(value);
        // The appendReplacement overload used below takes a StringBuffer.
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            switch (entity) {
                case "amp":
                    replacement = "&";
                    break;
                case "lt":
                    replacement = "<";
                    break;
                case "gt":
                    replacement = ">";
                    break;
                case "quot":
                    replacement = "\"";
                    break;
                case "apos":
                    replacement = "'";
                    break;
                default:
                    replacement = codePoint(entity);
                    break;
            }
            // quoteReplacement keeps "$" and "\" in decoded text literal. For example, "&#36;"
            // decodes to "$", which would otherwise be read as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        // Text after the last entity is copied unchanged, and so is the whole value when it has no
        // entities.
        matcher.appendTail(out);
        return out.toString();
    }

    // Decodes a numeric XML entity name ("#x20AC" or "#8364"); malformed or
    // out-of-range code points yield the empty string.
    private static String codePoint(String entity) {
        try {
            // "#x20AC" parses "20AC" in base 16 to 8364, the same result as "#8364" in base 10.
            int code = entity.startsWith("#x")
                    ? Integer.parseInt(entity.substring(2), 16)
                    : Integer.parseInt(entity.substring(1));
            // Negative values and values above 0x10FFFF fail this check. Digit strings too long
            // for an int throw NumberFormatException and also yield empty.
            return Character.isValidCodePoint(code)
                    ? new String(Character.toChars(code)) : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
