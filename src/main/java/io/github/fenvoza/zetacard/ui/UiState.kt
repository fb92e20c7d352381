/*
 * Immutable screen state that is only replaced through copies, as when runBusy clears busy or the
 * wallet collector rewrites access.
 */
package io.github.fenvoza.zetacard.ui

import io.github.fenvoza.zetacard.data.CardItem

data class UiState(
    val showWelcome: Boolean = false,
    val cards: List<CardItem> = emptyList(),
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val busy: Boolean = false,
    val crop: CropRequest? = null,
    val logs: String? = null,
    val access: AccessState = AccessState(),
    val legacy: LegacyNotice? = null,
    val scanning: Boolean = false,
)
