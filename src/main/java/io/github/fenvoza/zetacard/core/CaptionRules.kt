package io.github.fenvoza.zetacard.core

object CaptionRules {
    const val MAX_LENGTH = 32

    fun text(name: String?): String? =
        CardLabels.stripControl(name).take(MAX_LENGTH).trim().ifEmpty { null }
}
