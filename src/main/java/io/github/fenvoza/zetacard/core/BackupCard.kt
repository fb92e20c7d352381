package io.github.fenvoza.zetacard.core

data class BackupCard(val id: String, val name: String, val caption: Boolean)
