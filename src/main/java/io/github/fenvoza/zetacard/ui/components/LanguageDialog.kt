/*
 * Shows a dialog that lists a system-default entry followed by every language in AppLanguages.all,
 * each as a row with a radio button. Tapping a row or its radio button passes that entry's tag to
 * onSelect, while the close button and outside dismissal call onDismiss. Choosing a language does
 * not call onDismiss itself, so the caller decides whether the dialog stays open.
 */
package io.github.fenvoza.zetacard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.fenvoza.zetacard.R
import io.github.fenvoza.zetacard.data.AppLanguage
import io.github.fenvoza.zetacard.data.AppLanguages

/**
 * In-app language picker (system option + each supported language).
 */
@Composable
fun LanguageDialog(
    selected: String,
    onSelect: (tag: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val items = buildList {
        // An empty tag stands for following the system language, and this entry is always placed
        // first.
        add(AppLanguage("", stringResource(R.string.language_system)))
        addAll(AppLanguages.all)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text(stringResource(R.string.language_title)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The system entry's empty tag is replaced by "system" so that it gets a non-empty
                // key; LazyColumn keys must be distinct across all items.
                items(items, key = { it.tag.ifEmpty { "system" } }) { item ->
                    val isSelected = if (item.tag.isEmpty()) {
                        // The system row is checked only when the selected tag is empty.
                        selected.isEmpty()
                    } else {
                        // Language rows are compared through AppLanguages.matches rather than by
                        // plain string equality.
                        AppLanguages.matches(selected, item.tag)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .bouncyClickable(pressedScale = 0.98f) { onSelect(item.tag) }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button repeats the row's action, so tapping either one reports
                        // the same tag.
                        RadioButton(selected = isSelected, onClick = { onSelect(item.tag) })
                        Text(
                            text = item.label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
    )
}
