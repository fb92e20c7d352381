/*
 * Reloads the view model's cards for each positive counter emission; zero and negative values do
 * nothing.
 */
package io.github.fenvoza.zetacard.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ReloadOnChangeCollector(
    private val model: MainViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            model.reloadCards()
        }
    }
}
