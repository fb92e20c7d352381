/*
 * Reports null for every index, so all rows share one content type.
 */
package io.github.fenvoza.zetacard.ui.screens

import io.github.fenvoza.zetacard.data.CardItem

/** CardsScreen 列表项类型（全部为名片编辑器，单一类型）。 */
internal class CardsItemContentType(
    private val items: List<CardItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
