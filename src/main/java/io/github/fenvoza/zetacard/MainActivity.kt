/*
 * Hosts the Compose UI and routes each CardsActions callback either to MainViewModel or to a
 * platform launcher or intent. The document pickers and the photo picker return the chosen URI to
 * the view model, and a cancelled pick (a null URI) is ignored. The photo picker depends on
 * pickingId being set before launch. That id is saved in the instance state, so a result that
 * arrives after the activity is recreated still reaches the right card. When an external app
 * cannot be opened, the failure goes to the view model as a message instead of being thrown.
 */
package io.github.fenvoza.zetacard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import io.github.fenvoza.zetacard.data.AppLanguages
import io.github.fenvoza.zetacard.root.LegacyMigration
import io.github.fenvoza.zetacard.ui.MainViewModel
import io.github.fenvoza.zetacard.ui.MessageTone
import io.github.fenvoza.zetacard.ui.components.rememberHaptics
import io.github.fenvoza.zetacard.ui.screens.CardsActions
import io.github.fenvoza.zetacard.ui.screens.CardsScreen
import io.github.fenvoza.zetacard.ui.screens.CropEditor
import io.github.fenvoza.zetacard.ui.screens.WelcomeScreen
import io.github.fenvoza.zetacard.ui.theme.ZetaTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel
    /**
     * Id of the card waiting for a photo; it is set just before the picker launches and cleared
     * when its result arrives.
     */
    private var pickingId: String? = null
    /**
     * The launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val logExport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> if (uri != null) viewModel.exportLogs(uri) }
    private val backupExport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> if (uri != null) viewModel.exportBackup(uri) }
    private val backupImport = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) viewModel.importBackup(uri) }
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val id = pickingId
        // Clearing the id before use means each pick changes at most one card, and a result with
        // no pending id is dropped.
        pickingId = null
        if (uri != null && id != null) viewModel.onPhotoPicked(id, uri)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before any resources are read, so the whole activity uses
        // the language AppLanguages supplies.
        super.attachBaseContext(AppLanguages.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Restored here so the id is in place before a pending picker result is delivered.
        pickingId = savedInstanceState?.getString(STATE_PICKING_ID)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        // Runs only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) viewModel.onFirstLaunch()
        val actions = CardsActions(
            onRefresh = viewModel::refresh,
            onOpenWallet = ::openWallet,
            onShowLogs = viewModel::showLogs,
            onExportLogs = ::exportLogs,
            onCloseLogs = viewModel::closeLogs,
            onChoosePhoto = ::choosePhoto,
            onPreset = viewModel::applyPreset,
            onCaption = viewModel::setCaption,
            onRename = viewModel::rename,
            onRestore = viewModel::restore,
            onRemoveLegacy = ::openLegacySettings,
            onExportBackup = ::exportBackup,
            onImportBackup = { backupImport.launch(BACKUP_TYPES) },
            onLanguage = ::selectLanguage,
            onOpenUrl = { startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(it)), R.string.message_browser_unavailable) },
            loadThumbnail = viewModel::presetThumbnail
        )
        setContent { ZetaTheme { AppContent(viewModel, actions, AppLanguages.current(this)) } }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only while a pick is pending; if the key is absent, onCreate restores null.
        pickingId?.let { outState.putString(STATE_PICKING_ID, it) }
    }

    private fun choosePhoto(id: String) {
        pickingId = id
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun selectLanguage(tag: String) {
        viewModel.onLanguageChanged(tag)
        // The view model is told about the new tag before AppLanguages applies it to this
        // activity.
        AppLanguages.select(this, tag)
    }

    private fun exportBackup() {
        // Locale.US keeps the timestamp digits in ASCII whatever the UI language is.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        backupExport.launch("ZetaCard-backup-$stamp.zip")
    }

    private fun exportLogs() {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        logExport.launch("ZetaCard-logs-$stamp.txt")
    }

    private fun openWallet() {
        // This returns null when the package is missing or has no launcher activity; both cases
        // report the same message as a failed start.
        val launch = packageManager.getLaunchIntentForPackage("com.google.android.apps.walletnfcrel")
        if (launch == null) viewModel.reportOpenFailure(R.string.message_wallet_unavailable)
        else startSafely(launch, R.string.message_wallet_unavailable)
    }

    // Opens the system app-details page of the older app package
    private fun openLegacySettings() {
        startSafely(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", LegacyMigration.LEGACY_PACKAGE, null)),
            R.string.message_settings_unavailable
        )
    }

    private fun startSafely(intent: Intent, failure: Int) {
        // Only ActivityNotFoundException is caught and turned into a message; any other exception
        // still propagates.
        try { startActivity(intent) } catch (_: ActivityNotFoundException) { viewModel.reportOpenFailure(failure) }
    }

    private companion object {
        const val STATE_PICKING_ID = "picking_id"
        /**
         * Passed to OpenDocument as a MIME filter, so a file typed as any of these can be picked.
         */
        val BACKUP_TYPES = arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")
    }
}

/**
 * Composes the app's root UI from a MainViewModel's state. The collected state picks between the
 * welcome flow and the cards screen, and an optional crop draft overlays a crop editor on top of
 * either. A long-lived effect consumes the model's message stream, giving haptic feedback by tone
 * and showing each message as a short toast. User input goes back to the model through method
 * references or the supplied CardsActions.
 */
@Composable
private fun AppContent(
    model: MainViewModel,
    actions: CardsActions,
    languageTag: String,
) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Wrapping the resources keeps the latest value readable inside the long-running effect below,
    // so messages resolve against the current configuration without restarting collection.
    val currentResources = rememberUpdatedState(LocalResources.current)
    val haptics = rememberHaptics()

    // Keyed only on the model, so recomposition does not cancel the collector; it restarts only
    // when a different model is passed.
    LaunchedEffect(model) {
        // Only one toast is shown at a time; a new message replaces the previous one.
        var visibleToast: Toast? = null
        model.messages.collect { message ->
            when (message.tone) {
                MessageTone.SUCCESS -> haptics.confirm()
                MessageTone.ERROR -> haptics.reject()
                MessageTone.INFO -> Unit
            }
            visibleToast?.cancel()
            visibleToast = Toast.makeText(
                context,
                message.text.resolve(currentResources.value),
                Toast.LENGTH_SHORT,
            ).also { it.show() }
        }
    }

    // The crossfade runs when showWelcome flips: the incoming screen fades in over 420 ms while
    // the outgoing one fades out over 260 ms.
    AnimatedContent(
        targetState = state.showWelcome,
        transitionSpec = {
            fadeIn(tween(420)) togetherWith fadeOut(tween(260))
        },
        label = "root",
    ) { showWelcome ->
        if (showWelcome) {
            WelcomeScreen(
                access = state.access,
                onCheck = model::checkAccess,
                onDone = model::finishWelcome,
            )
        } else {
            CardsScreen(
                state = state,
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                languageTag = languageTag,
                actions = actions,
            )
        }
    }

    // Composed after AnimatedContent so the editor draws above whichever screen is showing, and it
    // leaves as soon as the state's crop becomes null.
    state.crop?.let { draft ->
        CropEditor(
            request = draft,
            onCancel = model::cancelCrop,
            onSave = model::applyCrop,
        )
    }
}
