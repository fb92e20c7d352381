/*
 * Exposes a connected flag and a sync counter as read-only StateFlows, updated through JVM-static
 * setters.
 */
package io.github.fenvoza.zetacard.data

import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LsposedConnection {
    private val connectedState = MutableStateFlow(false)
    private val syncState = MutableStateFlow(0)

    val connected: StateFlow<Boolean> = connectedState.asStateFlow()
    val syncRevision: StateFlow<Int> = syncState.asStateFlow()

    @JvmStatic
    fun setConnected(value: Boolean) {
        connectedState.value = value
    }

    @JvmStatic
    fun markSynced() {
        // Incrementing gives collectors a new value on every sync, because a StateFlow does not
        // emit a value equal to the current one.
        syncState.value += 1
    }
}
