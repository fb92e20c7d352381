/*
 * Groups the callbacks for user actions on the cards screen into one value, so screen code can
 * pass them around as a single parameter instead of many separate lambdas.
 */
package io.github.fenvoza.zetacard.ui.screens

import android.graphics.Bitmap
import io.github.fenvoza.zetacard.data.Preset

/**
 * Data-class equality compares each lambda by reference, so two instances built from freshly
 * created lambdas are never equal. loadThumbnail is suspend, so it must be called from a
 * coroutine, and it may return null.
 */
internal data class CardsActions(
    val onRefresh: () -> Unit,
    val onOpenWallet: () -> Unit,
    val onShowLogs: () -> Unit,
    val onExportLogs: () -> Unit,
    val onCloseLogs: () -> Unit,
    val onChoosePhoto: (String) -> Unit,
    val onPreset: (String, Preset) -> Unit,
    val onCaption: (String, Boolean) -> Unit,
    val onRename: (String, String) -> Unit,
    val onRestore: (String) -> Unit,
    val onRemoveLegacy: () -> Unit,
    val onExportBackup: () -> Unit,
    val onImportBackup: () -> Unit,
    val onLanguage: (String) -> Unit,
    val onOpenUrl: (String) -> Unit,
    val loadThumbnail: suspend (Preset) -> Bitmap?,
)
