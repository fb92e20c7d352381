package io.github.fenvoza.zetacard.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipInputStream
import kotlin.text.Charsets

object BackupArchive {
    fun stage(
        input: InputStream,
        directory: File,
        isImage: (File) -> Boolean,
    ): StagedBackup {
        var manifest: List<BackupCard>? = null
        val artFiles = linkedMapOf<String, File>()
        var entryCount = 0
        var totalBytes = 0L
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount++
                if (entryCount > BackupManifest.MAX_ENTRIES) {
                    throw InvalidBackupException("Too many entries")
                }
                val artId = BackupManifest.artId(entry.name)
                val copied = when {
                    entry.name == BackupManifest.MANIFEST_ENTRY -> {
                        val output = ByteArrayOutputStream()
                        val copied = zip.copyLimited(output, BackupManifest.MAX_MANIFEST_BYTES)
                        manifest = try {
                            BackupManifest.parse(output.toString(Charsets.UTF_8.name()))
                        } catch (e: IllegalArgumentException) {
                            throw InvalidBackupException("Not a ZetaCard backup")
                        }
                        copied
                    }
                    artId == null -> zip.copyLimited(DiscardOutput, BackupManifest.MAX_ART_BYTES)
                    else -> {
                        val file = File(directory, "$artId.png")
                        val copied = file.outputStream().use { zip.copyLimited(it, BackupManifest.MAX_ART_BYTES) }
                        if (!isImage(file)) {
                            throw InvalidBackupException("Backup contains an invalid image")
                        }
                        artFiles[artId] = file
                        copied
                    }
                }
                totalBytes += copied
                if (totalBytes > BackupManifest.MAX_TOTAL_BYTES) {
                    throw InvalidBackupException("Backup is too large")
                }
                zip.closeEntry()
            }
        }
        return StagedBackup(manifest ?: throw InvalidBackupException("Not a ZetaCard backup"), artFiles)
    }

    private fun InputStream.copyLimited(output: OutputStream, maximum: Long): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) return total
            total += read
            if (total > maximum) throw InvalidBackupException("Backup entry is too large")
            output.write(buffer, 0, read)
        }
    }

    private object DiscardOutput : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
