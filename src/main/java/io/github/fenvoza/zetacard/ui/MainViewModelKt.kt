/*
 * Defines a private message saying a saved change applies only after reconnection.
 */
package io.github.fenvoza.zetacard.ui

private const val PENDING_SYNC = "Saved. It applies after the LSPosed module connects and Google Wallet is reopened"
