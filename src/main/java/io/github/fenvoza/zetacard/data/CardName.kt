package io.github.fenvoza.zetacard.data

/** Card display name split into a title and an optional masked number suffix. */
data class CardName(
    val title: String,
    val suffix: String?,
) {
    companion object {
        /**
         * The lazy title leaves 1 to 4 mask marks plus 4 digits for the suffix. "Visa •• 1234"
         * gives "Visa" and "•• 1234". Anything else stays whole.
         */
        private val MASKED_SUFFIX = Regex("""^(.+?)\s+([•●·*]{1,4}\s*\d{4})$""")

        fun parse(name: String): CardName {
            val match = MASKED_SUFFIX.matchEntire(name) ?: return CardName(name, null)
            return CardName(
                title = match.groupValues[1],
                suffix = match.groupValues[2],
            )
        }
    }
}
