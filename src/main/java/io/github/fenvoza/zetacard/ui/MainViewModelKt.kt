package io.github.fenvoza.zetacard.ui

import io.github.fenvoza.zetacard.root.LegacyMigration

private const val PENDING_SYNC = "Saved. It applies after the LSPosed module connects and Google Wallet is reopened"

/**
 * Null and NOT_NEEDED give no notice, and every other state reports incomplete.
 */
internal fun LegacyMigration.Outcome.toNotice(): LegacyNotice? = when (state) {
    LegacyMigration.State.COMPLETE -> LegacyNotice(true, expected, present)
    null -> null
    LegacyMigration.State.NOT_NEEDED -> null
    else -> LegacyNotice(false, expected, present)
}
