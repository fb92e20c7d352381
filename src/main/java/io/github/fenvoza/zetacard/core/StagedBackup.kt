package io.github.fenvoza.zetacard.core

import java.io.File

/** A backup unpacked into a scratch folder: its manifest cards and its art files by card id. */
data class StagedBackup(val cards: List<BackupCard>, val art: Map<String, File>)
