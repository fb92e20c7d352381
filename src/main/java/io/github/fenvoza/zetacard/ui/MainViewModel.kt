/*
 * Holds refresh and thumbnail constants and maps a legacy migration outcome to the notice kept in
 * UI state.
 */
package io.github.fenvoza.zetacard.ui

import io.github.fenvoza.zetacard.root.LegacyMigration

private const val MIN_REFRESH_MILLIS = 700L
private const val PRESET_THUMBNAIL_WIDTH = 720

/**
 * A null or NOT_NEEDED state yields no notice; every other state, finished or not, carries the
 * expected and present values.
 */
private fun LegacyMigration.Outcome.toNotice(): LegacyNotice? = when (state) {
    null, LegacyMigration.State.NOT_NEEDED -> null
    LegacyMigration.State.COMPLETE -> LegacyNotice(completed = true, expected = expected, present = present)
    else -> LegacyNotice(completed = false, expected = expected, present = present)
}
