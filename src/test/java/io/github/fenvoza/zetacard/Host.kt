/*
 * Test helper: the host around the app. Google Wallet is installed with its data folder on this
 * machine, LSPosed's data service folder (zetacard.lsposed.dir) is emptied, with Wallet in the
 * module's scope or not, and a card can be listed the way the Wallet module lists it.
 */
package io.github.fenvoza.zetacard

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.github.fenvoza.zetacard.core.CardIds
import io.github.fenvoza.zetacard.core.CardRegistry
import io.github.fenvoza.zetacard.root.RootBridge
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Host {
    const val WALLET = RootBridge.WALLET_PACKAGE
    val lsposed = File(System.getProperty("zetacard.lsposed.dir")!!)

    fun setUp(app: Application, inScope: Boolean = true): File {
        // Lifecycle keeps the first Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        lsposed.deleteRecursively()
        lsposed.mkdirs()
        File(lsposed, "scope").writeText(if (inScope) WALLET else "com.example.other")
        val data = Files.createTempDirectory("wallet").toFile()
        File(data, "files").mkdirs()
        val info = ApplicationInfo().apply { packageName = WALLET; dataDir = data.path; uid = 10_123 }
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = WALLET; applicationInfo = info })
        val main = ComponentName(WALLET, "$WALLET.MainActivity")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return data
    }

    /** Lists a card in Wallet's card file, as the module does when Wallet draws it; returns its id. */
    fun listCard(wallet: File, source: String, label: String): String {
        val id = CardIds.fromSource(source)
        File(wallet, "files/zetacard_cards.tsv")
            .appendText(CardRegistry.format(listOf(CardRegistry.Entry(id, label, source, System.currentTimeMillis()))))
        return id
    }
}

/** Waits until condition holds: the view model's work comes back on the main looper, whose clock only moves when told. */
fun ComposeTestRule.awaitApp(timeoutMillis: Long, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

/** Cards whose design shows with working buttons: the design shows once its file is written, its buttons once the save is done. */
fun ComposeTestRule.readyDesigns() = onAllNodes(hasText("Change design") and isEnabled()).fetchSemanticsNodes().size

/** Answers the document or photo picker that the app started with the given file; returns the picker's request. */
fun ActivityScenario<MainActivity>.answerPicker(file: File): Intent {
    lateinit var request: Intent
    onActivity {
        request = shadowOf(it).nextStartedActivityForResult.intent
        shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    return request
}

/**
 * Renames the first card as the user does: the pencil beside its name (the one button with neither
 * text nor a description), then the text and Save in the rename dialog.
 */
fun ComposeTestRule.renameFirstCard(name: String, whileOpen: () -> Unit = {}) {
    val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    onAllNodes(button and !hasText("", substring = true) and !hasContentDescription("", substring = true)).onFirst().performClick()
    onNode(hasSetTextAction()).performTextReplacement(name)
    whileOpen()
    onAllNodesWithText("Save").onFirst().performClick()
}
