package app.cards;

import android.util.Log;

import com.misatra.tarot.TarotApp;

import app.ui.Tokenizer;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card meanings parser and in-memory repository.
 */
public abstract class CardMeanings {
    /**
     * Holds one TrueCardMeanings per description ID. SYNTH- descriptions are never stored here.
     */
    private static HashMap cache;
    /**
     * Holds one stored string per card, encoded as simple HTML. It stays null until load() runs.
     */
    private static ArrayList meanings;
    /**
     * Set only when a stored meaning actually changes, and cleared after saving.
     */
    private static boolean dirty;

    public abstract String getSource();

    /** Called when a cached instance is reused. */
    public abstract void ensureLoaded();

    public abstract String getCardDescription(int cardId);

    public abstract String getShortText(int cardId);

    public abstract boolean hasFullText(int cardId);

    public abstract String getCardSource(int cardId);

    public abstract String getSlotSource();

    /**
     * Builds export text that importMeanings accepts: START, then a CARD=<id> <name> line with the
     * text for each card, each card followed by a dashed separator line, then END.
     */
    public static String buildExport() {
        final StringBuilder res = new StringBuilder();

        CardMeanings.load();
        res.append("--- User Meanings ---\n\nSTART\n");
        final CardDeck deck = CardDeck.forName(Assets.getDefaultId("DECK"));
        final int cardCount = deck.getCardCount();
        for (int cardId = 0; cardId < cardCount && cardId < meanings.size(); ++cardId) {
            final String s = CardMeanings.getUserMeaning(cardId);
            // Five dashes in user text become "----\-", for example "a-----b" becomes "a----\-b".
            // parseMeanings reverses this on import.
            final String escaped = (s == null) ? "" : s.replace("-----", "----\\-");
            res.append("CARD=" + cardId + " " + deck.getCardName(cardId) + "\n" + escaped);
            if (escaped.length() > 0 && !(escaped.endsWith("\n"))) {
                res.append("\n");
            }
            res.append("----------\n");
        }
        res.append("END\n");

        return res.toString();
    }

    /**
     * Parse user meanings from the tokenizer, optionally storing them.
     *
     * @param save actually save parsed data to in-memory collection
     * @return True if the text parsed up to its END tag, false otherwise
     */
    private static boolean parseMeanings(Tokenizer tok, boolean save) {
        // Returns true only when the END tag is reached. Reaching the end of the text first, or
        // meeting any other tag, returns false.
        if (tok == null) {
            return false;
        }

        //  Tokenizer syntax of meanings includes "CARD" line for each card,
        // followed by the card's description, up to a final "END".
        tok.skipTo("START");
        if (tok.atEnd()) {
            return false;
        }

        while (true) {
            if (!tok.atEnd() && tok.atLineEnd()) {
                // Skip blank lines anywhere in file.
                tok.skipLineBreak();
                continue;
            }
            if (tok.atEnd()) {
                return false;
            }
            // Tag 0 is "CARD=" and tag 1 is "END". Anything else stops parsing as a failure.
            final int tag = tok.consumeAnyOf("CARD=", "END");
            switch (tag) {
                case 0:
                    final int cardId = tok.readInt();
                    tok.skipLineBreak();
                    final String raw = tok.readLine();
                    final String txt = (raw == null) ? "" : raw.replace("----\\-", "-----");
                    if (save) {
                        // Plain text goes through setUserMeaning, so it is HTML-encoded and
                        // out-of-range IDs are logged and skipped.
                        CardMeanings.setUserMeaning(txt, cardId);
                    }
                    break;
                case 1:
                    // end of file:
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Loads user meanings from app data file. */
    public static void load() {
        // Runs only once while meanings is null. Later calls keep the in-memory list.
        if (CardMeanings.meanings == null) {
            final int count = CardDeck.getCurrentDeck().getCardCount();
            ArrayList items = (ArrayList) ViewUtils.readObject(TarotApp.openInputFile("UserCardDesc.dat"));
            // The saved list must have exactly one String per card of the current deck. Any
            // mismatch discards it and starts with blanks.
            if (items != null && items.size() == count) {
                // Verify:
                for (int i = 0; i < count; ++i) {
                    if (!(items.get(i) instanceof String)) {
                        Log.e("CardMeanings", "Problem loading user card meanings (not string)!");
                        items = null;
                        break;
                    }
                }
            } else if (items != null) {
                Log.e("CardMeanings", "Problem loading user card meanings (not array or count wrong)!");
                items = null;
            }

            if (items == null) {
                // Initialize from blank list:
                items = new ArrayList(count);
                for (int i = 0; i < count; ++i) {
                    items.add("");
                }
            }
            CardMeanings.meanings = items;
            // Blank replacement lists are not marked dirty, so they are written only after a real
            // change.
            CardMeanings.dirty = false;
        }
    }

    /** Allow direct access to meaning text, but no parsing. */
    public static String getRawMeaning(int cardId) {
        // Requires load() to have run. Returns the stored HTML form, and "" for IDs out of range.
        if (cardId >= 0 && cardId < CardMeanings.meanings.size()) {
            return (String) CardMeanings.meanings.get(cardId);
        } else {
            return "";
        }
    }

    /** Saves meanings to the app data file if they changed. */
    public static void save() {
        if (CardMeanings.dirty) {
            ViewUtils.writeObject(CardMeanings.meanings, TarotApp.openOutputFile("UserCardDesc.dat"));
            CardMeanings.dirty = false;
        }
    }

    /**
     * Import meanings from the given exported text.
     */
    public static boolean importMeanings(final String content) {
        if (content == null) {
            return false;
        }

        // Double-pass first to verify:
        if (CardMeanings.parseMeanings(new Tokenizer(content), false)) {
            // The first pass stores nothing, so text without END changes no meanings. Only the
            // second pass writes.
            return CardMeanings.parseMeanings(new Tokenizer(content), true);
        }
        return false;
    }

    /**
     * Store the given plain-text meaning for the given card.
     */
    public static void setUserMeaning(String data, final int cardId) {
        CardMeanings.load();
        if (cardId < 0 || cardId >= CardMeanings.meanings.size()) {
            Log.e("CardMeanings", "setUserMeaning cardID invalid (" + cardId + "/" + CardMeanings.meanings.size() + "!");
        } else {
            // Encode to simple HTML format:
            final String html = (data.length() > 0) ?
                    data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />\n").replace("  ", " &nbsp;")
                            + "<br />&nbsp;<br />" : data;

            if (!((String) CardMeanings.meanings.get(cardId)).equals(html)) {
                // Update content if changed:
                CardMeanings.meanings.set(cardId, html);
                CardMeanings.dirty = true;
            }
        }
    }

    /**
     * Get the user-provided meaning for the given card as plain-text or null if no such card.
     * Note that this is a synchronous call!
     */
    public static String getUserMeaning(final int cardId) {
        CardMeanings.load();
        if (cardId < 0 || cardId >= CardMeanings.meanings.size()) {
            return null;
        } else {
            String s = (String) CardMeanings.meanings.get(cardId);
            if (s.length() <= 0) {
                s = "";
            } else {
                // Decode from simple HTML format:
                if (s.endsWith("<br />&nbsp;<br />")) {
                    // Strip blank line at end of text entry:
                    s = s.substring(0, s.length() - 18);
                }
                // Decoding runs in reverse order, with "&amp;" last, so stored "&amp;lt;" comes
                // back as "&lt;" rather than "<".
                s = s.replace("&nbsp;", " ").replace("<br />\n", "\n").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
            }
            return s;
        }
    }

    /** Get the meanings for the given description ID, or the default one if null. */
    public static CardMeanings forDescription(String deckDesc) {
        if (deckDesc == null) {
            // A null ID falls back to the current default DESC, which can follow the user's
            // preference.
            deckDesc = Assets.getDefaultId("DESC");
        }
        if (deckDesc.startsWith("SYNTH-")) {
            // Synthetic descriptions get a new AliasDeck on every call and are not cached.
            return new AliasDeck(deckDesc);
        } else {
            // Find description by ID in cache:
            if (CardMeanings.cache == null) {
                CardMeanings.cache = new HashMap();
            }
            TrueCardMeanings desc = (TrueCardMeanings) CardMeanings.cache.get(deckDesc);
            if (desc != null) {
                desc.ensureLoaded();
            } else {
                desc = new TrueCardMeanings(deckDesc);
                CardMeanings.cache.put(deckDesc, desc);
            }
            return desc;
        }
    }

    /** Re-initialize this singleton. */
    public static void reset() {
        // Later lookups rebuild descriptions from scratch.
        CardMeanings.cache = null;
    }
}
