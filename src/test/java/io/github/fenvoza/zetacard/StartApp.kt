/*
 * The start command (mvn -q test -Pstart; see the README). Robolectric is the Android host: it
 * creates the real ZetaApplication and MainActivity, with the stand-ins from stubs/ for root, the
 * LSPosed service and Google Wallet's data folder. This walks through each screen the app has,
 * saves a PNG of each under target/screens/ and prints what it did. It is a start, not a test.
 */
package io.github.fenvoza.zetacard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// 320dp wide, as CardsTest says why: the rename dialog's text field needs it under Robolectric.
@Config(qualifiers = "w320dp-h860dp-xhdpi")
class StartApp {
    /**
     * The rule starts no activity; ActivityScenario launches MainActivity in start, and the rule
     * only finds and drives its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the Application that Robolectric made for this run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ZetaApplication>()
    private val screens = File("target/screens").apply { mkdirs() }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var count = 0

    /**
     * Each wait may take up to 20 seconds of real time. Meanwhile awaitApp moves the main looper's
     * clock 50 ms on each poll.
     */
    private fun await(condition: () -> Boolean) = compose.awaitApp(20_000, condition)

    private fun await(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the window list of WindowManagerGlobal by reflection. The last view in it was added
     * last, so an open dialog or menu comes before the screen beneath it.
     */
    private fun topWindow() = Class.forName("android.view.WindowManagerGlobal").run {
        getDeclaredField("mViews").apply { isAccessible = true }.get(getMethod("getInstance").invoke(null)) as List<*>
    }.last() as View

    /** Saves the topmost window: a dialog or menu when one is open, else the screen. */
    private fun shot(name: String) {
        // The count goes up before formatting, so the first file is 01-welcome.png and the files
        // sort in the order taken.
        val file = File(screens, "%02d-%s.png".format(++count, name))
        compose.waitForIdle()
        val view = topWindow()
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path} (${image.width}x${image.height})")
    }

    /**
     * Takes the first match, since a text such as Choose design shows once for each card.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun scrollAndClick(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        click(item)
    }

    /**
     * Answers the picker the app opened, then prints the action of the app's request.
     */
    private fun pick(file: File) = println("The app asked for ${scenario.answerPicker(file).action}; answered with ${file.name}")

    @Test
    fun start() {
        val wallet = Host.setUp(app)
        Host.listCard(wallet, "https://cards.example/visa", "Visa Gold")
        Host.listCard(wallet, "https://cards.example/transit", "Metro card")
        println("Google Wallet's data folder: ${wallet.path}; LSPosed service folder: ${Host.lsposed.path}")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Scope added shows only once the welcome checks have read the scope file that Host wrote.
        await("Scope added")
        shot("welcome")
        click("Continue")
        await("Visa Gold")
        shot("cards")
        // The shot runs inside whileOpen, so it catches the rename dialog before Save closes it.
        compose.renameFirstCard("Travel card") { shot("rename") }
        await("Travel card")

        click("Choose design")
        await("Zeta Violet")
        shot("design-picker")
        click("Zeta Violet")
        // One ready design means the Zeta Violet file is written and its save is done.
        await { compose.readyDesigns() == 1 }
        shot("card-with-design")

        // A 1600x1000 gradient PNG in the cache is the photo the picker hands back.
        val photo = File(app.cacheDir, "photo.png")
        val gradient = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)
        Canvas(gradient).drawPaint(Paint().apply {
            shader = LinearGradient(0f, 0f, 1600f, 1000f, 0xFF2E7D32.toInt(), 0xFFFFC107.toInt(), Shader.TileMode.CLAMP)
        })
        photo.outputStream().use { gradient.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first card now shows Change design, so the first Choose design belongs to the second
        // card, which may lie below the visible area; hence the scroll.
        scrollAndClick("Choose design")
        click("From your photos")
        pick(photo)
        await("Frame your design")
        shot("crop-editor")
        click("Apply crop")
        // Two ready designs mean the cropped photo is saved on the second card too.
        await { compose.readyDesigns() == 2 }
        shot("cards-with-designs")

        click("Restore")
        await("Restore original?")
        shot("restore")
        click("Cancel")

        // The menu is opened here rather than through menu, so the open menu can be shot before an
        // item is picked.
        compose.onNodeWithContentDescription("More").performClick()
        shot("menu")
        click("Backup")
        val backup = File(app.cacheDir, "backup.zip")
        // The save picker is answered with backup.zip, and the next wait ends once the app has
        // written bytes into it.
        pick(backup)
        await { backup.length() > 0 }
        println("Backup written: ${backup.length()} bytes")

        menu("Logs")
        await("Diagnostics log")
        shot("logs")
        click("Close")

        menu("Language")
        await("Русский")
        shot("language")
        click("Close")

        menu("About")
        await("Source code")
        shot("about")
        click("Close")
        println("Wallet module files: ${File(wallet, "files").list()!!.sorted()}")
    }
}
