/*
 * Runs a suspending block as a busy operation: it logs and reloads cards on success, or logs the
 * error and notifies on failure.
 */
package io.github.fenvoza.zetacard.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.runBusy(
    block: suspend () -> Unit,
    action: String,
    failure: Int,
) {
    try {
        block()
        repository.log("$action done")
        reloadCards()
    } catch (error: Exception) {
        // Cancellation is rethrown so it is never reported as a failure.
        if (error is CancellationException) throw error
        repository.error("$action failed", error)
        notify(failure)
    } finally {
        // Runs on every exit path, including cancellation.
        mutableState.update { it.copy(busy = false) }
    }
}
