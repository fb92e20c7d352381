/*
 * Checks the welcome screen's gate. When Wallet is installed and in the module's scope, each
 * access check shows its passing state, Continue opens the card list and the app records that the
 * welcome was seen. When only another package is in scope, Scope missing shows and Continue
 * records nothing.
 */
package io.github.fenvoza.zetacard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.fenvoza.zetacard.data.ArtStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<ZetaApplication>()

    @Test
    fun accessChecksPassThenContinueOpensCards() {
        Host.setUp(app)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Granted").assertExists()
        compose.onNodeWithText("Module active").assertExists()
        compose.onNodeWithText("Scope added").assertExists()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Your cards").assertExists()
        assertTrue(ArtStore.isWelcomed(app))
    }

    @Test
    fun walletOutOfScopeKeepsWelcome() {
        // The scope file names another package, so Wallet falls outside the module's scope.
        Host.setUp(app, inScope = false)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Scope missing").assertExists()
        compose.onNodeWithText("Continue").performClick()
        assertFalse(ArtStore.isWelcomed(app))
    }
}
