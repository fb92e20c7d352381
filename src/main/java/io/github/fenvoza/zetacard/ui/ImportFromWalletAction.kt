/*
 * Starts a wallet import with the square flag always set.
 */
package io.github.fenvoza.zetacard.ui

internal fun MainViewModel.importFromWalletAction() = importFromWallet(square = true)
