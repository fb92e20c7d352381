/*
 * Draws the card list screen from a single UiState and sends every user action out through a
 * CardsActions object, so the screen never changes card data itself. CardsScreen keeps only
 * screen-local choices: which card is being renamed, restored, given a design, or previewed. Each
 * choice is a nullable variable, and a non-null value opens its overlay after the Scaffold.
 * OverflowMenu keeps its own menu, language and about flags in the same way. The logs dialog is
 * the exception: it follows state.logs, so only the action handlers can open or close it.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.CardLabels
import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.data.CardItem
import io.github.fenvoza.zetacard.ui.LegacyNotice
import io.github.fenvoza.zetacard.ui.UiState
import io.github.fenvoza.zetacard.ui.components.AboutSheet
import io.github.fenvoza.zetacard.ui.components.Appear
import io.github.fenvoza.zetacard.ui.components.Artwork
import io.github.fenvoza.zetacard.ui.components.DesignPickerSheet
import io.github.fenvoza.zetacard.ui.components.LanguageDialog
import io.github.fenvoza.zetacard.ui.components.LogsDialog
import io.github.fenvoza.zetacard.ui.components.VersionBadge
import io.github.fenvoza.zetacard.ui.components.ZetaHero
import io.github.fenvoza.zetacard.ui.components.cardTitle
import io.github.fenvoza.zetacard.ui.components.rememberHaptics

/**
 * Builds the top bar, a pull-to-refresh list and the overlays. Backup and restore in the menu, and
 * the card rows, are disabled while state.busy is true. An overlay closes when its own state is
 * set back to null, or for logs when state.logs becomes null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun CardsScreen(
    state: UiState,
    versionName: String,
    versionCode: Int,
    languageTag: String,
    actions: CardsActions,
) {
    // Each of these four variables opens one overlay while it is non-null. Because they are
    // separate, two overlays can be open at once if two are set. CardsItemContent's callbacks set
    // them, and the dialogs below clear them.
    val renaming = remember { mutableStateOf<CardItem?>(null) }
    var renameCard by renaming
    val restoring = remember { mutableStateOf<CardItem?>(null) }
    var restoreCard by restoring
    val picking = remember { mutableStateOf<CardItem?>(null) }
    var pickerCard by picking
    // Holds a Preview value taken from the row tap, not the CardItem, so PreviewDialog gets a
    // ready title, file, revision and caption.
    val preview = remember { mutableStateOf<Preview?>(null) }
    var previewCard by preview
    // The same state object goes to the box and to its indicator, so the indicator follows the
    // pull distance.
    val pullToRefreshState = rememberPullToRefreshState()
    val haptics = rememberHaptics()

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
                            VersionBadge(versionName)
                        }
                    },
                    actions = {
                        IconButton(onClick = actions.onOpenWallet) {
                            Icon(Icons.Outlined.AccountBalanceWallet, stringResource(R.string.action_open_wallet))
                        }
                        OverflowMenu(
                            versionName = versionName,
                            versionCode = versionCode,
                            languageTag = languageTag,
                            busy = state.busy,
                            actions = actions,
                        )
                    },
                )
                // The 4dp box keeps its height when the bar is hidden. Switching busy on or off
                // only fades the bar and does not move the content below it.
                Box(Modifier.fillMaxWidth().height(4.dp)) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = state.busy,
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = {
                haptics.threshold()
                actions.onRefresh()
            },
            state = pullToRefreshState,
            modifier = Modifier.fillMaxSize().padding(padding),
            indicator = {
                PullToRefreshDefaults.LoadingIndicator(
                    state = pullToRefreshState,
                    isRefreshing = state.refreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            },
        ) {
            // Every item has a stable key so that animateItem can animate inserts, removals and
            // moves. Card ids must be unique, because LazyColumn rejects duplicate keys.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The header is always the first item, and its card count changes in place (see
                // Header).
                item(key = "header") {
                    Appear(Modifier.animateItem()) { Header(state) }
                }
                // The legacy notice appears only while state.legacy is non-null. Its retry button
                // reuses the same refresh action as pull-to-refresh.
                state.legacy?.let { legacy ->
                    item(key = "legacy") {
                        LegacyNoticeCard(
                            legacy,
                            actions.onRemoveLegacy,
                            actions.onRefresh,
                            Modifier.animateItem(),
                        )
                    }
                }
                // The empty card needs loaded to be true, so nothing appears before the first load
                // finishes. Once loaded with zero cards, the empty card shows the scanning view or
                // the idle view, depending on state.scanning.
                if (state.loaded && state.cards.isEmpty()) {
                    item(key = "empty") {
                        Appear(Modifier.animateItem()) {
                            EmptyState(state.scanning, actions.onRefresh)
                        }
                    }
                }
                // Each tap callback only records its target card in local state. The matching
                // dialog below then decides whether to call the real action.
                val row = CardsItemContent(state.cards, state, actions, picking, renaming, restoring, preview)
                itemsIndexed(state.cards, key = { _, c -> c.id }) { index, _ -> row(this, index) }
            }
        }
    }

    // The picker closes before it calls the action. The captured target keeps the card id usable
    // after pickerCard is set to null.
    pickerCard?.let { target ->
        DesignPickerSheet(
            title = cardTitle(target),
            onDismiss = { pickerCard = null },
            onChoosePhoto = {
                pickerCard = null
                actions.onChoosePhoto(target.id)
            },
            onPreset = { preset ->
                pickerCard = null
                actions.onPreset(target.id, preset)
            },
            loadThumbnail = actions.loadThumbnail,
        )
    }
    // Saving does not clear renameCard here. RenameDialog calls onDismiss after onSave, and that
    // clears it.
    renameCard?.let { target ->
        RenameDialog(
            card = target,
            onDismiss = { renameCard = null },
            onSave = { name -> actions.onRename(target.id, name) },
        )
    }
    // The confirm button clears restoreCard before it calls onRestore, so the dialog goes away
    // even if the restore takes time. Cancel and outside taps only clear the state.
    restoreCard?.let { target ->
        AlertDialog(
            onDismissRequest = { restoreCard = null },
            confirmButton = {
                TextButton(onClick = {
                    restoreCard = null
                    actions.onRestore(target.id)
                }) { Text(stringResource(R.string.action_restore)) }
            },
            dismissButton = {
                TextButton(onClick = { restoreCard = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.restore_title)) },
            text = { Text(stringResource(R.string.restore_message, cardTitle(target))) },
        )
    }
    // The preview has no actions, and dismissing it just drops the stored Preview.
    previewCard?.let { preview ->
        PreviewDialog(preview = preview, onDismiss = { previewCard = null })
    }
    // Unlike the other overlays, this dialog is shown as long as the state holds log text. Closing
    // it goes through actions.onCloseLogs, not through a local variable.
    state.logs?.let { text ->
        LogsDialog(text, actions.onExportLogs, actions.onCloseLogs)
    }
}

/**
 * The menu flags are local to this composable. The about sheet and language dialog open from here
 * without going through UiState.
 */
@Composable
private fun OverflowMenu(
    versionName: String,
    versionCode: Int,
    languageTag: String,
    busy: Boolean,
    actions: CardsActions,
) {
    // expanded controls the dropdown, and showAbout and showLanguage control the overlays opened
    // from it.
    var expanded by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showLanguage by remember { mutableStateOf(false) }

    Box {
        // The Box wraps the button and the menu so the dropdown is anchored to this icon.
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Outlined.MoreVert, stringResource(R.string.action_more))
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // Every item sets expanded to false before acting, so the menu closes before any
            // dialog or sheet opens. Backup and restore are off while busy, so a second transfer
            // cannot start during one that is running.
            MenuItem(R.string.menu_backup, Icons.Outlined.Backup, enabled = !busy) {
                expanded = false
                actions.onExportBackup()
            }
            MenuItem(R.string.menu_restore_backup, Icons.Outlined.Restore, enabled = !busy) {
                expanded = false
                actions.onImportBackup()
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // Language and About only set local flags, while Logs asks the handlers to fill
            // state.logs.
            MenuItem(R.string.menu_language, Icons.Outlined.Language) {
                expanded = false
                showLanguage = true
            }
            MenuItem(R.string.menu_logs, Icons.Outlined.BugReport) {
                expanded = false
                actions.onShowLogs()
            }
            MenuItem(R.string.menu_about, Icons.Outlined.Info) {
                expanded = false
                showAbout = true
            }
        }
    }

    if (showAbout) {
        // The trailing lambda is the sheet's dismiss callback, and it only clears showAbout.
        AboutSheet(versionName, versionCode, actions.onOpenUrl) { showAbout = false }
    }
    if (showLanguage) {
        // Picking a language closes the dialog first and then passes the chosen tag to
        // actions.onLanguage. The current tag is passed in so the dialog can mark it.
        LanguageDialog(
            selected = languageTag,
            onSelect = {
                showLanguage = false
                actions.onLanguage(it)
            },
            onDismiss = { showLanguage = false },
        )
    }
}

@Composable
private fun MenuItem(label: Int, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(label)) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null) },
        enabled = enabled,
    )
}

@Composable
private fun Header(state: UiState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(top = 8.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title is fixed. Only the count line below it changes.
        Text(
            stringResource(R.string.cards_title),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        // Resources are read once here because getQuantityString is not a composable call.
        val res = LocalResources.current
        // The animation is keyed on the card count. A new count slides up from half its height
        // below while the old one slides up and out. For example, going from 3 to 4 cards moves
        // the "3" text upward and brings in "4".
        AnimatedContent(
            targetState = state.cards.size,
            transitionSpec = {
                (fadeIn() + slideInVertically { it / 2 }) togetherWith
                    (fadeOut() + slideOutVertically { -it / 2 })
            },
            label = "count",
        ) { count ->
            Text(
                if (count > 0) {
                    // count is passed twice: first to choose the plural form, then as the format
                    // argument. With 1 card the singular form is used, and with 5 the plural form
                    // gets 5.
                    res.getQuantityString(R.plurals.cards_count, count, count)
                } else {
                    " "
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun LegacyNoticeCard(
    notice: LegacyNotice,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // notice.complete decides the whole card: secondary colors with a remove button, or error
    // colors with a retry button.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (notice.complete) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            },
            contentColor = if (notice.complete) {
                MaterialTheme.colorScheme.onSecondaryContainer
            } else {
                MaterialTheme.colorScheme.onErrorContainer
            },
        ),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (notice.complete) {
                Text(
                    stringResource(R.string.legacy_done_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.legacy_done_message),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = onRemove) { Text(stringResource(R.string.legacy_open_settings)) }
            } else {
                Text(
                    stringResource(R.string.legacy_pending_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // When expected is above zero, the text shows present out of expected, for example
                // 3 and 5. With expected at zero, which means no total is known, a general pending
                // message is shown instead.
                Text(
                    if (notice.expected > 0) stringResource(
                        R.string.legacy_pending_progress,
                        notice.present,
                        notice.expected,
                    ) else stringResource(R.string.legacy_pending_message),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
}

/**
 * onScan is the refresh action passed in by CardsScreen, so the button starts the same scan as
 * pulling down.
 */
@Composable
private fun EmptyState(scanning: Boolean, onScan: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Column(
            Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ZetaHero(cardWidth = 158.dp)
            // When scanning changes, the whole text block cross-fades. The hero image above stays
            // fixed.
            AnimatedContent(
                targetState = scanning,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "emptyState",
            ) { isScanning ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        stringResource(if (isScanning) R.string.scan_title else R.string.empty_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        stringResource(if (isScanning) R.string.scan_message else R.string.empty_message),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // While scanning, a progress bar replaces the hint and the scan button, so a
                    // second scan cannot be started from here.
                    if (isScanning) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        Text(
                            stringResource(R.string.empty_root_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(onClick = onScan, shape = RoundedCornerShape(18.dp)) {
                            Text(stringResource(R.string.action_scan_wallet))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RenameDialog(card: CardItem, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text is keyed on card.id, so opening the dialog for another card resets it to that
    // card's name. Recomposing for the same card keeps the user's edits.
    var text by remember(card.id) { mutableStateOf(card.name) }
    // Confirm saves only text that is not blank, after trimming: "  Bus  " saves "Bus", and "   "
    // saves nothing. The dialog closes in both cases.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (text.isNotBlank()) onSave(text.trim())
                onDismiss()
            }) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.rename_title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(CardLabels.MAX_USER_LENGTH) },
                label = { Text(stringResource(R.string.rename_label)) },
                singleLine = true,
            )
        },
    )
}

@Composable
private fun PreviewDialog(preview: Preview, onDismiss: () -> Unit) {
    // A plain Dialog is used instead of AlertDialog so the artwork can be laid out freely inside a
    // custom surface.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    preview.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The revision is passed along with the file, so artwork can change while the file
                // stays the same. The height comes from the width through a fixed ratio: a 300dp
                // width gives about 188.6dp.
                Artwork(
                    file = preview.file,
                    revision = preview.revision,
                    placeholder = stringResource(R.string.placeholder_unavailable),
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(CropGeometry.CARD_RATIO),
                    description = preview.title,
                    caption = preview.caption,
                    shape = RoundedCornerShape(20.dp),
                )
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.action_close))
                }
            }
        }
    }
}
