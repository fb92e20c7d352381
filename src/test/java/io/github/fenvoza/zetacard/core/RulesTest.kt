/*
 * Unit tests of two rules: which stock art URLs may be fetched, and which lines of Wallet's card
 * list parse into entries.
 */
package io.github.fenvoza.zetacard.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that importing Wallet's cards rests on. */
class RulesTest {
    @Test
    fun stockArtIsFetchedOnlyOverHttpsFromGoogleImageHosts() {
        assertTrue(StockUrlPolicy.isAllowed("https://lh3.googleusercontent.com/card.png"))
        assertTrue(StockUrlPolicy.isAllowed("https://www.gstatic.com:443/card.png"))
        assertFalse(StockUrlPolicy.isAllowed("http://lh3.googleusercontent.com/card.png"))
        // A host that only begins with an allowed name is refused, as are user info and any port
        // but 443.
        assertFalse(StockUrlPolicy.isAllowed("https://googleusercontent.com.evil.example/card.png"))
        assertFalse(StockUrlPolicy.isAllowed("https://user@lh3.googleusercontent.com/card.png"))
        assertFalse(StockUrlPolicy.isAllowed("https://lh3.googleusercontent.com:8443/card.png"))
        assertFalse(StockUrlPolicy.isAllowed(""))
    }

    @Test
    fun cardListKeepsOnlyLinesWithAValidId() {
        val id = CardIds.fromSource("https://cards.example/visa")
        val entries = CardRegistry.parse(
            "\nnot-an-id\tVisa\n${id.uppercase()}\tVisa\n$id\n$id\tVisa Gold\thttps://cards.example/visa\tlater\n",
        )
        assertEquals(2, entries.size)
        assertEquals(CardLabels.DEFAULT, entries[0].label)
        assertEquals("Visa Gold", entries[1].label)
        // The unreadable time later becomes 0, and seenSince with 0 returns neither entry.
        assertEquals(0L, entries[1].lastSeen)
        assertTrue(CardRegistry.seenSince(entries, 0).isEmpty())
    }
}
