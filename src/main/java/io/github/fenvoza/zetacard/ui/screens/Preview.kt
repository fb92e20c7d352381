package io.github.fenvoza.zetacard.ui.screens

import java.io.File

/** 预览目标：标题、文件、修订号与可空的配图说明 [caption]。 */
internal data class Preview(
    val title: String,
    val file: File,
    val revision: Long,
    val caption: String?,
)
