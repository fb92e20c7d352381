/*
 * Coordinates the app's card artwork work: it reads and writes per-card state in ArtStore keyed by
 * card id, decodes and writes images through ImageProcessor, and reaches Google Wallet through
 * RootBridge and the LSPosed link in ZetaApplication. Every suspend function moves its blocking
 * work onto Dispatchers.IO, so callers may invoke them from the main thread. Each change to a
 * card's design (preset, saved artwork, restore, rename or caption change with a design present)
 * first updates the local files, then goes through applyToWallet, which pushes the card over
 * LSPosed and restarts Wallet only when that push was delivered. The diagnostics report gathers
 * app, device, framework, per-card and log state into one text block for viewing or export.
 */
package io.github.fenvoza.zetacard.data

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import io.github.fenvoza.zetacard.BuildConfig
import io.github.fenvoza.zetacard.ZetaApplication
import io.github.fenvoza.zetacard.core.CardIds
import io.github.fenvoza.zetacard.image.ImageProcessor
import io.github.fenvoza.zetacard.logging.DiagnosticsLog
import io.github.fenvoza.zetacard.root.LegacyMigration
import io.github.fenvoza.zetacard.root.RootBridge
import io.github.fenvoza.zetacard.root.RootShell
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Orchestrates local storage, image processing, root access and LSPosed IPC. */
class ArtRepository(private val app: Application) {

    val isWelcomed: Boolean get() = ArtStore.isWelcomed(app)

    fun markWelcomed() = ArtStore.setWelcomed(app)

    val isLsposedConnected: Boolean get() = ZetaApplication.isConnected()

    val isWalletInScope: Boolean? get() = ZetaApplication.isWalletInScope()

    /**
     * Lists the cards from ArtStore.ids; a card has a design only when its art file exists, and
     * File.lastModified gives 0 for a missing stock or art file.
     */
    suspend fun cards(): List<CardItem> = withContext(Dispatchers.IO) {
        ArtStore.ids(app).map { id ->
            val stock = ArtStore.stockFile(app, id)
            val design = ArtStore.artFile(app, id)
            CardItem(
                id = id,
                name = ArtStore.name(app, id),
                stock = stock,
                custom = design,
                hasCustom = design.isFile,
                stockRevision = stock.lastModified(),
                customRevision = design.lastModified(),
                syncedRevision = ArtStore.syncedRevision(app, id),
                captionEnabled = ArtStore.isCaptionEnabled(app, id),
                captionText = ArtStore.captionText(app, id),
                syncedCaption = ArtStore.syncedCaption(app, id)
            )
        }
    }

    suspend fun importFromWallet(retryPreviews: Boolean, presentSince: Long = 0L): Int =
        withContext(Dispatchers.IO) {
            // Missing stock previews are retried before the import so that recovered previews can
            // be picked up in the same pass.
            if (retryPreviews) RootBridge.retryMissingStock()
            RootBridge.importCards(app, presentSince)
        }

    suspend fun canScanWallet(): Boolean = withContext(Dispatchers.IO) { RootShell.isAvailable() }

    /**
     * True once any presence check has stored a positive timestamp.
     */
    val presenceChecked: Boolean get() = ArtStore.presenceCheckedAt(app) > 0L

    suspend fun migrateLegacy(): LegacyMigration.Outcome = withContext(Dispatchers.IO) {
        // Only a migration that copied files during this call re-syncs every stored card,
        // including hidden ones; a failed sync here does not change the outcome.
        LegacyMigration.run(app).also { outcome ->
            if (outcome.copiedNow > 0) ArtStore.allIds(app).forEach { ZetaApplication.syncArt(app, it) }
        }
    }

    /** Returns the scan-start timestamp when Wallet reported cards, or 0. */
    suspend fun scanWallet(): Long = withContext(Dispatchers.IO) {
        // The start time is taken before the scan so that it serves both as the base for the
        // logged duration and as the returned marker; the scan itself is given 7000 ms.
        val since = System.currentTimeMillis()
        val found = RootBridge.scanWallet(app, 7000L)
        DiagnosticsLog.info(
            app,
            (if (found) "Wallet scan saw cards" else "Wallet scan timed out") +
                " after ${System.currentTimeMillis() - since} ms"
        )
        if (found) since else 0L
    }

    // Auto-scan at most once every 6 hours.
    fun autoScanAllowed(): Boolean =
        System.currentTimeMillis() - ArtStore.lastAutoScan(app) > 6 * 60 * 60 * 1000L

    fun markAutoScan() = ArtStore.setLastAutoScan(app, System.currentTimeMillis())

    suspend fun checkRoot(): Boolean = withContext(Dispatchers.IO) { RootBridge.checkRoot() }

    /**
     * The new name is stored even when re-applying fails; the result is false only when the
     * LSPosed push was not delivered.
     */
    suspend fun rename(id: String, name: String): Boolean = withContext(Dispatchers.IO) {
        ArtStore.setName(app, id, name)
        // A visible caption shows the name, so the design is re-applied.
        if (ArtStore.isCaptionEnabled(app, id) && ArtStore.artFile(app, id).isFile) applyToWallet(id)
        else true
    }

    suspend fun setCaption(id: String, enabled: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // The caption flag is saved before the design check, so it takes effect locally
            // whether or not a design exists.
            ArtStore.setCaptionEnabled(app, id, enabled)
            // Only a custom design needs to be re-applied.
            if (!ArtStore.artFile(app, id).isFile) return@withContext true
            applyToWallet(id)
        }

    suspend fun presetThumbnail(preset: Preset, width: Int): Bitmap =
        withContext(Dispatchers.IO) {
            ImageProcessor.decodeAsset(app.assets, preset.asset, width)
        }

    suspend fun applyPreset(id: String, preset: Preset): Boolean = withContext(Dispatchers.IO) {
        // Decoded without a width, unlike the thumbnail, and written over any existing design for
        // the card.
        val image = ImageProcessor.decodeAsset(app.assets, preset.asset)
        ImageProcessor.writePng(ArtStore.artFile(app, id), image)
        DiagnosticsLog.info(app, "Preset ${preset.id} applied: ${CardIds.shortId(id)}")
        applyToWallet(id)
    }

    suspend fun exportBackup(uri: Uri): BackupResult = withContext(Dispatchers.IO) {
        DesignBackup.export(app, uri).also {
            DiagnosticsLog.info(app, "Backup exported: ${it.designs} design(s)")
        }
    }

    suspend fun importBackup(uri: Uri): BackupResult = withContext(Dispatchers.IO) {
        val result = DesignBackup.restore(app, uri)
        DiagnosticsLog.info(app, "Backup imported: ${result.cards} card(s), ${result.designs} design(s)")
        // Every card is synced, even after one has failed.
        val allSynced = ArtStore.allIds(app).fold(true) { ok, id -> ZetaApplication.syncArt(app, id) && ok }
        if (!allSynced) DiagnosticsLog.warning(app, "Backup restored locally; LSPosed sync pending")
        // One restart at the end covers all imported designs.
        if (allSynced && result.designs > 0) RootBridge.restartWallet(app)
        result.copy(synced = allSynced)
    }

    suspend fun decodePicked(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        ImageProcessor.decodeForEditing(app.contentResolver, uri)
    }

    suspend fun saveArtwork(id: String, image: Bitmap): Boolean = withContext(Dispatchers.IO) {
        ImageProcessor.writePng(ArtStore.artFile(app, id), image)
        DiagnosticsLog.info(app, "Artwork saved: ${CardIds.shortId(id)}")
        applyToWallet(id)
    }

    suspend fun restore(id: String): Boolean = withContext(Dispatchers.IO) {
        val file = ArtStore.artFile(app, id)
        // A card without a custom design is not an error; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw IOException("Could not remove the custom artwork")
        }
        DiagnosticsLog.info(app, "Original artwork restored: ${CardIds.shortId(id)}")
        // With the art file gone, the sync pushes the return to the stock artwork.
        applyToWallet(id)
    }

    /**
     * Returns false only when LSPosed did not take the artwork; a failed Wallet restart is not
     * logged and still yields true.
     */
    private fun applyToWallet(id: String): Boolean {
        val delivered = ZetaApplication.syncArt(app, id)
        if (!delivered) {
            DiagnosticsLog.warning(app, "LSPosed service unavailable; artwork will sync when it connects")
            return false
        }
        if (RootBridge.restartWallet(app)) {
            DiagnosticsLog.info(app, "Google Wallet restarted to apply artwork")
        }
        return true
    }

    suspend fun logs(): String = withContext(Dispatchers.IO) { diagnosticsReport() }

    suspend fun exportLogs(uri: Uri) = withContext(Dispatchers.IO) {
        // Mode "wt" truncates the target, so a shorter report leaves no tail of an older one; use
        // returns Unit, so the elvis only fires when the stream could not be opened.
        app.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
            it.write(diagnosticsReport())
        } ?: throw IOException("Could not open the selected file")
        DiagnosticsLog.info(app, "Logs exported")
    }

    fun startSession() = RootBridge.resetLogState()

    fun log(message: String) = DiagnosticsLog.info(app, message)

    fun warn(message: String) = DiagnosticsLog.warning(app, message)

    fun error(message: String, error: Throwable) =
        DiagnosticsLog.error(app, message, error)

    /**
     * Falls back to setup guidance when RootBridge has no module events to return.
     */
    private fun walletEvents(): String =
        RootBridge.walletEvents(app)
            ?: "No Wallet module events yet. Open Google Wallet once with root granted to ZetaCard. " +
            "If the module does not load, ensure 'Umount modules' or DenyList is turned off " +
            "for Google Wallet in your root manager."

    /**
     * Sections are written in a fixed order: app, device, framework, cards, hook cache, app
     * events, Wallet module events.
     */
    private fun diagnosticsReport(): String = buildString {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
        val cards = ArtStore.allIds(app)
        appendLine("ZetaCard diagnostics")
        appendLine("Generated: $now")
        appendLine()
        appendLine("[App]")
        appendLine("Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})")
        appendLine("Package: ${app.packageName}")
        // An empty app language setting is reported as "system".
        appendLine("App language: ${AppLanguages.current(app).ifEmpty { "system" }}; system locale: ${Locale.getDefault().toLanguageTag()}")
        appendLine()
        appendLine("[Device]")
        appendLine("Model: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), security patch ${Build.VERSION.SECURITY_PATCH}")
        appendLine("Firmware: ${Build.DISPLAY}")
        appendLine("Fingerprint: ${Build.FINGERPRINT}")
        appendLine("ABI: ${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}")
        appendLine()
        appendLine("[Framework]")
        appendLine("LSPosed: ${ZetaApplication.frameworkSummary()}")
        appendLine("Google Wallet in module scope: ${ZetaApplication.walletScopeSummary()}")
        appendLine("Root: ${RootBridge.rootVersion() ?: "not available"}")
        appendLine("Google Wallet: ${packageVersion("com.google.android.apps.walletnfcrel")}")
        appendLine(
            "Old ZetaCard (${LegacyMigration.LEGACY_PACKAGE}): " +
                "${if (LegacyMigration.isLegacyInstalled(app)) "installed" else "not installed"}, " +
                "migration done: ${ArtStore.isLegacyMigrated(app)}"
        )
        appendLine()
        appendLine("[Cards]")
        // Counts run over allIds, so hidden cards are included and reported separately.
        val hidden = cards.count { ArtStore.isHidden(app, it) }
        appendLine("Cards: ${cards.size} ($hidden no longer in Wallet), designs: ${cards.count { ArtStore.artFile(app, it).isFile }}")
        cards.forEach { id ->
            val path = ArtStore.artFile(app, id)
            // A design counts as applied only when the synced revision equals the art file's
            // modification time; a design that has changed since is waiting, and a missing design
            // with a non-negative synced revision means the return to the original has not been
            // delivered yet.
            val sync = when {
                path.isFile && ArtStore.syncedRevision(app, id) == path.lastModified() -> "applied"
                path.isFile -> "waiting for LSPosed"
                ArtStore.syncedRevision(app, id) >= 0L -> "restore waiting for LSPosed"
                else -> "original"
            }
            val preview = if (ArtStore.stockFile(app, id).isFile) "preview ok" else "no preview"
            val gone = if (ArtStore.isHidden(app, id)) "removed from Wallet, " else ""
            appendLine("- ${CardIds.shortId(id)}: $gone$sync, caption ${if (ArtStore.isCaptionEnabled(app, id)) "on" else "off"}, $preview")
        }
        appendLine()
        appendLine("[Wallet hook cache]")
        appendLine(hookCacheSummary())
        appendLine()
        appendLine("[App events]")
        appendLine(DiagnosticsLog.read(app))
        appendLine()
        appendLine("[Wallet module events]")
        appendLine(walletEvents())
    }

    /** Summarises the entries of the Wallet hook's cached preferences. */
    private fun hookCacheSummary(): String {
        // Returns early with a note when no cached preferences XML could be read.
        val xml = RootBridge.walletHookCache(app)
            ?: return "No hook cache yet (Wallet has not been scanned, or root is unavailable)."
        // Matches long and string entries of the preferences XML: group 3 holds a value attribute
        // and group 4 the text body, so <long name="t" value="5" /> becomes "t: 5".
        val entries = Regex("""<(long|string) name="([^"]+)"(?: value="([^"]*)")?\s*/?>([^<]*)""")
            .findAll(xml)
            .map { m ->
                val name = m.groupValues[2]
                // An optional group that did not take part in the match yields an empty string, so
                // string entries fall back to their body text.
                val value = m.groupValues[3].ifEmpty { m.groupValues[4] }
                // These two entries are summarised by size: a value of "a;b;c" gives "3
                // entry(ies)", and a blank value or "NONE" gives "none".
                if (name == "compose" || name == "legacy") {
                    "$name: ${if (value.isBlank() || value == "NONE") "none" else "${value.split(';').size} entry(ies)"}"
                } else {
                    "$name: $value"
                }
            }
            .toList()
        // An empty list joins to an empty string, which selects the fallback message.
        return entries.joinToString("\n").ifEmpty { "Hook cache present but empty." }
    }

    /**
     * Any failure to look up the package, not only a missing one, is reported with the same
     * fallback text.
     */
    private fun packageVersion(packageName: String): String = try {
        val info = app.packageManager.getPackageInfo(packageName, 0)
        "${info.versionName ?: "unknown"} (${info.longVersionCode})"
    } catch (e: Exception) {
        "not installed or unavailable"
    }
}
