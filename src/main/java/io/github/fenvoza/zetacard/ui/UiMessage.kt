/*
 * User-visible text paired with a tone that defaults to INFO.
 */
package io.github.fenvoza.zetacard.ui

data class UiMessage(
    val text: UiText,
    val tone: MessageTone = MessageTone.INFO,
)
