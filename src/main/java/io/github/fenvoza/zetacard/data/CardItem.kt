/*
 * Describes one card's stock and custom image files plus revision counters, and derives the shown
 * caption, a sync state and a parsed display name.
 */
package io.github.fenvoza.zetacard.data

import java.io.File

data class CardItem(
    val id: String,
    val name: String,
    val stock: File,
    val custom: File,
    val hasCustom: Boolean,
    val stockRevision: Long,
    val customRevision: Long,
    val syncedRevision: Long = -1L,
    val captionEnabled: Boolean = false,
    val captionText: String? = null,
    val syncedCaption: String? = null,
) {
    /** The caption drawn over the design: the caption text while captions are on. */
    val caption: String?
        get() = if (captionEnabled) captionText else null

    val syncState: SyncState
        get() = when {
            // Applied needs a custom design whose revision equals the synced one, for example both
            // 3.
            hasCustom && syncedRevision == customRevision -> SyncState.APPLIED
            hasCustom -> SyncState.PENDING_APPLY
            // Without a custom design, any earlier sync (the default -1 means none) leaves a
            // restore pending.
            syncedRevision >= 0L -> SyncState.PENDING_RESTORE
            else -> SyncState.ORIGINAL
        }

    val displayName: CardName
        get() = CardName.parse(name)
}
