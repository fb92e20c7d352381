/*
 * Tones a UI message can carry, from neutral info to error.
 */
package io.github.fenvoza.zetacard.ui

enum class MessageTone { INFO, SUCCESS, ERROR }
