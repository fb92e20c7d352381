/*
 * Imports card designs and the card list from a legacy app's private data directory into ArtStore,
 * reading that directory through root shell commands. run reads the legacy preferences XML and a
 * listing of its art folder, merges them into one card list and registers it. It then copies each
 * listed design PNG and, best effort, each stock PNG through a size- and bounds-checked temp-file
 * write. The pass is marked done only when every listed design exists here; otherwise a later run
 * retries, and existing copies are never overwritten, so repeated passes only fill gaps.
 */
package io.github.fenvoza.zetacard.root;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import io.github.fenvoza.zetacard.core.CardIds;
import io.github.fenvoza.zetacard.core.CardRegistry;
import io.github.fenvoza.zetacard.core.ImageLimits;
import io.github.fenvoza.zetacard.core.LegacyPrefs;
import io.github.fenvoza.zetacard.core.LogSanitizer;
import io.github.fenvoza.zetacard.data.ArtStore;
import io.github.fenvoza.zetacard.logging.DiagnosticsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One-time import of artwork and cards from the legacy dev.zxcwsurx.zetacard, so its custom
 * chips and card list carry over to io.github.fenvoza.zetacard.
 */
public final class LegacyMigration {

    public enum State {
        /** The legacy app is not installed: there is nothing to show. */
        NOT_NEEDED,
        /** Legacy app present but root is denied; a later pass retries. */
        NO_ROOT,
        /**
         * Not every legacy design made it across (data unreadable, or a copy failed). NOT marked
         * migrated, so a later pass retries.
         */
        INCOMPLETE,
        /** All designs and the card list were imported and the migration is marked done. */
        COMPLETE
    }

    /**
     * Result of one migration pass. {@code expected} is 0 when the inventory itself could not be
     * read: then nothing is known to be missing, so it must not be compared against {@code present}.
     */
    public static final class Outcome {
        public final State state;
        /**
         * Number of design PNGs the legacy art folder listed; 0 on every early exit before that
         * listing is parsed.
         */
        public final int expected;
        /**
         * Designs that now exist here, whether copied this pass or already present from an earlier
         * one.
         */
        public final int present;
        /** Designs this pass actually wrote for the first time. */
        public final int copiedNow;

        Outcome(State state, int expected, int present, int copiedNow) {
            this.state = state;
            this.expected = expected;
            this.present = present;
            this.copiedNow = copiedNow;
        }
    }

    public static final String LEGACY_PACKAGE = "dev.zxcwsurx.zetacard";

    // Imported files come from the INSTALLED old app, not the network. Bound them anyway so a
    // tampered or misbehaving package can't fill our storage.
    private static final int MAX_IMAGE_BYTES = 12 * 1024 * 1024;

    private LegacyMigration() {
    }

    /**
     * A plain package lookup: NameNotFoundException means absent, and neither root nor the legacy
     * data is touched.
     */
    public static boolean isLegacyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LEGACY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Synchronized so two passes can't interleave card registration and file copies. Once the
     * migrated flag is set, it returns COMPLETE if the legacy app is still installed and
     * NOT_NEEDED if it is gone, without doing any work.
     */
    public static synchronized Outcome run(Context context) {
        boolean installed = isLegacyInstalled(context);
        if (ArtStore.isLegacyMigrated(context)) {
            return new Outcome(installed ? State.COMPLETE : State.NOT_NEEDED, 0, 0, 0);
        }
        if (!installed) {
            // Nothing to import, so the flag is set at once and later passes stop at the first
            // check.
            ArtStore.setLegacyMigrated(context);
            return new Outcome(State.NOT_NEEDED, 0, 0, 0);
        }

        // The directory comes from PackageManager and must pass RootBridge's path check, because
        // it is spliced into shell commands below.
        String dataDir = RootBridge.dataDirectory(context, LEGACY_PACKAGE);
        if (dataDir == null) {
            return incomplete(context, "old app data directory unavailable", 0, 0, 0);
        }
        if (!RootShell.isAvailable()) {
            // Silent on purpose: this is retried until root is granted.
            return new Outcome(State.NO_ROOT, 0, 0, 0);
        }

        try {
            // Cards are the union of the old registry and the design PNGs actually present.
            String artXml = readOptional("cat", dataDir + "/shared_prefs/art.xml");
            String pngListing = readOptional("ls", dataDir + "/files/art");
            if (artXml == null || pngListing == null) {
                // Null means the root read itself failed, not that there is nothing to import.
                return incomplete(context, "could not read the old app's data", 0, 0, 0);
            }
            LinkedHashMap<String, CardRegistry.Entry> merged = new LinkedHashMap<>();
            // Preference entries go in first and keep their labels; the LinkedHashMap keeps that
            // order and collapses duplicate ids.
            for (CardRegistry.Entry entry : LegacyPrefs.parse(artXml)) merged.put(entry.id, entry);
            List<String> cardIds = parseListing(pngListing);
            for (String id : cardIds) {
                if (!merged.containsKey(id)) {
                    // A PNG with no preferences entry still becomes a card, labelled "Payment
                    // card" with an empty third field.
                    merged.put(id, new CardRegistry.Entry(id, "Payment card", ""));
                }
            }
            // The list is registered before any file copy, so the cards appear even when some
            // designs fail to copy.
            ArtStore.addCards(context, new ArrayList<>(merged.values()));

            int copied = 0;
            int present = 0;
            // Only ids from the art listing get a design copy; ids known only from the preferences
            // have none to fetch.
            for (String cardId : cardIds) {
                Copy result = copy(dataDir + "/files/art/" + cardId + ".png",
                        ArtStore.artFile(context, cardId));
                if (result == Copy.COPIED) copied++;
                // ALREADY_PRESENT counts as present. Example: 3 listed designs, 1 copied on an
                // earlier pass, 1 copied now and 1 failed give present 2, copied 1, and an
                // INCOMPLETE verdict.
                if (result != Copy.FAILED) present++;
            }
            // Stock is only the backdrop behind custom art: it is copied opportunistically and
            // deliberately kept OUT of the completeness verdict.
            for (String cardId : merged.keySet()) {
                copy(dataDir + "/files/stock/" + cardId + ".png", ArtStore.stockFile(context, cardId));
            }

            int expected = cardIds.size();
            if (present < expected) {
                return incomplete(context,
                        (expected - present) + " design(s) could not be copied", expected, present, copied);
            }
            ArtStore.setLegacyMigrated(context);
            DiagnosticsLog.info(context,
                    "Migration complete: " + present + " of " + expected + " design(s) and "
                    + merged.size() + " card(s) from " + LEGACY_PACKAGE);
            return new Outcome(State.COMPLETE, expected, present, copied);
        } catch (Exception e) {
            // Any unexpected exception leaves the migration unmarked, so it is retried; the
            // exception text goes through LogSanitizer before logging.
            return incomplete(context, LogSanitizer.describe(e), 0, 0, 0);
        }
    }

    /**
     * Logs a warning and returns INCOMPLETE without setting the migrated flag.
     */
    private static Outcome incomplete(Context context, String reason, int expected, int present, int copied) {
        DiagnosticsLog.warning(context, "Migration not finished: " + reason + "; it will retry");
        return new Outcome(State.INCOMPLETE, expected, present, copied);
    }

    /**
     * Echoed by the shell when the tested path does not exist; readOptional maps it to an empty
     * string.
     */
    private static final String ABSENT = "__ZETACARD_ABSENT__";

    /**
     * Output of {@code reader} on {@code path} as text. An absent path yields an empty string; a
     * failed root command yields null. The marker separates "the path is absent" from "the read
     * failed".
     */
    private static String readOptional(String reader, String path) {
        // ls is paired with a -d test because it lists a directory, and cat with -f because it
        // reads a file. Example: "ls" on /d/files/art builds "if [ -d /d/files/art ]; then ls
        // /d/files/art; else echo " followed by the marker and "; fi".
        String cmd = "if [ " + ("ls".equals(reader) ? "-d" : "-f") + " " + path + " ]; then "
                + reader + " " + path + "; else echo " + ABSENT + "; fi";
        byte[] raw = RootShell.run(cmd);
        if (raw == null) return null;
        // Trimming removes echo's trailing newline so the marker compares equal.
        String out = new String(raw, StandardCharsets.UTF_8).trim();
        return ABSENT.equals(out) ? "" : out;
    }

    /**
     * Splits the ls output on any whitespace and keeps names ending in lowercase .png, with the
     * extension removed. Example: "a.png notes.txt a.png b.PNG" yields just a, provided CardIds
     * accepts it: the text file and the uppercase extension are skipped and the duplicate is
     * dropped.
     */
    static List<String> parseListing(String listing) {
        List<String> ids = new ArrayList<>();
        for (String entry : listing.split("\\s+")) {
            if (!entry.endsWith(".png")) continue;
            String id = entry.substring(0, entry.length() - ".png".length());
            // These names become file paths in OUR app: apply the same rule it applies itself.
            if (CardIds.isValid(id) && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    private enum Copy { COPIED, ALREADY_PRESENT, FAILED }

    /** Copies one file into the app, reporting whether it needed doing, had been done already, or failed. */
    private static Copy copy(String src, File dest) {
        // If our copy already exists it wins: re-running must never undo the user's visible work.
        if (dest.isFile()) return Copy.ALREADY_PRESENT;
        // The cat output is the whole file; null means the root command failed, and empty output
        // or more than 12 MiB also counts as failure.
        byte[] bytes = RootShell.run("cat " + src);
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) return Copy.FAILED;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes only the header to get the dimensions without allocating pixels; undecodable
        // data leaves both at -1, and ImageLimits judges the result.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (!ImageLimits.isDecodable(opts.outWidth, opts.outHeight)) return Copy.FAILED;

        File dir = dest.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return Copy.FAILED;
        // Writing to a .tmp sibling and then renaming means dest never exists half-written, so the
        // isFile check above only ever sees complete files.
        File tmp = new File(dir, dest.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            // Durable, not just "probably written".
            out.getFD().sync();
        } catch (Exception e) {
            // The partial temp file is removed so it doesn't linger next to the design.
            tmp.delete();
            return Copy.FAILED;
        }
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            return Copy.FAILED;
        }
        return Copy.COPIED;
    }
}
