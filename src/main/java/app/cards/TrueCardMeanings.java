/*
 * Loads a deck's card meanings text from assets into a list of short meanings and, when the header
 * allows it, a list of long meanings, and serves them per card. The constructor decides whether to
 * read the Generic-DESC asset instead of the deck's own, then init parses the chosen file through
 * loadCards and reads the paper colour. ensureLoaded re-runs init when that decision changes.
 * Lookups map a card ID to a list slot through Prefs.getGroup and blend the stored meaning with
 * the user's meaning according to Prefs.whichMeaning.
 */
package app.cards;

import android.util.Log;

import app.ui.Tokenizer;
import app.ui.ViewUtils;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

import java.util.ArrayList;
import java.util.HashMap;

class TrueCardMeanings extends CardMeanings
{
    /**
     * Last result of shouldUseGenericDesc; ensureLoaded compares against it to decide whether to
     * reload.
     */
    private boolean         useGenericDesc;
    private int             paperColor;
    /**
     * Filled by loadCards in card order; longMeanings is allocated only when the header reports
     * long meanings, and hasLongMeanings guards every read of it.
     */
    private ArrayList       longMeanings, shortMeanings;
    private boolean         hasLongMeanings;
    private String          deckName, path;

    /**
     * useGenericDesc must be set before init, because init picks the file from it.
     */
    TrueCardMeanings(String deckName)
    {
        this.deckName = deckName;
        useGenericDesc = shouldUseGenericDesc();
        init();
    }

    /**
     * Expects a header block between <h2> and </h2> with CARD-MEANINGS, TITLE, AUTHOR, a CARDS
     * count and an optional false-LONG marker. Each card follows as an <h2> CARD n block, then
     * either a dashed line, a short line and a long line, or one meaning line. Mismatches are
     * logged and parsing goes on; a consumeAnyOf result of 0 is treated as a match.
     */
    private void loadCards(Tokenizer tok)
    {
        if(tok == null)
        {
            Log.e("TrueCardMeanings", "tok is null in loadCards!\n");
            return;
        }

        tok.skipTo("<h2>");
        if(tok.consumeAnyOf("CARD-MEANINGS") != 0)
            Log.e("TrueCardMeanings",
                  "Expected 'CARD-MEANINGS' on line " + tok.getLine());

        tok.skipLineBreak();

        tok.expectString("TITLE");
        tok.expectString("AUTHOR");
        int cardCount = tok.expectInt("CARDS");

        hasLongMeanings = true;
        if(tok.consumeAnyOf("false-LONG") == 0)
            hasLongMeanings = false;

        tok.skipTo("</h2>");

        shortMeanings = new ArrayList();
        if(hasLongMeanings)
            longMeanings = new ArrayList();

        for(int i = 0; i < cardCount; ++i)
        {
            tok.skipTo("<h2>");
            // Stopping early leaves fewer meanings than cardCount; the lookups bound-check slots
            // against the list sizes.
            if(tok.atEnd())
            {
                Log.e("TrueCardMeanings",
                      "End of file trying to read card " + i + "/" + cardCount + "!\n");
                break;
            }

            int num;
            // A wrong card number is only logged; the meaning is still stored at position i.
            if((num = tok.expectInt("CARD")) != i)
                Log.e("TrueCardMeanings", "Card numbers inconsistent " + i +
                      "/" + num + " on line " + tok.getLine() + "!\n");

            tok.skipLineBreak();

            String str;

            if(hasLongMeanings)
            {
                tok.skipTo("----------");
                tok.skipLineBreak();

                str = tok.readLine();
                // A null line is logged and not added, so the meanings after it sit one slot
                // earlier.
                if(str != null)
                    shortMeanings.add(str);
                else
                    Log.e("TrueCardMeanings", "Short meaning is null on line "
                          + tok.getLine() + "!");

                str = tok.readLine();
                if(str != null)
                    longMeanings.add(str);
                else
                    Log.e("TrueCardMeanings", "Long meaning is null on line "
                          + tok.getLine() + "!");
            }
            else
            {
                str = tok.readLine();
                if(str != null)
                    shortMeanings.add(str);
                else
                    Log.e("TrueCardMeanings",
                          "Meaning is null on line " + tok.getLine() + "!");
            }
        }

        tok.skipTo("<h2>");
        if(tok.consumeAnyOf("FOOTER") != 0)
            Log.e("TrueCardMeanings", "Expected 'FOOTER' on line "
                  + tok.getLine() + "\n");
    }

    // initialise meanings for a deck
    private void init()
    {
        // The text may come from Generic-DESC, but the paper colour is always looked up on the
        // deck's own entry.
        String deck = deckName;
        if(useGenericDesc)
            deck = "Generic-DESC";

        path = (String)Assets.getEntry(deck).get("path");

        String fname = Assets.getFileName(deck);
        String langSpecs = (String)Assets.getEntry(deck).get("langSpec");
        // When the entry has a langSpec, the file name gets a "." plus the resolved language
        // suffix.
        if(langSpecs != null)
            fname += "." + LocaleUtil.resolveLanguage(langSpecs);

        // Load the file into the tokenizer
        loadCards(new Tokenizer(Assets.readText(fname)));

        String colorSpecs = (String)Assets.getEntry(deckName).get("paperColorKey");
        if(colorSpecs == null)
            colorSpecs = TarotApp.getStringSetting("paperColor");
        paperColor = ViewUtils.parseHexColor(colorSpecs);
    }

    /**
     * Mode 1 picks the generic text only when the deck's langSpec does not match the current
     * language and the generic entry's langSpec does. Mode 2 always picks it, and any other mode
     * never does.
     */
    private boolean shouldUseGenericDesc()
    {
        if(Prefs.genericMeanings == 1)
        {
            HashMap entry = Assets.getEntry(deckName);
            String lspecs = (String)entry.get("langSpec");

            if(lspecs != null && !LocaleUtil.matchesLanguage(lspecs))
            {
                entry = Assets.getEntry("Generic-DESC");
                if(entry != null && LocaleUtil.matchesLanguage((String)entry.get("langSpec")))
                    return true;
            }
        }

        return Prefs.genericMeanings == 2;
    }

    @Override
    public String getSlotSource()
    {
        return path;
    }

    @Override
    public String getCardSource(int cid)
    {
        return path;
    }

    @Override
    public String getSource()
    {
        return deckName;
    }

    /**
     * Returns the long meaning at the card's slot, or "" when there are no long meanings, the slot
     * is out of range, or the text is empty.
     */
    @Override
    public String getCardDescription(int cid)
    {
        int slot = Prefs.getGroup(cid);

        if(hasLongMeanings && slot >= 0 && slot < longMeanings.size())
        {
            String str = (String)longMeanings.get(slot);
            if(str != null && str.length() > 0)
                return str;
        }

        return "";
    }

    /**
     * Uses the same test as getCardDescription, so it is true exactly when that method returns a
     * non-empty string.
     */
    @Override
    public boolean hasFullText(int cid)
    {
        int slot = Prefs.getGroup(cid);

        if(hasLongMeanings && slot >= 0 && slot < longMeanings.size())
        {
            String str = (String)longMeanings.get(slot);
            if(str != null && str.length() > 0)
                return true;
        }

        return false;
    }

    @Override
    public String getShortText(int cid)
    {
        load();

        int slot = Prefs.getGroup(cid);

        // The slot is checked only against shortMeanings; the long list is used below only after
        // hasFullText has checked its own bounds.
        if(slot < 0 || slot >= shortMeanings.size())
            return "";

        String userMeaning = getRawMeaning(cid);
        if(userMeaning == null)
            userMeaning = "";

        // Mode 5 takes the long meaning where one exists
        ArrayList meanings = (Prefs.whichMeaning == 5
                && hasFullText(cid))
                            ? longMeanings : shortMeanings;

        String shortMeaning = (String)meanings.get(slot);
        if(shortMeaning == null)
            shortMeaning = "";

        // Mode 1 falls through to mode 0 when the user meaning is empty. Mode 3 appends the
        // user meaning after the short one, mode 2 puts it first, mode 4 uses it alone, and
        // unknown modes give "".
        switch(Prefs.whichMeaning)
        {
            case 1:
                if(userMeaning.length() > 0)
                    return userMeaning;

            case 0:
                return shortMeaning;

            // Returns the list chosen above, which for mode 5 is the long meaning whenever one
            // exists.
            case 5:
                return shortMeaning;

            case 3:
                return shortMeaning + userMeaning;

            case 2:
                return userMeaning + shortMeaning;

            case 4:
                return userMeaning;
        }

        return "";
    }

    /**
     * Re-reads the preference and re-parses the file only when the generic choice has changed;
     * otherwise the loaded lists are kept.
     */
    @Override
    public void ensureLoaded()
    {
        boolean swap = shouldUseGenericDesc();

        if(swap != useGenericDesc)
        {
            useGenericDesc = swap;
            init();
        }
    }
}
