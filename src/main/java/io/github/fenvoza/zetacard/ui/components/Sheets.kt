/*
 * The about sheet, the design picker sheet and the version badge of the cards screen.
 */
package io.github.fenvoza.zetacard.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.data.Preset
import io.github.fenvoza.zetacard.data.Presets

/**
 * Base address for the about links; the releases, issues and license buttons append their paths to
 * it.
 */
private const val REPOSITORY = "https://github.com/fenvoza/ZetaCard"

/**
 * A small tinted pill that shows the version name exactly as given, with no prefix added.
 */
@Composable
fun VersionBadge(versionName: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(versionName, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Tapping outside and Close both call onDismiss. No link is opened here; each button passes a full
 * URL to onOpenUrl, and the caller turns it into a view intent, as the source code test expects.
 */
@Composable
fun AboutSheet(versionName: String, versionCode: Int, onOpenUrl: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.app_name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // about_version is formatted with the name first and then the code, so the string
                // resource must take its arguments in that order.
                Text(stringResource(R.string.about_version, versionName, versionCode))
                Text(stringResource(R.string.about_description))
                Text(stringResource(R.string.about_author))
                Text(stringResource(R.string.about_license))
                // The four link buttons differ only in the path they add to REPOSITORY.
                TextButton(onClick = { onOpenUrl(REPOSITORY) }) { Text(stringResource(R.string.action_source_code)) }
                TextButton(onClick = { onOpenUrl("$REPOSITORY/releases") }) { Text(stringResource(R.string.about_releases)) }
                TextButton(onClick = { onOpenUrl("$REPOSITORY/issues") }) { Text(stringResource(R.string.about_report)) }
                TextButton(onClick = { onOpenUrl("$REPOSITORY/blob/main/LICENSE") }) { Text(stringResource(R.string.about_license_link)) }
            }
        },
    )
}

/**
 * A dialog with a photo button followed by each preset. Picking either only reports the choice
 * through onChoosePhoto or onPreset; nothing here closes the dialog, so dismissing it is left to
 * the caller.
 */
@Composable
fun DesignPickerSheet(
    title: String,
    onDismiss: () -> Unit,
    onChoosePhoto: () -> Unit,
    onPreset: (Preset) -> Unit,
    loadThumbnail: suspend (Preset) -> Bitmap?,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.picker_title) + " · " + title) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The photo button is its own list item, ahead of the presets heading.
                item { Button(onClick = onChoosePhoto, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.picker_from_photos)) } }
                item { Text(stringResource(R.string.picker_presets), style = MaterialTheme.typography.titleSmall) }
                // Keyed by preset id, so a row's remembered thumbnail follows its preset if the
                // order of Presets.all changes.
                items(Presets.all, key = { it.id }) { preset ->
                    var thumbnail by remember(preset.id) { mutableStateOf<Bitmap?>(null) }
                    // Runs loadThumbnail in a coroutine tied to this row. It is cancelled when the
                    // row leaves composition and restarted with a fresh null thumbnail when the
                    // row returns.
                    LaunchedEffect(preset.id) { thumbnail = loadThumbnail(preset) }
                    // The whole row is the click target. clip comes before clickable so the ripple
                    // keeps the rounded corners, and padding comes after it so the touch area
                    // includes the padding.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onPreset(preset) }.padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A null thumbnail, whether still loading or failed, leaves the row with
                        // only its name.
                        thumbnail?.let {
                            // The width is fixed at 96dp and the height follows CARD_RATIO, so
                            // every thumbnail takes the card's shape whatever the bitmap's size;
                            // there is no content description because the preset name follows.
                            Image(it.asImageBitmap(), null, Modifier.width(96.dp).aspectRatio(CropGeometry.CARD_RATIO).clip(RoundedCornerShape(8.dp)))
                        }
                        Text(preset.name)
                    }
                }
            }
        },
    )
}
