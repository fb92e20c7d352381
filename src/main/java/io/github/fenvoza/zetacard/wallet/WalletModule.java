/*
 * The module's entry, started by LSPosed in Google Wallet's process (META-INF/xposed/java_init.list
 * names it). When Wallet's package loads, it finds the Compose members that draw card art with
 * ComposeLayoutFinder, or restores them from the cache in Wallet's shared_prefs, and hooks the
 * renderer. Each card drawn is recorded in zetacard_cards.tsv under the id of its art URL, with a
 * new heartbeat, and a card whose design the app synced is drawn with that design instead. The
 * events of each step go to zetacard_events.log. RootBridge reads all of these files.
 */
package io.github.fenvoza.zetacard.wallet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import io.github.fenvoza.zetacard.core.CardIds;
import io.github.fenvoza.zetacard.core.CardRegistry;
import io.github.fenvoza.zetacard.core.LogSanitizer;
import io.github.fenvoza.zetacard.data.ArtSync;
import io.github.fenvoza.zetacard.root.RootBridge;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class WalletModule extends XposedModule {
    static final String CARDS = "zetacard_cards.tsv";
    static final String HEARTBEAT = "zetacard_heartbeat";
    static final String CACHE = "shared_prefs/zetacard_hook_cache.xml";
    private static final long FIND_BUDGET_MS = 10_000;
    private static final Pattern CACHED = Pattern.compile("<string name=\"layouts\">([^<]*)</string>");

    private final Map<String, CardRegistry.Entry> cards = new LinkedHashMap<>();
    /** The cards drawn in this Wallet process. */
    private final Set<String> drawn = new HashSet<>();
    /**
     * Designs decoded once per Wallet process: the app restarts Wallet after each design it
     * delivers, so a design never changes under a running hook.
     */
    private final Map<String, Bitmap> designs = new HashMap<>();
    private File files;
    private WalletEventLog events;

    public WalletModule(XposedInterface base, ModuleLoadedParam param) {
        super(base, param);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        if (!RootBridge.WALLET_PACKAGE.equals(param.getPackageName())) return;
        File data = new File(param.getApplicationInfo().dataDir);
        files = new File(data, "files");
        files.mkdirs();
        events = new WalletEventLog(files);
        // Cards listed before stay listed, with the time they were last seen.
        for (CardRegistry.Entry entry : CardRegistry.parse(read(new File(files, CARDS)))) cards.put(entry.id, entry);
        write(new File(files, HEARTBEAT), String.valueOf(System.currentTimeMillis()));
        try {
            List<ComposeLayoutFinder.Layout> layouts = layouts(param, new File(data, CACHE));
            Set<Method> hooked = new HashSet<>();
            for (ComposeLayoutFinder.Layout layout : layouts) {
                if (hooked.add(layout.renderer)) hook(layout.renderer, args -> draw(layouts, args));
            }
        } catch (Throwable error) {
            events.write("error", "Hook failed: " + LogSanitizer.describe(error));
        }
    }

    private List<ComposeLayoutFinder.Layout> layouts(PackageLoadedParam param, File cache) throws IOException {
        ComposeLayoutFinder finder = new ComposeLayoutFinder(Bitmap.class);
        Matcher cached = CACHED.matcher(String.valueOf(read(cache)));
        if (cached.find()) {
            try {
                return finder.restoreAll(param.getClassLoader(), cached.group(1));
            } catch (Exception stale) {
                events.write("cache", "Cached layout rejected: " + LogSanitizer.describe(stale));
            }
        }
        ComposeLayoutFinder.Result result = finder.find(classes(param), FIND_BUDGET_MS);
        events.write("find", result.summary());
        if (result.status != ComposeLayoutFinder.Status.FOUND) return Collections.emptyList();
        cache.getParentFile().mkdirs();
        write(cache, "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"layouts\">" + result.encode() + "</string>\n</map>\n");
        return result.layouts;
    }

    /** Every class in Wallet's package file that its class loader can load. */
    private static List<Class<?>> classes(PackageLoadedParam param) throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(param.getApplicationInfo().sourceDir)) {
            try {
                classes.add(Class.forName(name, false, param.getClassLoader()));
            } catch (Throwable ignored) {
                // A class that can't be loaded can't draw a card either.
            }
        }
        return classes;
    }

    /** The names in the package's dex files, or in its .class entries where it holds no dex. */
    @SuppressWarnings("deprecation")
    private static List<String> classNames(String apk) throws IOException {
        try {
            return Collections.list(new dalvik.system.DexFile(apk).entries());
        } catch (Throwable noDex) {
            List<String> names = new ArrayList<>();
            try (ZipFile zip = new ZipFile(apk)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.endsWith(".class")) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
            return names;
        }
    }

    /** Before a card is drawn: record it, and swap in the synced design when there is one. */
    private void draw(List<ComposeLayoutFinder.Layout> layouts, Object[] args) throws Exception {
        for (ComposeLayoutFinder.Layout layout : layouts) {
            String url = layout.source(args[0]);
            if (url == null) continue;
            String id = CardIds.fromSource(url);
            String label = null;
            for (int i = 1; i < args.length && label == null; i++) {
                if (args[i] instanceof String) label = (String) args[i];
            }
            CardRegistry.Entry known = cards.get(id);
            if (known == null) events.write("card", "New card " + CardIds.shortId(id));
            // A card is listed on its first draw in this process, and again when its label or art
            // changes; a scan restarts Wallet, so each card that the scan's Wallet draws is seen
            // after the scan started, and redrawing writes nothing.
            if (drawn.add(id) || !Objects.equals(label, known.label) || !url.equals(known.stockUrl)) {
                long now = System.currentTimeMillis();
                cards.put(id, new CardRegistry.Entry(id, label, url, now));
                write(new File(files, CARDS), CardRegistry.format(cards.values()));
                write(new File(files, HEARTBEAT), String.valueOf(now));
            }
            Bitmap art = designs.get(id);
            // Logged once, when the design is first read, so redrawing writes nothing.
            if (art == null && (art = art(id)) != null) {
                designs.put(id, art);
                events.write("art", "Design drawn for " + CardIds.shortId(id));
            }
            if (art != null) args[0] = layout.bitmapConstructor.newInstance(art);
            return;
        }
    }

    private Bitmap art(String id) {
        try (ParcelFileDescriptor file = openRemoteFile(ArtSync.INSTANCE.artName(id))) {
            return BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
        } catch (FileNotFoundException none) {
            return null;
        } catch (IOException error) {
            events.write("error", "Design unreadable: " + LogSanitizer.describe(error));
            return null;
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException missing) {
            return null;
        }
    }

    /** Through a temporary file, so that the app never reads half a file. */
    private static void write(File file, String text) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (IOException ignored) {
            tmp.delete();
        }
    }
}
