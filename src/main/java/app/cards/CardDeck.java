/*
 * Gives the app one shared way to obtain a card deck and declares the operations every deck type
 * must supply. getCurrentDeck looks up the default DECK id through Assets and hands it to forName.
 * forName keeps one DeckFile per name in a static map that it creates on first use, so repeated
 * calls with the same name share state. reset discards that map, and the next forName call builds
 * fresh instances.
 */
package app.cards;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.HashMap;

/**
 * Subclasses provide a high-level, abstract interface to card decks.
 */
public abstract class CardDeck {
    /**
     * Maps a deck name to its DeckFile; null until the first non-synthetic forName call and again
     * after reset.
     */
    private static HashMap instances;

    public int groupCount, defaultSignificator;

    // Deck META data:
    public String deckDesc, deckDir, deckTitle;

    /** Return instance of current deck. */
    public static CardDeck getCurrentDeck() {
        // Assets.getDefaultId returns Prefs.cardStyle when that id is registered, otherwise the
        // built-in default for DECK.
        return CardDeck.forName(Assets.getDefaultId("DECK"));
    }

    public static CardDeck forName(String name) {
        // Names with this prefix skip the cache, so each call builds a new SynthDeck and two calls
        // never return the same object.
        if (name.startsWith("SYNTH-")) {
            return new SynthDeck(name);
        }
        if (CardDeck.instances == null) {
            CardDeck.instances = new HashMap();
        }
        // The cast holds because only DeckFile objects are ever put into the map.
        DeckFile deck = (DeckFile) CardDeck.instances.get(name);
        if (deck == null) {
            deck = new DeckFile(name);
            CardDeck.instances.put(name, deck);
        }
        return deck;
    }

    /** Re-initialize this singleton. */
    public static void reset() {
        // Callers keep any deck they already hold, but it is no longer shared with later forName
        // calls.
        CardDeck.instances = null;
    }

    // Deck implementation contract (interface):
    public abstract boolean hasMajorsFirst();
    public abstract int[] getFullDeckIds();
    public abstract int[] getSpreadIds(int group);

    public abstract int getCardCount();

    public abstract int getBackCount();

    public abstract int getCardTypeCount();

    public abstract int getGroupCard(int group, int index);

    public abstract String getCardName(int cardId);
    public abstract String getBackName(int back);
    public abstract String getGroupName(int group);
    public abstract String getCardImageFile(int cardId);
    public abstract String getSuits();

    public abstract int getGroupSize(int group);
    public abstract int getCardMajor(int cardId);
    public abstract int getCardMinor(int cardId);
    public abstract int[] getAllSortKeys();

    public abstract int getCardSuit(int cardId);

    public abstract int getCardRank(int option);
    public abstract int getCardIndex(int option);

    public abstract int[] getAllIds();
    public abstract int[] getCardRelations(int group);

    public abstract String getCardLabel(int cardId, boolean longForm);

    public abstract Bitmap getCardBitmap(int cardId, int maxHeight);

    public abstract boolean hasReversals();

    public abstract int[] getReversedIds();

    public abstract boolean hasImages();

    public abstract Point getCardPoint(int maxHeight);

    public abstract int getManWomanCount();
    public abstract int getSampleCount();

    public abstract boolean isSynthetic();

    public abstract String getCardKeywords(int cardId);
    public abstract boolean usesPairedCards();
    public abstract boolean usesTwoCardDraw();
    public abstract boolean isJpDeck();
    public abstract boolean isJmDeck();
    public abstract boolean isJaDeck();
}
