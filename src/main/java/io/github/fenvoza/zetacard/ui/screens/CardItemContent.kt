/*
 * Adds one lazy-list row per card, wiring each editor's callbacks either to the actions object
 * with that card's id or to caller-owned mutable states that the surrounding screen reads.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import io.github.fenvoza.zetacard.data.CardItem
import io.github.fenvoza.zetacard.ui.UiState
import io.github.fenvoza.zetacard.ui.components.CardEditor

// One editor row per card; the dialogs are opened by setting the shared states.
internal fun LazyListScope.cardItems(
    cards: List<CardItem>,
    key: (CardItem) -> Any,
    state: UiState,
    actions: CardsActions,
    renaming: MutableState<CardItem?>,
    restoring: MutableState<CardItem?>,
    preview: MutableState<Preview?>,
) {
    // The key function must return a unique value per card so rows keep their state across
    // reorders; every editor is disabled while the state reports busy, and preview values come
    // from the editor.
    items(cards, key = key) { item ->
        CardEditor(
            item,
            !state.busy,
            { actions.onChoosePhoto(item.id) },
            { renaming.value = item },
            { restoring.value = item },
            { checked -> actions.onCaption(item.id, checked) },
            { title: String, file, revision, caption -> preview.value = Preview(title, file, revision, caption) },
        )
    }
}
