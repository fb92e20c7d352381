/*
 * Enumerates four sync states: original, applied, and pending apply or restore.
 */
package io.github.fenvoza.zetacard.data

enum class SyncState {
    ORIGINAL,
    APPLIED,
    PENDING_APPLY,
    PENDING_RESTORE,
}
