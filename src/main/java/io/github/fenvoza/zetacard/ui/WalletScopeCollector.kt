/*
 * Copies each emitted wallet-permission flag into the view model's access state, together with a
 * derived in-scope flag.
 */
package io.github.fenvoza.zetacard.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WalletScopeCollector(
    private val model: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The repository is asked only when access is granted; a denied emission forces in-scope
        // to false.
        val inScope = if (value) model.repository.isWalletInScope else false
        model.mutableState.update {
            it.copy(access = it.access.copy(lsposed = value, scope = inScope))
        }
    }
}
