/*
 * Robolectric tests that drive the cards screen from start to finish. Each test launches
 * MainActivity against a Wallet folder that Host prepares, with one card, Visa Gold, listed before
 * the screen opens. Steps find nodes through the Compose test rule by text or content description.
 * Files go in and out through scenario.answerPicker, and started activities are read from the
 * activity's shadow. Results are checked on disk through ArtStore, AppLanguages and the Host
 * folders, with await polling a condition for up to 15 seconds instead of checking at once.
 */
package io.github.fenvoza.zetacard

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.fenvoza.zetacard.data.AppLanguages
import io.github.fenvoza.zetacard.data.ArtStore
import io.github.fenvoza.zetacard.root.LegacyMigration
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The jobs of the cards screen, each through the screen, its view model and its repository. */
@RunWith(RobolectricTestRunner::class)
// At most 320dp wide, the window is measured once per pass; a wider dialog window is measured at
// several widths, and a text field in it then never lets Robolectric go idle.
@Config(qualifiers = "w320dp-h1400dp")
class CardsTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ZetaApplication>()
    private lateinit var wallet: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The id that Host.listCard returns for Visa Gold; tests look up its name, design and caption
     * in ArtStore by it.
     */
    private lateinit var id: String

    @Before
    fun setUp() {
        wallet = Host.setUp(app)
        // Every test starts with this one card listed, which is why start can wait for its label.
        id = Host.listCard(wallet, "https://cards.example/visa", "Visa Gold")
        ArtStore.setWelcomed(app)
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // start returns only once the list shows Visa Gold, so later steps find the screen loaded.
        await { shown("Visa Gold") }
    }

    /**
     * True when at least one node has exactly this text; fetching nodes doesn't fail on zero
     * matches, as an assertion would.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(condition: () -> Boolean) = compose.awaitApp(15_000, condition)

    /**
     * Opens the overflow menu by its content description and then taps the item; the description
     * is a parameter because switching the language changes it.
     */
    private fun menu(item: String, more: String = "More") {
        compose.onNodeWithContentDescription(more).performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun started(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call yields the next started
        // activity, and the !! fails the test when none was started.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun pick(file: File) = scenario.answerPicker(file)

    /**
     * Applies the Zeta Violet preset and waits until compose.readyDesigns() reports one.
     */
    private fun applyPreset() {
        compose.onNodeWithText("Choose design").performClick()
        compose.onNodeWithText("Zeta Violet").performClick()
        await { compose.readyDesigns() == 1 }
    }

    @Test
    fun renameIsStoredTrimmed() {
        start()
        // The leading and trailing spaces must be dropped both on screen and in ArtStore.
        compose.renameFirstCard("  Travel card  ")
        await { shown("Travel card") }
        assertEquals("Travel card", ArtStore.name(app, id))
    }

    @Test
    fun blankRenameKeepsTheName() {
        start()
        // A name made only of spaces: the dialog closes, so Save disappears, and the stored name
        // stays the original label.
        compose.renameFirstCard("   ")
        await { !shown("Save") }
        assertEquals("Visa Gold", ArtStore.name(app, id))
    }

    @Test
    fun refreshImportsNewWalletCards() {
        start()
        // This card is listed only after the screen opened, so it can appear only after the pull
        // to refresh on the scrollable list.
        Host.listCard(wallet, "https://cards.example/amex", "Amex Green")
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        await { shown("Amex Green") }
    }

    @Test
    fun openWalletStartsItsLauncher() {
        start()
        compose.onNodeWithContentDescription("Open wallet").performClick()
        // component!! requires an explicit intent, and the test passes only if that intent targets
        // Wallet's package.
        assertEquals(Host.WALLET, started().component!!.packageName)
    }

    @Test
    fun logsShowExportAndClose() {
        start()
        menu("Logs")
        await { shown("Diagnostics log") }
        compose.onNodeWithText("Export").performClick()
        val export = File(app.cacheDir, "logs.txt")
        pick(export)
        await { export.length() > 0 }
        // The exported text must include the App opened line.
        assertTrue(export.readText().contains("App opened"))
        compose.onNodeWithText("Close").performClick()
        await { !shown("Diagnostics log") }
    }

    @Test
    fun photoIsCroppedIntoTheDesign() {
        start()
        val photo = File(app.cacheDir, "photo.png")
        // A blank 1600 by 1000 PNG written to the cache is the photo handed to the picker.
        photo.outputStream().use { Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Choose design").performClick()
        compose.onNodeWithText("From your photos").performClick()
        pick(photo)
        await { shown("Frame your design") }
        compose.onNodeWithText("Apply crop").performClick()
        await { ArtStore.artFile(app, id).isFile }
    }

    @Test
    fun presetBecomesTheDesignAndIsSynced() {
        start()
        applyPreset()
        // The design counts as synced once art_{id}.png, the name ArtSync uses, exists in the
        // files folder under Host.lsposed.
        await { File(Host.lsposed, "files/art_$id.png").isFile }
    }

    @Test
    fun captionToggleIsStored() {
        start()
        applyPreset()
        compose.onNodeWithText("Show card name").performClick()
        await { ArtStore.isCaptionEnabled(app, id) }
    }

    @Test
    fun restoreRemovesTheDesign() {
        start()
        applyPreset()
        compose.onNodeWithText("Restore").performClick()
        // The first Restore opens a confirmation, and the last node with that text is taken as its
        // confirming button.
        compose.onAllNodesWithText("Restore").onLast().performClick()
        await { !ArtStore.artFile(app, id).isFile }
    }

    @Test
    fun backupExportsAndImportsDesigns() {
        start()
        applyPreset()
        val backup = File(app.cacheDir, "backup.zip")
        menu("Backup")
        pick(backup)
        await { backup.length() > 0 }
        // Deleting the design between export and import shows that the import, not the old file,
        // brings it back.
        ArtStore.artFile(app, id).delete()
        menu("Restore backup")
        pick(backup)
        await { ArtStore.artFile(app, id).isFile }
    }

    @Test
    fun brokenBackupIsRejected() {
        start()
        // Plain text under a .zip name, so the archive can't be read and message_backup_invalid
        // must appear as a toast.
        val broken = File(app.cacheDir, "broken.zip").apply { writeText("not a zip") }
        menu("Restore backup")
        pick(broken)
        await { ShadowToast.showedToast(app.getString(R.string.message_backup_invalid)) }
    }

    @Test
    fun languageChoiceIsKeptAndShown() {
        start()
        menu("Language")
        compose.onNodeWithText("Русский").performClick()
        // The tag is stored right away, before the recreated screen shows Russian text.
        assertEquals("ru", AppLanguages.current(app))
        await { shown("Ваши карты") }
        // After the switch both the menu item and the More button have Russian labels, so both are
        // passed in.
        menu("Язык", more = "Ещё")
        compose.onNodeWithText("English").performClick()
        await { shown("Your cards") }
    }

    @Test
    fun aboutOpensTheSourceCode() {
        start()
        menu("About")
        compose.onNodeWithText("Source code").performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://github.com/"))
    }

    @Test
    fun legacyDesignsMoveOverAndTheOldAppCanBeRemoved() {
        // A legacy data folder beside Wallet's, made unique by nanoTime so that runs don't share
        // files.
        val legacy = File(wallet.parentFile, "legacy-" + System.nanoTime()).apply { mkdirs() }
        File(legacy, "shared_prefs").mkdirs()
        File(legacy, "shared_prefs/art.xml").writeText("<map></map>")
        File(legacy, "files/art").mkdirs()
        // A 64-character id made of one repeated letter; the moved design must keep this id.
        val old = "a".repeat(64)
        File(legacy, "files/art/$old.png").outputStream().use {
            Bitmap.createBitmap(140, 88, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The legacy package is registered with its dataDir pointing at the folder, which is where
        // LegacyMigration is expected to find the old designs on start.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = LegacyMigration.LEGACY_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = LegacyMigration.LEGACY_PACKAGE; dataDir = legacy.path }
        })
        start()
        await { shown("Designs moved over") }
        assertTrue(ArtStore.artFile(app, old).isFile)
        // Open settings must start the app details screen, where the old app can be removed.
        compose.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
    }
}
