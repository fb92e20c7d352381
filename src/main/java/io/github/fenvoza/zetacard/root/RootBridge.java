/*
 * Bridges Wallet's private files into this app through root shell commands built only from
 * validated paths and component names. importCards reads the hook's TSV card list, registers and
 * unhides cards in ArtStore, optionally hides cards missing from a scan, and fills stock artwork
 * by HTTPS download or by a base64 read of Wallet's copy. scanWallet force-restarts Wallet and
 * polls a hash of the card list and heartbeat files until either changes. Static flags and the
 * missingStock set persist across calls, so repeated polls log each problem once and skip
 * known-missing artwork until reset.
 */
package io.github.fenvoza.zetacard.root;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Base64;

import io.github.fenvoza.zetacard.core.CardIds;
import io.github.fenvoza.zetacard.core.CardRegistry;
import io.github.fenvoza.zetacard.core.ImageLimits;
import io.github.fenvoza.zetacard.core.StockUrlPolicy;
import io.github.fenvoza.zetacard.data.ArtStore;
import io.github.fenvoza.zetacard.logging.DiagnosticsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads, via root, the state that the Wallet hook writes into Wallet's private storage and
 * mirrors it into ZetaCard.
 */
public final class RootBridge {

    /** Data directories accepted for use in shell commands; anything weirder is treated as "unavailable". */
    private static final Pattern SAFE_PATH = Pattern.compile("/[A-Za-z0-9._/-]+");
    /**
     * The flattened ComponentName form, package/class; both components are checked against it
     * because they are placed unquoted in a shell script.
     */
    private static final Pattern SAFE_COMPONENT = Pattern.compile("[A-Za-z0-9._$]+/[A-Za-z0-9._$]+");
    public static final String WALLET_PACKAGE = "com.google.android.apps.walletnfcrel";
    /**
     * Used for the HTTPS connect and read timeouts, and as extra time on top of the scan script's
     * timeout.
     */
    private static final int NETWORK_TIMEOUT_MS = 8_000;
    /**
     * Interval between hash probes while a scan waits.
     */
    private static final long SCAN_POLL_MS = 350;
    /**
     * Extra wait after a change is detected, before the scan script reports back.
     */
    private static final long SCAN_SETTLE_MS = 1_500;

    /**
     * Set after the first no-root warning so repeated polls don't repeat it; cleared as soon as
     * root works again.
     */
    private static volatile boolean loggedNoRoot;
    private static volatile boolean loggedNoCards;
    /** Cards whose artwork couldn't be found anywhere, so the download isn't retried every poll. */
    private static final Set<String> missingStock = ConcurrentHashMap.newKeySet();

    private RootBridge() {
    }

    /**
     * Pulls the card list from the hook's TSV mirror and fills ArtStore, skipping stock downloads
     * for hidden cards. Returns how many cards are new, or 0 when nothing changed.
     */
    public static int importCards(Context context) {
        // Passing 0 skips scan reconciliation.
        return importCards(context, 0);
    }

    /**
     * Also reconciles against the cards Google Wallet listed during a scan:
     *  - cards seen in Wallet but hidden here are restored;
     *  - cards that have left Wallet are hidden rather than deleted.
     *
     * @param scanStartedAt wall-clock instant of the Wallet dump being waited for; 0 skips it.
     */
    public static synchronized int importCards(Context context, long scanStartedAt) {
        if (!RootShell.isAvailable()) {
            // Otherwise unexplained: no root and a broken hook look identical from inside the app.
            if (!loggedNoRoot) {
                DiagnosticsLog.warning(context, "Root unavailable: grant ZetaCard root in your root manager");
            }
            loggedNoRoot = true;
            return 0;
        }
        // Reset here so that a later loss of root is reported again.
        loggedNoRoot = false;
        String dir = walletFiles(context);
        if (dir == null) {
            DiagnosticsLog.warning(context, "Google Wallet is not installed for this user");
            return 0;
        }
        // text() turns a failed read and an empty file alike into null.
        String tsv = text(RootShell.run("cat " + dir + "/zetacard_cards.tsv"));
        if (tsv == null) {
            // Legitimate before the first Wallet visit — but worth saying once, not silently forever.
            if (!loggedNoCards) {
                DiagnosticsLog.info(context, "No card list yet: open Google Wallet and view your cards once");
            }
            loggedNoCards = true;
            return 0;
        }
        List<CardRegistry.Entry> entries = CardRegistry.parse(tsv);
        int added = ArtStore.addCards(context, entries);
        // Even without a scan, cards CardRegistry reports as seen since just after ArtStore's last
        // presence check are unhidden.
        ArtStore.unhide(context, CardRegistry.seenSince(entries,
                ArtStore.presenceCheckedAt(context) + 1));
        if (scanStartedAt > 0) {
            // Only cards seen since the scan started count as present in Wallet.
            Set<String> seen = CardRegistry.seenSince(entries, scanStartedAt);
            // With no sightings nothing is passed to keepOnly, so an empty or failed scan leaves
            // the card list as it is.
            if (seen.isEmpty()) {
                DiagnosticsLog.warning(context, "Wallet scan listed no cards; keeping the current card list");
            } else {
                int hidden = ArtStore.keepOnly(context, seen, scanStartedAt);
                DiagnosticsLog.info(context, "Wallet shows " + seen.size() + " card(s)"
                        + (hidden > 0 ? "; hid " + hidden + " removed card(s)" : ""));
            }
        }
        // Each call attempts stock art for every non-hidden entry; ensureStock returns early when
        // the file exists or the id is already in missingStock.
        for (CardRegistry.Entry entry : entries) {
            if (ArtStore.isHidden(context, entry.id)) continue;
            ensureStock(context, dir, entry.id, entry.stockUrl);
        }
        if (added > 0) {
            DiagnosticsLog.info(context, "Imported " + added + " card(s) from Wallet via root");
        }
        // Only cards new to ArtStore are counted; unhiding or hiding doesn't change the result.
        return added;
    }

    /** Reads the hook's tap trace, most recent lines only. Null when unavailable. */
    public static String walletEvents(Context context) {
        String dir = walletFiles(context);
        if (dir == null) return null;
        // Only the last 200 lines are read, which keeps the returned text bounded.
        return text(RootShell.run("tail -n 200 " + dir + "/zetacard_events.log"));
    }

    /** Returns the root manager's version line, or null when root is denied. */
    public static String rootVersion() {
        if (!RootShell.isAvailable()) return null;
        // The || echo fallback prints unknown when su -v fails, so a working root shell returns
        // text rather than null.
        return text(RootShell.run("su -v 2>/dev/null || echo unknown"));
    }

    /**
     * Restarts Google Wallet fresh and waits until the card list or the hook's heartbeat changes,
     * then brings ZetaCard back to the front.
     *
     * <p>A hash of the card list and the heartbeat is taken before Wallet is killed and started
     * again; polling stops as soon as the hash differs, followed by a short settle delay.
     *
     * @return true only when Wallet visibly wrote during the wait.
     */
    public static boolean scanWallet(Context context, long timeoutMs) {
        if (!RootShell.isAvailable()) return false;
        String dir = walletFiles(context);
        int uid = walletUid(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(WALLET_PACKAGE);
        // The script needs all of these: the files directory, Wallet's uid for the owner check,
        // and its launcher component.
        if (dir == null || uid < 0 || launch == null || launch.getComponent() == null) return false;

        String wallet = launch.getComponent().flattenToString();
        String ours = new ComponentName(context, "io.github.fenvoza.zetacard.MainActivity").flattenToString();
        if (!SAFE_COMPONENT.matcher(wallet).matches() || !SAFE_COMPONENT.matcher(ours).matches()) {
            return false;
        }

        // Number of polls. Example: a 10000 ms timeout gives 10000 / 350 = 28 polls of 0.35 s,
        // about 9.8 s in total; tiny timeouts still get one poll.
        long ticks = Math.max(1, timeoutMs / SCAN_POLL_MS);
        // probe concatenates both files, with errors from missing files silenced, and hashes the
        // result, so a change to either file changes the hash compared against before.
        String script = "probe() { cat " + dir + "/zetacard_cards.tsv " + dir
                + "/zetacard_heartbeat 2>/dev/null | md5sum; }; "
                + "before=$(probe); "
                + terminateWallet(uid)
                // Only the exec is success-dependent. Without this a launch failure reads as
                // "Wallet started but never wrote".
                + "am start -n " + wallet + " -f 0x10000000 >/dev/null 2>&1 "
                + "|| { echo started=0; exit 0; }; "
                + "seen=0; i=0; while [ $i -lt " + ticks + " ]; do "
                + "sleep " + seconds(SCAN_POLL_MS) + "; "
                + "if [ \"$(probe)\" != \"$before\" ]; then seen=1; "
                + "sleep " + seconds(SCAN_SETTLE_MS) + "; break; fi; "
                + "i=$((i+1)); done; "
                // Bring ZetaCard back to the front once the wait is over.
                + "am start -n " + ours + " -f 0x10020000 >/dev/null 2>&1; "
                + "echo seen=$seen";
        // The root command gets the scan timeout plus NETWORK_TIMEOUT_MS. A failed launch prints
        // started=0, which has no seen=1, so it returns false.
        String out = text(RootShell.run(script, timeoutMs + NETWORK_TIMEOUT_MS));
        return out != null && out.contains("seen=1");
    }

    private static String seconds(long millis) {
        // Locale.US guarantees a dot as the decimal separator that sleep expects; 350 ms becomes
        // 0.35.
        return String.format(Locale.US, "%.2f", millis / 1000.0);
    }

    /** Kills only wallet-owned processes. */
    private static String terminateWallet(int uid) {
        // Each pid from pidof is killed only if its /proc entry is owned by Wallet's uid.
        return "for p in $(pidof " + WALLET_PACKAGE + "); do "
                + "if [ \"$(stat -c %u /proc/$p)\" = \"" + uid + "\" ]; then kill -9 $p; fi; "
                + "done; ";
    }

    /**
     * Reads the hook's cache from Wallet's shared_prefs; null when the directory is unavailable or
     * the file is empty or unreadable.
     */
    public static String walletHookCache(Context context) {
        String dir = dataDirectory(context, WALLET_PACKAGE);
        if (dir == null) return null;
        return text(RootShell.run("cat " + dir + "/shared_prefs/zetacard_hook_cache.xml"));
    }

    public static boolean restartWallet(Context context) {
        int uid = walletUid(context);
        if (uid < 0) return false;
        // killed becomes 1 only after a kill succeeds, and the closing [ $killed = 1 ] makes the
        // script's exit status report whether any process was killed.
        String script = "killed=0; for p in $(pidof " + WALLET_PACKAGE + "); do "
                + "if [ \"$(stat -c %u /proc/$p)\" = \"" + uid + "\" ]; then "
                + "kill -9 $p && killed=1; fi; done; [ $killed = 1 ]";
        return RootShell.run(script) != null;
    }

    /**
     * -1 when Wallet isn't installed; callers treat any negative value as unavailable.
     */
    private static int walletUid(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(WALLET_PACKAGE, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String dataDirectory(Context context, String packageName) {
        try {
            String dir = context.getPackageManager().getApplicationInfo(packageName, 0).dataDir;
            // Accepted only if it starts with a slash, uses letters, digits, dot, underscore,
            // slash and dash, and has no "..", because it is spliced into shell commands; anything
            // else returns null.
            if (dir != null && SAFE_PATH.matcher(dir).matches() && !dir.contains("..")) return dir;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    private static String walletFiles(Context context) {
        String dir = dataDirectory(context, WALLET_PACKAGE);
        // The hook's TSV, heartbeat, events log and stock PNGs are all read from this files
        // directory.
        return dir == null ? null : dir + "/files";
    }

    public static boolean checkRoot() {
        return RootShell.probe();
    }

    /** Lets artwork that could not be found be looked up again. */
    public static void retryMissingStock() {
        // After clearing, the next importCards tries every missing card's artwork again.
        missingStock.clear();
    }

    /** Allows "no root" and "no cards" to be reported once each again. */
    public static void resetLogState() {
        loggedNoRoot = false;
        loggedNoCards = false;
        missingStock.clear();
    }

    /**
     * Writes the stock artwork shown behind a custom chip. It is downloaded from an allowed stock
     * URL when possible; otherwise Wallet's private copy is read through root.
     */
    private static void ensureStock(Context context, String dir, String id, String stockUrl) {
        // The id becomes a local file name and part of a shell path, so invalid ids are skipped.
        if (!CardIds.isValid(id)) return;
        File target = ArtStore.stockFile(context, id);
        // An existing file is never replaced, and ids in missingStock stay skipped until
        // retryMissingStock or resetLogState clears the set.
        if (target.isFile() || missingStock.contains(id)) return;

        // A download is tried only for URLs StockUrlPolicy allows; a disallowed URL or a failed
        // download falls back to Wallet's copy.
        byte[] image = StockUrlPolicy.isAllowed(stockUrl) ? download(stockUrl) : null;
        if (image == null) image = readWalletStock(dir, id);
        if (!isUsableImage(image)) {
            // Remembered so later polls don't repeat the network request and the root read for
            // this card.
            missingStock.add(id);
            return;
        }
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return;
        // Temp file then rename, so target never holds a partial image.
        File tmp = new File(parent, id + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(image);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(target)) tmp.delete();
    }

    private static byte[] readWalletStock(String dir, String id) {
        // The PNG is read as base64 text and decoded here; malformed input yields null rather than
        // an exception.
        byte[] encoded = RootShell.run("base64 " + dir + "/zetacard_stock_" + id + ".png");
        if (encoded == null || encoded.length == 0) return null;
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean isUsableImage(byte[] bytes) {
        // Accepts at most 2,000,000 bytes with header-decoded dimensions from 1 to 4096 per side;
        // undecodable data reports -1 and fails.
        if (bytes == null || bytes.length == 0 || bytes.length > 2_000_000) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth > 0 && options.outHeight > 0
                && options.outWidth <= ImageLimits.MAX_STOCK_SIDE && options.outHeight <= ImageLimits.MAX_STOCK_SIDE;
    }

    private static byte[] download(String stockUrl) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(stockUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            // Redirects are not followed, so only the given URL is fetched; a 3xx response then
            // fails the HTTP_OK check.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            // A declared length over 2,000,000 is rejected early; an unknown length reads as -1
            // and passes, leaving the cap to the read loop.
            long length = connection.getContentLengthLong();
            if (length > 2_000_000) return null;
            String contentType = connection.getContentType();
            // A missing content type is accepted; a present one must start with image/.
            if (contentType != null && !contentType.startsWith("image/")) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so the buffer never exceeds the cap even without
                    // a declared length.
                    if (body.size() + read > 2_000_000) return null;
                    body.write(buffer, 0, read);
                }
            }
            return body.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    private static String text(byte[] bytes) {
        if (bytes == null) return null;
        String value = new String(bytes, StandardCharsets.UTF_8).trim();
        // Output that is empty after trimming counts as absent, which callers treat the same as a
        // failed command.
        return value.isEmpty() ? null : value;
    }
}
