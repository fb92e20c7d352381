/*
 * Pushes the stored card art to the Wallet module through the LSPosed data service: each card's
 * design, with its caption drawn in, goes into a remote file art_{id}.png, and the remote
 * preferences list the cards that have one. A card without a design has its remote file removed,
 * so the module shows the stock art again.
 */
package io.github.fenvoza.zetacard.data

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.github.fenvoza.zetacard.core.CardIds
import io.github.fenvoza.zetacard.image.CaptionRenderer
import io.github.fenvoza.zetacard.logging.DiagnosticsLog
import io.github.libxposed.service.XposedService
import java.io.FileOutputStream

object ArtSync {
    const val GROUP = "zetacard"
    const val KEY_CARDS = "cards"

    fun artName(id: String) = "art_$id.png"

    @JvmStatic
    fun syncAll(service: XposedService, app: Application) {
        ArtStore.allIds(app).forEach { sync(service, app, it) }
    }

    /** A card id syncs that card; any other trigger syncs every card. False when nothing was delivered. */
    @JvmStatic
    fun sync(service: XposedService?, app: Application, trigger: String): Boolean {
        if (service == null) return false
        if (!CardIds.isValid(trigger)) {
            return ArtStore.allIds(app).fold(true) { ok, id -> sync(service, app, id) && ok }
        }
        return try {
            push(service, app, trigger)
            true
        } catch (error: Exception) {
            DiagnosticsLog.error(app, "Artwork sync failed", error)
            false
        }
    }

    private fun push(service: XposedService, app: Application, id: String) {
        val art = ArtStore.artFile(app, id)
        val prefs = service.getRemotePreferences(GROUP)
        val cards = HashSet(prefs.getStringSet(KEY_CARDS, emptySet()).orEmpty())
        val caption = if (ArtStore.isCaptionEnabled(app, id)) ArtStore.captionText(app, id) else null
        if (art.isFile) {
            val image = BitmapFactory.decodeFile(art.path) ?: throw java.io.IOException("Unreadable artwork")
            val drawn = if (caption == null) image else CaptionRenderer.render(image, caption)
            service.openRemoteFile(artName(id)).use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { drawn.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            cards += id
        } else {
            service.deleteRemoteFile(artName(id))
            cards -= id
        }
        prefs.edit().putStringSet(KEY_CARDS, cards).putLong("revision.$id", art.lastModified()).commit()
        ArtStore.setSyncedRevision(app, id, if (art.isFile) art.lastModified() else -1L)
        ArtStore.setSyncedCaption(app, id, caption)
    }
}
