/*
 * Keeps per-card state for payment card art: paths to design and stock images under the app's
 * files directory, plus names, hidden flags, caption settings, sync markers and scan times in one
 * private SharedPreferences file. addCards registers ids, keepOnly hides known ids that a presence
 * check did not report, and ids returns the registered ids minus the hidden ones. Setters for a
 * single id reject invalid ids with IllegalArgumentException, while getters take any id and return
 * a default. Writes go through apply, so they reach disk asynchronously.
 */
package io.github.fenvoza.zetacard.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.fenvoza.zetacard.core.CaptionRules;
import io.github.fenvoza.zetacard.core.CardIds;
import io.github.fenvoza.zetacard.core.CardLabels;
import io.github.fenvoza.zetacard.core.CardRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Storage layout:
 *
 *   filesDir/art/{id}.png     one custom design per card
 *   filesDir/stock/{id}.png   stock art per card
 *   SharedPreferences("art")  ids (string set), name.{id}, welcomed, synced.{id}, legacy_migrated
 */
public final class ArtStore {

    private static final String PREFERENCES = "art";
    private static final String KEY_IDS = "ids";
    private static final String KEY_WELCOMED = "welcomed";
    private static final String KEY_LEGACY_MIGRATED = "legacy_migrated";
    private static final String NAME_PREFIX = "name.";
    private static final String SYNCED_PREFIX = "synced.";
    private static final String KEY_HIDDEN = "hidden";
    private static final String KEY_PRESENCE_CHECKED = "presence_checked_at";
    private static final String KEY_LAST_AUTO_SCAN = "last_auto_scan";
    private static final String CAPTION_PREFIX = "caption.";
    private static final String SYNCED_CAPTION_PREFIX = "synced_caption.";

    private ArtStore() {
    }

    /**
     * Going through the application context means the same preference file is used whatever
     * Context a caller passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static File artDirectory(Context context) {
        return new File(context.getFilesDir(), "art");
    }

    /**
     * Validating first means an id becomes part of a file name only after CardIds accepts it; the
     * directory is not created here.
     */
    public static File artFile(Context context, String id) {
        requireValid(id);
        return new File(artDirectory(context), id + ".png");
    }

    /**
     * Stock art lives in a sibling "stock" directory, so it never collides with a custom design of
     * the same id.
     */
    public static File stockFile(Context context, String id) {
        requireValid(id);
        return new File(new File(context.getFilesDir(), "stock"), id + ".png");
    }

    /** Card ids still in Wallet, sorted. */
    public static List<String> ids(Context context) {
        // allIds returns a fresh sorted list, so removing hidden ids keeps the order, and hidden
        // ids that are not registered have no effect.
        List<String> result = allIds(context);
        result.removeAll(hidden(context));
        return result;
    }

    /** All known card ids, hidden ones included, sorted for stable ordering. */
    public static List<String> allIds(Context context) {
        List<String> result = new ArrayList<>();
        // Stored ids that CardIds no longer accepts are skipped here but stay in the preference
        // set.
        Set<String> stored = prefs(context).getStringSet(KEY_IDS, Collections.emptySet());
        for (String id : stored) {
            if (CardIds.isValid(id)) {
                result.add(id);
            }
        }
        Collections.sort(result);
        return result;
    }

    /** Register cards. Returns how many were newly added. */
    public static synchronized int addCards(Context context, Collection<CardRegistry.Entry> entries) {
        SharedPreferences preferences = prefs(context);
        // The set from SharedPreferences is copied, because that instance must not be modified and
        // writing it back unchanged may not persist.
        Set<String> ids = new HashSet<>(preferences.getStringSet(KEY_IDS, Collections.emptySet()));
        SharedPreferences.Editor editor = preferences.edit();
        int added = 0;
        for (CardRegistry.Entry entry : entries) {
            if (!CardIds.isValid(entry.id)) {
                continue;
            }
            // An id counts once whether it was already stored or repeated in entries: stored {a}
            // plus entries a, b, b adds 1.
            if (ids.add(entry.id)) {
                added++;
            }
            // contains reads saved preferences, not the pending editor, so an existing name
            // (including one the user set) is kept, but an id repeated in entries gets each label
            // written and the last one wins.
            if (!preferences.contains(NAME_PREFIX + entry.id)) {
                editor.putString(NAME_PREFIX + entry.id, entry.label);
            }
        }
        // The id set is written even when nothing was added.
        editor.putStringSet(KEY_IDS, ids).apply();
        return added;
    }

    public static String name(Context context, String id) {
        String name = prefs(context).getString(NAME_PREFIX + id, null);
        // A missing or blank name reads as "Payment card" without that default being saved.
        return name == null || name.trim().isEmpty()
                ? "Payment card" : name;
    }

    public static void setName(Context context, String id, String name) {
        requireValid(id);
        String cleaned = CardLabels.forUserInput(name);
        // Input that cleans to nothing is ignored and the previous name stays, unlike
        // setNameFromBackup, which stores it.
        if (cleaned.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(NAME_PREFIX + id, cleaned).apply();
    }

    public static boolean isWelcomed(Context context) {
        return prefs(context).getBoolean(KEY_WELCOMED, false);
    }

    public static void setWelcomed(Context context) {
        prefs(context).edit().putBoolean(KEY_WELCOMED, true).apply();
    }

    /** Revision of the stock art currently synced for this card, or -1. */
    public static long syncedRevision(Context context, String id) {
        return prefs(context).getLong(SYNCED_PREFIX + id, -1L);
    }

    public static void setSyncedRevision(Context context, String id, long revision) {
        requireValid(id);
        SharedPreferences.Editor editor = prefs(context).edit();
        // A negative revision removes the key, so syncedRevision reports -1 again.
        if (revision < 0) {
            editor.remove(SYNCED_PREFIX + id);
        } else {
            editor.putLong(SYNCED_PREFIX + id, revision);
        }
        editor.apply();
    }

    /** Stores a name from a backup, which replaces the current one; a blank name reads as the default. */
    public static void setNameFromBackup(Context context, String id, String name) {
        requireValid(id);
        // An empty cleaned name is stored as is, and name then returns the default.
        prefs(context).edit().putString(NAME_PREFIX + id, CardLabels.forUserInput(name)).apply();
    }

    public static boolean isHidden(Context context, String id) {
        return hidden(context).contains(id);
    }

    /** A copy of the hidden ids, safe to change. */
    private static Set<String> hidden(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_HIDDEN, Collections.emptySet()));
    }

    /** Shows these cards again. */
    public static synchronized void unhide(Context context, Collection<String> ids) {
        Set<String> hidden = hidden(context);
        // Preferences are written only when at least one id was actually hidden.
        if (hidden.removeAll(ids)) prefs(context).edit().putStringSet(KEY_HIDDEN, hidden).apply();
    }

    /**
     * Hides every known card not in {@code present}, shows those in it, and records when the
     * presence check ran. Returns how many cards were newly hidden.
     */
    public static synchronized int keepOnly(Context context, Collection<String> present, long checkedAt) {
        Set<String> hidden = hidden(context);
        // Present ids are unhidden first, then every registered id absent from present is hidden:
        // registered {a, b, c}, hidden {b}, present {b} gives hidden {a, c} and returns 2.
        hidden.removeAll(present);
        int added = 0;
        for (String id : allIds(context)) {
            if (!present.contains(id) && hidden.add(id)) added++;
        }
        // One editor saves the hidden set and the check time together.
        prefs(context).edit().putStringSet(KEY_HIDDEN, hidden).putLong(KEY_PRESENCE_CHECKED, checkedAt).apply();
        return added;
    }

    /** When a scan last checked which cards Wallet shows, or 0. */
    public static long presenceCheckedAt(Context context) {
        return prefs(context).getLong(KEY_PRESENCE_CHECKED, 0L);
    }

    public static long lastAutoScan(Context context) {
        return prefs(context).getLong(KEY_LAST_AUTO_SCAN, 0L);
    }

    public static void setLastAutoScan(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_AUTO_SCAN, time).apply();
    }

    public static boolean isCaptionEnabled(Context context, String id) {
        return prefs(context).getBoolean(CAPTION_PREFIX + id, false);
    }

    public static void setCaptionEnabled(Context context, String id, boolean enabled) {
        requireValid(id);
        prefs(context).edit().putBoolean(CAPTION_PREFIX + id, enabled).apply();
    }

    /** The caption drawn on the card's design: its name, or null when it has none to show. */
    public static String captionText(Context context, String id) {
        // Because name falls back to its default, the caption rules receive "Payment card" for a
        // card with no usable name.
        return CaptionRules.INSTANCE.text(name(context, id));
    }

    /** The caption last delivered to the module, or null. */
    public static String syncedCaption(Context context, String id) {
        return prefs(context).getString(SYNCED_CAPTION_PREFIX + id, null);
    }

    public static void setSyncedCaption(Context context, String id, String caption) {
        requireValid(id);
        // A null caption makes putString remove the key, so syncedCaption returns null again.
        prefs(context).edit().putString(SYNCED_CAPTION_PREFIX + id, caption).apply();
    }

    public static boolean isLegacyMigrated(Context context) {
        return prefs(context).getBoolean(KEY_LEGACY_MIGRATED, false);
    }

    public static void setLegacyMigrated(Context context) {
        prefs(context).edit().putBoolean(KEY_LEGACY_MIGRATED, true).apply();
    }

    private static void requireValid(String id) {
        if (!CardIds.isValid(id)) {
            throw new IllegalArgumentException("Invalid card id");
        }
    }
}
