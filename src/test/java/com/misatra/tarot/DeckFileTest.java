/*
 * Checks how the Sun and Moon deck files load into CardDeck: their groups, card names, backs,
 * placeholder bitmaps and paired cards. It also checks how the man/woman, slot and optional-card
 * prefs reorder the ids a deck hands out. Pref changes are undone in finally blocks, because Prefs
 * and the current deck are shared statics.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.cards.CardDeck;

public class DeckFileTest extends AppTestBase {
    private static int[] range(int from, int to) {
        // Builds the ids from `from` up to `to`, with the end left out. For example, range(22, 36)
        // holds the 14 ids 22 to 35.
        int[] ids = new int[to - from];
        for (int i = 0; i < ids.length; i++)
            ids[i] = from + i;
        return ids;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deckGroupsBacksAndPlaceholderCards() {
        CardDeck sun = CardDeck.forName("Sun-DECK");
        // Loading Sun-DECK by name gives the same object as the current deck.
        assertSame(sun, CardDeck.getCurrentDeck());
        assertEquals(5, sun.groupCount);
        assertEquals("Major Arcana", sun.getGroupName(0));
        assertEquals("Wands", sun.getGroupName(1));
        assertArrayEquals(range(0, 22), sun.getCardRelations(-1));
        assertArrayEquals(range(22, 36), sun.getCardRelations(1));
        assertEquals("The Magician", sun.getCardName(1));
        assertEquals(1, sun.defaultSignificator);

        assertEquals(2, sun.getBackCount());
        assertEquals("Red back", sun.getBackName(1));
        Prefs.setCardBack(1);
        try {
            // Id -1 draws the chosen back: back 1 has a red corner, and back 0 a corner with more
            // green.
            Bitmap back = sun.getCardBitmap(-1, 200);
            int corner = back.getPixel(2, 2);
            assertTrue(Color.red(corner) > 150 && Color.green(corner) < 80);
            Prefs.setCardBack(0);
            corner = sun.getCardBitmap(-1, 200).getPixel(2, 2);
            assertTrue(Color.red(corner) > 150 && Color.green(corner) > 120);
        } finally {
            Prefs.setCardBack(0);
        }
        // Id -2 gives an image as wide as the back, but with different pixels.
        Bitmap empty = sun.getCardBitmap(-2, 200);
        assertEquals(back(sun).getWidth(), empty.getWidth());
        assertFalse(empty.sameAs(back(sun)));

        // The Moon deck has one back, no default significator (-1), and paired cards.
        CardDeck moon = CardDeck.forName("Moon-DECK");
        assertEquals(1, moon.getBackCount());
        assertEquals(-1, moon.defaultSignificator);
        assertTrue(moon.usesPairedCards());
        assertFalse(sun.usesPairedCards());
    }

    private static Bitmap back(CardDeck deck) {
        return deck.getCardBitmap(-1, 200);
    }

    @Test
    public void manWomanAlternatesAndOptionalCardsInPlay() {
        CardDeck sun = CardDeck.getCurrentDeck();
        assertEquals(81, sun.getCardCount());
        assertEquals(2, sun.getManWomanCount());
        // The extra group at index groupCount holds the two man/woman cards starting at 78. The
        // full-deck ids count 80 of the 81 cards, and getAllIds counts 78.
        assertEquals(2, sun.getGroupSize(sun.groupCount));
        assertEquals(78, sun.getGroupCard(sun.groupCount, 0));
        assertEquals(80, sun.getFullDeckIds().length);
        assertEquals(78, sun.getAllIds().length);
        try {
            // With man/woman set to 1, ids 27 and 28 swap places in the Wands order.
            Prefs.setManWoman(1);
            int[] wands = sun.getCardRelations(1);
            assertEquals(28, wands[5]);
            assertEquals(27, wands[6]);

            // Putting 80 in slot 0 makes it lead the majors, while the full deck still starts with
            // 0.
            Prefs.setSlot(0, 80);
            assertEquals(80, sun.getCardRelations(-1)[0]);
            assertEquals(0, sun.getFullDeckIds()[0]);

            // Two optional cards add 79 to the end of the majors and drop 80 from the full deck.
            Prefs.optionalCards = 2;
            int[] majors = sun.getCardRelations(-1);
            assertEquals(23, majors.length);
            assertEquals(79, majors[22]);
            assertFalse(Arrays.stream(sun.getFullDeckIds()).anyMatch(id -> id == 80));
        } finally {
            Prefs.setManWoman(0);
            Prefs.setSlot(0, 0);
            Prefs.optionalCards = 0;
        }
    }
}
