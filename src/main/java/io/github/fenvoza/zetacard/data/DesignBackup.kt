/*
 * Writes and reads a zip backup of card art and card settings. Export writes a manifest entry
 * listing each card's id, name and caption flag, then adds one entry per existing art file.
 * Restore stages the archive into a fresh cache folder, passing isImage to the staging step as its
 * file check. It then moves the staged art into the art directory and registers the cards with
 * their names and caption flags. Both methods are synchronized on this object, so only one export
 * or restore runs at a time.
 */
package io.github.fenvoza.zetacard.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import io.github.fenvoza.zetacard.core.BackupArchive
import io.github.fenvoza.zetacard.core.BackupCard
import io.github.fenvoza.zetacard.core.BackupManifest
import io.github.fenvoza.zetacard.core.CardRegistry
import io.github.fenvoza.zetacard.core.ImageLimits
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DesignBackup {
    @Synchronized
    fun export(context: Context, destination: Uri): BackupResult {
        val ids = ArtStore.allIds(context)
        val cards = ids.map { id -> BackupCard(id, ArtStore.name(context, id), ArtStore.isCaptionEnabled(context, id)) }
        // Mode "wt" truncates an existing file, so a shorter backup leaves no stale bytes behind.
        val output = context.contentResolver.openOutputStream(destination, "wt")
            ?: throw IOException("Could not open the selected file")
        var exported = 0
        ZipOutputStream(output.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("zetacard-backup.tsv"))
            zip.write(BackupManifest.format(cards).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            ids.forEach { id ->
                val file = ArtStore.artFile(context, id)
                // A card with no art file stays in the manifest but gets no zip entry, so the
                // exported count can be lower than the card count.
                if (!file.isFile) return@forEach
                zip.putNextEntry(ZipEntry(BackupManifest.artEntry(id)))
                file.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
                exported++
            }
        }
        return BackupResult(cards.size, exported)
    }

    @Synchronized
    fun restore(context: Context, source: Uri): BackupResult {
        // nanoTime gives each import its own scratch folder, and mkdirs returns false if the
        // folder already exists.
        val scratch = File(context.cacheDir, "backup-import-${System.nanoTime()}")
        if (!scratch.mkdirs()) throw IOException("Could not prepare the import")
        try {
            val staged = context.contentResolver.openInputStream(source).use { input ->
                if (input === null) throw IOException("Could not open the selected file")
                BackupArchive.stage(input, scratch, ::isImage)
            }
            val current = staged.cards.associateBy { it.id }
            val imported = staged.cards.toMutableList()
            // Art without a manifest entry still gets a card with a default name.
            staged.art.keys
                .filter { it !in current }
                .forEach { id -> imported += BackupCard(id, "Payment card", caption = false) }
            ArtStore.artDirectory(context).mkdirs()
            staged.art.forEach { (id, file) ->
                val destination = ArtStore.artFile(context, id)
                // If the rename fails, the file is copied instead, overwriting any existing art.
                if (!file.renameTo(destination)) file.copyTo(destination, overwrite = true)
                destination.setLastModified(System.currentTimeMillis())
            }
            ArtStore.addCards(context, imported.map { CardRegistry.Entry(it.id, it.name, "") })
            imported.forEach { card ->
                ArtStore.setNameFromBackup(context, card.id, card.name)
                ArtStore.setCaptionEnabled(context, card.id, card.caption)
            }
            return BackupResult(imported.size, staged.art.size)
        } finally {
            scratch.deleteRecursively()
        }
    }

    /**
     * This decodes only the bounds, so the dimensions are read without allocating the bitmap.
     */
    private fun isImage(file: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        return ImageLimits.isDecodable(bounds.outWidth, bounds.outHeight)
    }
}

/** How many cards and designs a backup held, and whether all of them reached the module. */
data class BackupResult(val cards: Int, val designs: Int, val synced: Boolean = true)
