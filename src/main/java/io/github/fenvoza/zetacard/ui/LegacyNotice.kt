/*
 * A plain value holding a completion flag with expected and present counts.
 */
package io.github.fenvoza.zetacard.ui

data class LegacyNotice(val complete: Boolean, val expected: Int, val present: Int)
