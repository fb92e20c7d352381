/*
 * Reads and writes the card registry text. parse splits it into lines and tabs, validates each id
 * and cleans the other fields; format writes four cleaned columns per valid entry; seenSince
 * selects ids by last-seen time. Parsing runs labels through the import rules, so a formatted
 * label over 60 characters or with a long digit run comes back as the default name.
 */
package io.github.fenvoza.zetacard.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The local card registry: one tab-separated line per card holding the card
 * identifier, local name, stock-art URL and last-seen time.
 *
 * <p>Lines with fewer columns are still accepted on read; missing fields fall
 * back to defaults.
 */
public final class CardRegistry {
    /** One picked card. */
    public static final class Entry {
        public final String id;

        public final String label;

        public final String stockUrl;

        /**
         * When this card was last seen, or 0 if never.
         */
        public final long lastSeen;

        public Entry(String id, String label, String stockUrl) {
            this(id, label, stockUrl, 0L);
        }

        public Entry(String id, String label, String stockUrl, long lastSeen) {
            this.id = id;
            // Null becomes empty, so format and display code never handle null fields.
            this.label = label != null ? label : "";
            this.stockUrl = stockUrl != null ? stockUrl : "";
            // Negative times are clamped to 0, the value that means never seen.
            this.lastSeen = Math.max(0L, lastSeen);
        }
    }

    private static final String TAB = "\t";

    private CardRegistry() {
    }

    /** Entries in line order; lines with an invalid id are skipped. */
    public static List<Entry> parse(String value) {
        if (value == null || value.isEmpty()) return Collections.emptyList();
        List<Entry> entries = new ArrayList<>();
        for (String line : value.split("\n")) {
            // Limit -1 keeps trailing empty fields, so "id\t\t\t" still splits into four columns.
            String[] fields = line.split(TAB, -1);
            // Only the id column decides whether a line is kept. Blank or malformed lines are
            // skipped without error.
            String id = fields[0].trim();
            if (!CardIds.isValid(id)) continue;
            String label = fields.length > 1 ? CardLabels.forImport(fields[1]) : CardLabels.DEFAULT;
            String stockUrl = fields.length > 2 ? fields[2].trim() : "";
            long lastSeen = fields.length > 3 ? parseTime(fields[3]) : 0L;
            // Duplicate ids are not merged; each valid line adds its own entry.
            entries.add(new Entry(id, label, stockUrl, lastSeen));
        }
        return entries;
    }

    /** The serialized form of entries, one tab-separated entry per line. */
    public static String format(Collection<Entry> entries) {
        StringBuilder value = new StringBuilder();
        for (Entry entry : entries) {
            // Invalid ids are also dropped on write, so everything written can be parsed back.
            if (!CardIds.isValid(entry.id)) continue;
            // Stripping control characters from the label and URL stops an embedded tab or newline
            // from breaking the column and line layout.
            value.append(entry.id).append('\t')
                    .append(field(entry.label)).append('\t')
                    .append(field(entry.stockUrl)).append('\t')
                    .append(entry.lastSeen).append('\n');
        }
        return value.toString();
    }

    /**
     * Ids seen at or after {@code threshold}. Entries with no recorded time
     * are left out.
     */
    public static Set<String> seenSince(Collection<Entry> entries, long threshold) {
        Set<String> found = new LinkedHashSet<>();
        for (Entry entry : entries) {
            // The lastSeen > 0 test excludes never-seen entries even when the threshold is 0 or
            // negative. With threshold 1000, entries at 1000 and 1500 are kept, and entries at 999
            // or 0 are not.
            if (entry.lastSeen > 0 && entry.lastSeen >= threshold) found.add(entry.id);
        }
        return found;
    }

    private static long parseTime(String value) {
        try {
            // Negative numbers clamp to 0. Non-numeric text, including an empty column, also gives
            // 0.
            return Math.max(0L, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String field(String value) {
        return CardLabels.stripControl(value);
    }
}
