/*
 * Runs ZetaCard's Wallet module inside StandInFramework against classes shaped like Wallet's. A
 * first render call lists the card, and the app then imports it with its name, heartbeat and hook
 * cache. After the app saves a design, a second render call draws that design as a bitmap.
 */
package io.github.fenvoza.zetacard.wallet

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import io.github.fenvoza.zetacard.Host
import io.github.fenvoza.zetacard.ZetaApplication
import io.github.fenvoza.zetacard.core.CardIds
import io.github.fenvoza.zetacard.data.ArtRepository
import io.github.fenvoza.zetacard.data.ArtStore
import io.github.fenvoza.zetacard.root.RootBridge
import io.github.libxposed.api.StandInFramework
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletModuleTest {
    @Test
    fun moduleWritesWhatTheAppReadsAndDrawsTheSyncedDesign() {
        val app = ApplicationProvider.getApplicationContext<ZetaApplication>()
        val wallet = Host.setUp(app)
        // Wallet's package file: the stand-in classes the module looks through.
        val apk = File(wallet, "base.apk")
        // The entries carry only class names, no bytes. The classes themselves load from the
        // test's class loader, which is passed to loadPackage.
        ZipOutputStream(apk.outputStream()).use { zip ->
            for (type in StandInWallet::class.java.declaredClasses + StandInWallet::class.java) {
                zip.putNextEntry(ZipEntry(type.name.replace('.', '/') + ".class"))
            }
        }
        val info = app.packageManager.getApplicationInfo(Host.WALLET, 0).apply { sourceDir = apk.path }
        val framework = StandInFramework(Host.lsposed)
        // One class loader serves both app and module, so java_init.list on the test classpath
        // names the module entries to start.
        framework.loadPackage(info, javaClass.classLoader, javaClass.classLoader)
        val render = StandInWallet::class.java.declaredMethods.single { it.name == "render" }
        val source = "https://cards.example/visa"
        val id = CardIds.fromSource(source)

        // This first call comes before any design is saved. It runs the module's hook, which lists
        // the card so that importCards finds exactly one.
        framework.invoke(render, StandInWallet.UrlImage(source, 640), "Visa Gold", 640, 400, 12f, 0)
        assertEquals(1, RootBridge.importCards(app))
        assertEquals("Visa Gold", ArtStore.name(app, id))
        assertTrue(File(wallet, "files/zetacard_heartbeat").readText().toLong() > 0)
        assertTrue(RootBridge.walletHookCache(app)!!.contains(StandInWallet::class.java.name))

        runBlocking { ArtRepository(app).saveArtwork(id, Bitmap.createBitmap(140, 88, Bitmap.Config.ARGB_8888)) }
        // With the 140x88 design saved, the hook swaps the URL image argument for a BitmapImage
        // before render stores it in drawn.
        framework.invoke(render, StandInWallet.UrlImage(source, 640), "Visa Gold", 640, 400, 12f, 0)
        assertTrue(StandInWallet.drawn is StandInWallet.BitmapImage)
        assertTrue(RootBridge.walletEvents(app)!!.contains("Design drawn"))
    }
}
