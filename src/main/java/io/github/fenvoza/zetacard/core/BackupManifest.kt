package io.github.fenvoza.zetacard.core

object BackupManifest {
    const val MANIFEST_ENTRY = "zetacard-backup.tsv"
    const val FORMAT_LINE = "zetacard-backup\t1"
    const val MAX_ENTRIES = 512
    const val MAX_MANIFEST_BYTES = 256L * 1024L
    const val MAX_ART_BYTES = 12L * 1024L * 1024L
    const val MAX_TOTAL_BYTES = 256L * 1024L * 1024L

    const val ART_DIRECTORY = "art/"

    fun artEntry(id: String): String = "$ART_DIRECTORY$id.png"

    fun artId(entryName: String): String? {
        if (!entryName.startsWith(ART_DIRECTORY) || !entryName.endsWith(".png")) return null
        val id = entryName.substring(
            ART_DIRECTORY.length,
            entryName.length - ".png".length,
        )
        return id.takeIf(CardIds::isValid)
    }

    fun format(cards: List<BackupCard>): String = buildString {
        appendLine(FORMAT_LINE)
        cards.forEach { card ->
            if (CardIds.isValid(card.id)) {
                appendLine("${card.id}\t${CardLabels.forUserInput(card.name)}\t${if (card.caption) '1' else '0'}")
            }
        }
    }

    fun parse(text: String): List<BackupCard> {
        val lines = text.lineSequence().toList()
        require(lines.firstOrNull()?.trim() == FORMAT_LINE) { "Not a ZetaCard backup" }
        val cards = linkedMapOf<String, BackupCard>()
        lines.drop(1).forEach { line ->
            val fields = line.split('\t')
            val id = fields[0].trim()
            if (!CardIds.isValid(id) || cards.containsKey(id)) return@forEach
            cards[id] = BackupCard(
                id = id,
                name = CardLabels.forUserInput(fields.getOrNull(1).orEmpty())
                    .ifEmpty { "Payment card" },
                caption = fields.getOrNull(2)?.trim() == "1",
            )
        }
        return cards.values.toList()
    }
}
