/*
 * Renders one row of the cards list. It looks up the card by position and wraps a CardEditor in an
 * Appear entrance animation. It sends the editor's callbacks either into the shared MutableState
 * holders (picking, renaming, restoring, preview) or, for caption commits, into CardsActions.
 * Editing is disabled while state.busy is true.
 */
package io.github.fenvoza.zetacard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.github.fenvoza.zetacard.data.CardItem
import io.github.fenvoza.zetacard.ui.UiState
import io.github.fenvoza.zetacard.ui.components.Appear
import io.github.fenvoza.zetacard.ui.components.CardEditor

/** CardsScreen 列表项内容提供者。 */
internal class CardsItemContent(
    private val items: List<CardItem>,
    private val state: UiState,
    private val actions: CardsActions,
    private val picking: MutableState<CardItem?>,
    private val renaming: MutableState<CardItem?>,
    private val restoring: MutableState<CardItem?>,
    private val preview: MutableState<Preview?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val card = items[index]
        // 入场延迟按序号递增，最多到第 5 项
        Appear(with(scope) { Modifier.animateItem() }, (index.coerceAtMost(5) * 80L), true) {
            // Only the caption commit goes through actions. The other callbacks just store the
            // card, or a new Preview, in a state holder.
            CardEditor(
                card = card,
                enabled = !state.busy,
                onChangeDesign = { picking.value = card },
                onRename = { renaming.value = card },
                onRestore = { restoring.value = card },
                onCaptionChange = { checked -> actions.onCaption(card.id, checked) },
                onPreview = { t, f, rev, cap -> preview.value = Preview(t, f, rev, cap) },
            )
        }
    }
}
