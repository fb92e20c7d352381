/*
 * Turns an (index, card) key function into an index-only key by looking up the card in items.
 */
package io.github.fenvoza.zetacard.ui.screens

import io.github.fenvoza.zetacard.data.CardItem

/** CardsScreen 列表项 key。 */
internal class CardsItemKey(
    private val key: (Int, CardItem) -> Any,
    private val items: List<CardItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
