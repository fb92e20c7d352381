/*
 * Holds the main screen's UiState and a queue of one-shot UiMessages, and routes each user action
 * to ArtRepository. Public methods update the state flow, launch work in viewModelScope, reload
 * the card list from the repository and post a toned message with the result. Wallet imports run
 * as one tracked job: a manual refresh that arrives during an import is queued and replayed once
 * that job completes. Most edits go through runBusy, which raises the busy flag and turns any
 * exception into a logged error and a failure message.
 */
package io.github.fenvoza.zetacard.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.ImageAdjustments
import io.github.fenvoza.zetacard.core.InvalidBackupException
import io.github.fenvoza.zetacard.core.LogSanitizer
import io.github.fenvoza.zetacard.core.Pan
import io.github.fenvoza.zetacard.core.PixelSize
import io.github.fenvoza.zetacard.data.ArtRepository
import io.github.fenvoza.zetacard.data.LsposedConnection
import io.github.fenvoza.zetacard.data.Preset
import io.github.fenvoza.zetacard.image.ImageTooLargeException
import io.github.fenvoza.zetacard.root.LegacyMigration
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MIN_REFRESH_MILLIS = 700L
private const val PRESET_THUMBNAIL_WIDTH = 720

/**
 * A null or NOT_NEEDED state yields no notice; every other state, finished or not, carries the
 * expected and present values.
 */
private fun LegacyMigration.Outcome.toNotice(): LegacyNotice? = when (state) {
    null, LegacyMigration.State.NOT_NEEDED -> null
    LegacyMigration.State.COMPLETE -> LegacyNotice(complete = true, expected = expected, present = present)
    else -> LegacyNotice(complete = false, expected = expected, present = present)
}

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = ArtRepository(application)
    /**
     * The welcome screen is shown only if the repository has not recorded a finished setup at
     * construction time.
     */
    internal val mutableState = MutableStateFlow(UiState(showWelcome = !repository.isWelcomed))
    /**
     * Senders use trySend, so a full buffer drops the message instead of suspending; receiveAsFlow
     * hands each message to a single collector.
     */
    private val messageChannel = Channel<UiMessage>(Channel.BUFFERED)

    val state: StateFlow<UiState> = mutableState.asStateFlow()
    val messages: Flow<UiMessage> = messageChannel.receiveAsFlow()

    /** Decoded preset thumbnails, keyed by preset id. */
    private val thumbnails = HashMap<String, Bitmap>()

    /**
     * The most recent import job, checked so that only one import runs at a time.
     */
    private var importJob: Job? = null
    private var refreshQueued = false
    /**
     * Once set, later automatic imports skip the wallet scan for the rest of this ViewModel's
     * life.
     */
    private var autoScanned = false

    init {
        // Import again once the LSPosed service connects.
        viewModelScope.launch {
            // Every true emission starts an automatic import, which does nothing if an import is
            // already active.
            LsposedConnection.connected.collect { connected ->
                WalletScopeCollector(this@MainViewModel).emit(connected)
                if (connected) {
                    importFromWallet(userInitiated = false)
                }
            }
        }
        // Reload the card list whenever the hook reports a new sync revision.
        viewModelScope.launch {
            LsposedConnection.syncRevision.collect(ReloadOnChangeCollector(this@MainViewModel))
        }
    }

    /**
     * Starts the log session and records whether LSPosed is connected.
     */
    fun onFirstLaunch() {
        // The session is started before the first log line so that the line belongs to it.
        repository.startSession()
        repository.log(
            "App opened, LSPosed " +
                if (repository.isLsposedConnected) "connected" else "not connected yet",
        )
    }

    fun onResume() {
        // While the welcome screen is up, resuming rechecks access instead of importing cards.
        if (state.value.showWelcome) {
            checkAccess()
        } else {
            importFromWallet(userInitiated = false)
        }
    }

    fun refresh() = importFromWallet(userInitiated = true)

    internal fun importFromWallet(userInitiated: Boolean) {
        // The refreshing flag is raised before the active-job check, so a queued refresh still
        // shows its indicator.
        if (userInitiated) mutableState.update { it.copy(refreshing = true) }
        if (importJob?.isActive == true) {
            // An automatic request during a running import is simply dropped, while a manual one
            // is queued.
            if (userInitiated) refreshQueued = true
            return
        }
        val job = viewModelScope.launch {
            val started = System.currentTimeMillis()
            try {
                // Migration runs first, so the cards reloaded right after it already include the
                // migrated designs.
                val migration = repository.migrateLegacy()
                if (migration.copiedNow > 0) {
                    notifyPlural(R.plurals.message_designs_migrated, migration.copiedNow)
                }
                reloadCards()
                mutableState.update { it.copy(legacy = migration.toNotice()) }

                // The wallet is scanned only on a manual refresh, or automatically when the
                // library is empty or its presence has not been checked yet.
                var imported = repository.importFromWallet(userInitiated)
                // The cards are reloaded after each stage so the list fills in step by step.
                reloadCards()

                val unverified = state.value.cards.isEmpty() || !repository.presenceChecked
                // Example: an automatic call with an empty library, no earlier scan and the
                // allowance available scans and uses up the allowance; a manual call scans
                // whenever canScanWallet allows, without touching the allowance.
                val shouldScan = !userInitiated && !autoScanned && unverified && repository.autoScanAllowed()
                // The scan@ label lets return@scan skip only the scan, so the logging and messages
                // below still run.
                if (shouldScan || userInitiated) run scan@{
                    if (!repository.canScanWallet()) return@scan
                    // A manual scan also sets this flag, which stops later automatic imports from
                    // scanning again.
                    autoScanned = true
                    // Only the automatic scan is recorded against the auto-scan allowance.
                    if (shouldScan) repository.markAutoScan()
                    mutableState.update { it.copy(scanning = true) }
                    try {
                        val candidates = repository.scanWallet()
                        imported += repository.importFromWallet(true, candidates)
                        reloadCards()
                    } finally {
                        // The scanned flag is cleared even when the scan throws.
                        mutableState.update { it.copy(scanning = false) }
                    }
                }
                if (userInitiated) {
                    repository.log("Manual refresh: $imported new card(s), ${state.value.cards.size} total")
                }
                // Scan results are counted in imported together with the first import, so one
                // message reports both.
                if (imported > 0) {
                    notifyPlural(R.plurals.message_cards_found, imported)
                } else if (userInitiated) {
                    messageChannel.trySend(UiMessage(UiText.Res(R.string.message_no_new_cards)))
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the job stops properly instead of being logged as a
                // failed import.
                if (error is CancellationException) throw error
                repository.error("Card import failed", error)
            } finally {
                // A manual refresh keeps its indicator visible for at least 700 ms.
                val elapsed = System.currentTimeMillis() - started
                if (userInitiated && elapsed < MIN_REFRESH_MILLIS) {
                    // Example: a refresh that took 250 ms waits another 450 ms before its
                    // indicator is cleared.
                    delay(MIN_REFRESH_MILLIS - elapsed)
                }
                // When a refresh is queued, the indicator stays on because the next run will clear
                // it.
                if (!refreshQueued) mutableState.update { it.copy(refreshing = false) }
            }
        }
        importJob = job
        // The queued refresh starts after this job has completed, whether it succeeded, failed or
        // was cancelled, so the new call does not see an active job.
        job.invokeOnCompletion {
            if (refreshQueued) {
                refreshQueued = false
                viewModelScope.launch { importFromWallet(userInitiated = true) }
            }
        }
    }

    internal suspend fun reloadCards() {
        val loaded = repository.cards()
        // Setting loaded lets the UI tell an empty library apart from one that has not been read
        // yet.
        mutableState.update { it.copy(cards = loaded, loaded = true) }
    }

    fun checkAccess() {
        // Returns early while a check is running, so only one check runs at a time.
        if (state.value.access.checking) return
        mutableState.update { it.copy(access = it.access.copy(checking = true)) }
        viewModelScope.launch {
            val root = repository.checkRoot()
            val lsposed = repository.isLsposedConnected
            // Wallet scope is only queried when LSPosed is connected; otherwise it counts as false
            // rather than unknown.
            val scope = if (lsposed) repository.isWalletInScope else false
            val scopeText = when (scope) {
                true -> "yes"
                false -> "no"
                null -> "unknown"
            }
            repository.log(
                "Setup check: root ${if (root) "granted" else "missing"}, " +
                    "LSPosed ${if (lsposed) "active" else "missing"}, " +
                    "Wallet scope $scopeText",
            )
            mutableState.update {
                it.copy(access = AccessState(root, lsposed, scope, checking = false))
            }
        }
    }

    fun finishWelcome() {
        // Setup can only be finished once the access state reports ready.
        if (!state.value.access.ready) return
        repository.markWelcomed()
        repository.log("Setup completed")
        mutableState.update { it.copy(showWelcome = false) }
        importFromWallet(userInitiated = false)
    }

    fun rename(id: String, name: String) = runBusy(
        "Rename",
        R.string.message_save_failed,
    ) {
        // When the repository returns false, the user is told the change is waiting for sync
        // instead of being told it failed.
        if (!repository.rename(id, name)) notify(R.string.message_pending_sync)
    }

    fun setCaption(id: String, enabled: Boolean) = runBusy(
        "Caption ${if (enabled) "on" else "off"}",
        R.string.message_save_failed,
    ) {
        if (!repository.setCaption(id, enabled)) notify(R.string.message_pending_sync)
    }

    fun applyPreset(id: String, preset: Preset) = runBusy(
        "Preset ${preset.id}",
        R.string.message_save_failed,
    ) {
        val applied = repository.applyPreset(id, preset)
        notify(if (applied) R.string.message_artwork_applied else R.string.message_pending_sync)
    }

    /**
     * Returns the preset's thumbnail, loading and caching it on first use; null if loading fails.
     */
    suspend fun presetThumbnail(preset: Preset): Bitmap? = thumbnails.getOrPut(preset.id) {
        // The return null leaves presetThumbnail before getOrPut stores anything, so a failed load
        // is not cached and is tried again on the next call.
        runCatching {
            repository.presetThumbnail(preset, PRESET_THUMBNAIL_WIDTH)
        }.getOrNull() ?: return null
    }

    fun exportBackup(uri: Uri) {
        // Backup export and import are ignored while any busy action is running.
        if (state.value.busy) return
        runBusy(
            "Backup export",
            R.string.message_backup_export_failed,
        ) {
            val saved = repository.exportBackup(uri)
            notifyPlural(R.plurals.message_backup_exported, saved.designs)
        }
    }

    fun importBackup(uri: Uri) {
        if (state.value.busy) return
        runBusy(
            "Backup import",
            R.string.message_backup_import_failed,
        ) {
            try {
                val imported = repository.importBackup(uri)
                // A pending-sync message is shown only when designs were read but not applied;
                // otherwise the design count is reported, even when it is zero.
                if (!imported.synced && imported.designs != 0) {
                    notify(R.string.message_pending_sync)
                } else {
                    notifyPlural(R.plurals.message_backup_imported, imported.designs)
                }
            } catch (error: InvalidBackupException) {
                repository.warn("Backup rejected: ${LogSanitizer.describe(error)}")
                notify(R.string.message_backup_invalid)
            }
        }
    }

    fun onPhotoPicked(id: String, uri: Uri) {
        // Busy is raised before decoding starts and cleared in finally whatever the outcome.
        mutableState.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val bitmap = repository.decodePicked(uri)
                repository.log("Photo opened for editing: ${bitmap.width}x${bitmap.height}")
                mutableState.update { it.copy(crop = CropRequest(id, bitmap)) }
            } catch (_: ImageTooLargeException) {
                repository.warn("Photo rejected: too large")
                notify(R.string.message_image_too_large)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                repository.error("Image open failed", error)
                notify(R.string.message_image_open_failed)
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    fun cancelCrop() = mutableState.update { it.copy(crop = null) }

    fun applyCrop(
        fit: PhotoFit,
        zoom: Float,
        pan: Pan,
        viewport: PixelSize,
        adjustments: ImageAdjustments,
    ) {
        val crop = state.value.crop ?: return
        // The crop request is cleared first so the editor closes, while the captured crop keeps
        // its id and bitmap for rendering.
        mutableState.update { it.copy(crop = null) }
        val fitName = fit.name.lowercase(Locale.ROOT)
        // Locale.US keeps a dot as the decimal mark in the log, e.g. zoom 1.5 becomes "1.50".
        val zoomText = String.format(Locale.US, "%.2f", zoom)
        runBusy(
            "Photo $fitName zoom=$zoomText adjust=${adjustments.brightness}/${adjustments.shade}",
            R.string.message_save_failed,
        ) {
            // Rendering runs on the Default dispatcher so the pixel work stays off the main
            // thread.
            val rendered = withContext(Dispatchers.Default) {
                renderCropResult(fit, crop, viewport, zoom, pan, adjustments)
            }
            val saved = repository.saveArtwork(crop.id, rendered)
            notify(if (saved) R.string.message_artwork_applied else R.string.message_pending_sync)
        }
    }

    fun restore(id: String) = runBusy(
        "Restore original",
        R.string.message_restore_failed,
    ) {
        val restored = repository.restore(id)
        notify(if (restored) R.string.message_restored else R.string.message_pending_sync)
    }

    // Runs a user action with the busy flag raised; a failure is logged under the action
    // name and reported with the given message.
    private fun runBusy(
        action: String,
        failure: Int,
        block: suspend () -> Unit,
    ) {
        // The flag is raised before the coroutine starts, so the UI shows busy immediately.
        mutableState.update { it.copy(busy = true) }
        // The RunBusy.kt extension logs the outcome, reloads the cards and clears the flag.
        viewModelScope.launch { runBusy(block, action, failure) }
    }

    fun showLogs() {
        viewModelScope.launch {
            val logs = repository.logs()
            // A non-null logs list opens the log view, and closeLogs clears it to null.
            mutableState.update { it.copy(logs = logs) }
        }
    }

    fun closeLogs() = mutableState.update { it.copy(logs = null) }

    fun exportLogs(uri: Uri) = runBusy(
        "Log export",
        R.string.message_logs_export_failed,
    ) {
        repository.exportLogs(uri)
        notify(R.string.message_logs_exported)
    }

    /** Logs the chosen language; an empty tag stands for the system language. */
    fun onLanguageChanged(tag: String) {
        // Example: an empty tag is logged as "Language changed to system".
        repository.log("Language changed to ${tag.ifEmpty { "system" }}")
    }

    /**
     * Messages reported from the UI get their tone from the same mapping as internal ones.
     */
    fun reportOpenFailure(message: Int) = notify(message)

    internal fun notify(message: Int) {
        // The tone depends on the message id: the three success ids map to SUCCESS, pending sync
        // to INFO and every other id, such as message_save_failed, to ERROR.
        val tone = when (message) {
            R.string.message_artwork_applied,
            R.string.message_restored,
            R.string.message_logs_exported,
            -> MessageTone.SUCCESS

            R.string.message_pending_sync -> MessageTone.INFO
            else -> MessageTone.ERROR
        }
        messageChannel.trySend(UiMessage(UiText.Res(message), tone))
    }

    private fun notifyPlural(message: Int, count: Int) {
        // Plural messages are only used for counts of completed work, so they always use the
        // success tone.
        messageChannel.trySend(UiMessage(UiText.Plural(message, count), MessageTone.SUCCESS))
    }
}
