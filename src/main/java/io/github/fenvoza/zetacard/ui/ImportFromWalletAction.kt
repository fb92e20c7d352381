/*
 * Starts a wallet import as a manual refresh.
 */
package io.github.fenvoza.zetacard.ui

internal fun MainViewModel.importFromWalletAction() = importFromWallet(userInitiated = true)
