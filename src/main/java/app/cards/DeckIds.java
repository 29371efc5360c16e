/*
 * Builds an in-memory index of card records, one per card listed by each INDEX asset, and turns
 * string IDs starting with "SYNTH-" into lists of those records. rebuild fills the records and a
 * per-card bitmask of the samplers (1..64) that hold the card. A second per-card bitmask, stored
 * through Prefs, marks samplers the user excluded. The ID builders encode a choice of cards and
 * samplers into a string, and resolve decodes it again by prefix. rebuild must run first, because
 * every other method reads entries, cardMasks or excludedMasks, and only rebuild sets them.
 */
package app.cards;

import android.util.Log;

import app.ui.ViewUtils;

import com.misatra.tarot.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public abstract class DeckIds
{
    /**
     * Records as HashMaps with keys deckID, srcDeck, sampler, cardID and srcCardID, in asset
     * order.
     */
    private static ArrayList    entries;
    /**
     * Indexed by card ID 0..79; bit sampler-1 is set when that sampler holds the card, so sampler
     * 3 is bit 2.
     */
    private static long []      cardMasks;
    /**
     * Same layout as cardMasks, but with set bits meaning excluded; loaded once, then changed and
     * saved by setExcluded.
     */
    private static long []      excludedMasks;
    private static boolean      excludedLoaded;

    /**
     * Replaces all records and recomputes cardMasks; excludedMasks is read from prefs only on the
     * first call, and later calls keep the in-memory masks.
     */
    public static void rebuild()
    {
        entries = new ArrayList();

        ArrayList indices = Assets.listOfType("INDEX");
        ArrayList table = Assets.getEntries();

        // Collect all entries from all decks
        for(Iterator i = indices.iterator(); i.hasNext();)
        {
            int cid = ((Integer)i.next()).intValue();
            HashMap entry = (HashMap)table.get(cid);
            String deck = (String)entry.get("deck");
            String sourceID = (String)entry.get("srcDeck");
            // The sampler is parsed from text, so a non-numeric value throws NumberFormatException
            // and stops the rebuild.
            int sampler = Integer.valueOf((String)entry.get("sampler"));
            String []ids = ((String)entry.get("cards")).split(",");
            boolean packed = ((String)entry.get("packed")).equals("1");

            for(int j = 0; j < ids.length; ++j)
            {
                HashMap rec = new HashMap();
                rec.put("deckID", deck);
                rec.put("srcDeck", sourceID);
                rec.put("sampler", sampler);
                rec.put("cardID", Integer.valueOf(ids[j]));
                // For packed entries the source ID is the card's position in the list, so cards
                // "5,12" give srcCardIDs 0 and 1; unpacked entries give 5 and 12.
                rec.put("srcCardID", packed ? j : Integer.valueOf(ids[j]));
                entries.add(rec);
            }
        }

        if(!excludedLoaded)
            loadExclusions();

        // Compute bitmasks of which decks include a card
        cardMasks = new long[80];

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();

            int sampler = ((Integer)rec.get("sampler")).intValue() - 1;
            int cardID = ((Integer)rec.get("cardID")).intValue();

            // Only samplers 1..64 and card IDs 0..79 fit the masks; other records are logged and
            // kept in entries but get no mask bit, and a repeated card and sampler pair is logged
            // without changing the mask.
            if(sampler < 0 || sampler >= 64 || cardID < 0 || cardID >= 80)
                Log.e("SynthIndex", "Invalid card " + (sampler + 1) + ":" + cardID);
            else if((cardMasks[cardID] & (1L << sampler)) != 0)
                Log.e("SynthIndex", "Duplicate card " + (sampler + 1) + ":" + cardID);
            else
                cardMasks[cardID] |= 1L << sampler;
        }
    }

    /**
     * Ignores exclusions; the other lookups use it as a fallback when their filtered result is
     * empty.
     */
    private static ArrayList entriesForCard(int cardID)
    {
        ArrayList result = new ArrayList(6);

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(((Integer)rec.get("cardID")).intValue() == cardID)
                result.add(rec);
        }

        return result;
    }

    /**
     * Gives false for out-of-range input instead of indexing the arrays; within range, true unless
     * the user cleared the sampler through setExcluded.
     */
    public static boolean isSampleAvailable(int cardID, int sampler)
    {
        return cardID >= 0 && cardID < 80
                && sampler >= 1 && sampler <= 64
                && (excludedMasks[cardID] & (1L << (sampler - 1))) == 0;
    }

    /**
     * When every sampler of the card is excluded, it returns all of the card's records, so the
     * result is empty only if the card has no records at all.
     */
    private static ArrayList availableEntries(int cardID)
    {
        ArrayList result = new ArrayList(6);

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(((Integer)rec.get("cardID")).intValue() == cardID
                  && isSampleAvailable(cardID, ((Integer)rec.get("sampler")).intValue()))
                result.add(rec);
        }

        return (result.size() > 0) ? result : entriesForCard(cardID);
    }

    public static boolean isCardAvailable(int id)
    {
        // id must be 0..79. The result is true when at least one sampler that holds the card is
        // not excluded.
        return (cardMasks[id] & ~excludedMasks[id]) != 0;
    }

    public static String allCardsId(int cid)
    {
        return "SYNTH-ALL-CARDS-" + cid;
    }

    public static String availableCardId(int cid)
    {
        return "SYNTH-AVAIL-CARD-" + cid;
    }

    public static String deckId(String did)
    {
        return "SYNTH-DECK-" + did;
    }

    /**
     * Appends one character per sampler, where sampler n is the character at index n-1 of the
     * 64-character alphabet; card 7 with available samplers 1 and 11 gives "SYNTH-CARD-7-0A".
     * Excluded samplers are skipped only while the card has an available one.
     */
    public static String cardId(int cid)
    {
        StringBuilder sb = new StringBuilder("SYNTH-CARD-");
        sb.append(cid);
        sb.append('-');

        boolean cardAvailable = isCardAvailable(cid);

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(cid == ((Integer)rec.get("cardID")).intValue())
            {
                int sel = ((Integer)rec.get("sampler")).intValue();
                if(cardAvailable && !isSampleAvailable(cid, sel))
                    continue;

                sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".charAt(sel - 1));
            }
        }

        // If no sampler was added, list every sampler of the card
        if(sb.charAt(sb.length() - 1) == '-')
            for(Iterator i = entries.iterator(); i.hasNext();)
            {
                HashMap rec = (HashMap)i.next();
                if(cid == ((Integer)rec.get("cardID")).intValue())
                    sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".charAt(
                            ((Integer)rec.get("sampler")).intValue() - 1));
            }

        return sb.toString();
    }

    public static String kitCardId(int cid)
    {
        return "SYNTH-KITCARD-" + cid;
    }

    public static String randomCardId(int cid)
    {
        return "SYNTH-RANDOM-" + cid;
    }

    /**
     * Puts one character per card type of the default deck, each a random sampler from samplerFor,
     * so two calls can give different IDs; samplerEntries reads character i as the sampler for
     * card i.
     */
    public static String samplerId()
    {
        StringBuilder sb = new StringBuilder("SYNTH-SAMPLER-");

        // Look up the selected sampler for each card of the default deck
        int count = CardDeck.forName(Assets.getDefaultId("DECK")).getCardTypeCount();
        for(int i = 0; i < count; ++i)
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".charAt(samplerFor(i) - 1));

        return sb.toString();
    }

    /**
     * Matches deckID exactly and sorts by card ID by subtraction, which cannot overflow for IDs in
     * 0..79.
     */
    private static ArrayList entriesForDeck(String id)
    {
        // Get entries in card order
        ArrayList result = new ArrayList(9);

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(rec.get("deckID").equals(id))
                result.add(rec);
        }

        Collections.sort(result,
            new Comparator()
            {
                public int compareEntries(HashMap o1, HashMap o2)
                {
                    return ((Integer)o1.get("cardID")).intValue()
                            - ((Integer)o2.get("cardID")).intValue();
                }

                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareEntries((HashMap)o1, (HashMap)o2);
                }
            });

        return result;
    }

    /**
     * Returns -1 when the deck has no records, 0 when all are excluded, 1 when mixed and 2 when
     * all are available.
     */
    public static int deckStatus(String id)
    {
        int avail = 0, unAvail = 0;

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(id.equals(rec.get("deckID")))
            {
                int sampler = ((Integer)rec.get("sampler")).intValue();
                if(isSampleAvailable(((Integer)rec.get("cardID")).intValue(), sampler))
                    ++avail;
                else
                    ++unAvail;
            }
        }

        if(avail == 0 && unAvail == 0)
            return -1; // no cards of this deck in SYNTH set

        if(avail > 0)
            return unAvail > 0 ? 1 : 2;

        return 0;
    }

    /**
     * Takes "<cid>-<chars>". For each character in order it adds the first record of the card
     * whose sampler encodes to it, so "7-A0" yields sampler 11 then sampler 1; characters with no
     * match add nothing.
     */
    private static ArrayList entriesForSynthCard(String id)
    {
        ArrayList result = new ArrayList();

        String []fields = id.split("-");
        int cid = Integer.valueOf(fields[0]);
        String ext = fields[1];

        for(int i = 0; i < ext.length(); ++i)
            for(Iterator j = entries.iterator(); j.hasNext();)
            {
                HashMap rec = (HashMap)j.next();
                if(cid == ((Integer)rec.get("cardID")).intValue())
                {
                    int sel = ((Integer)rec.get("sampler")).intValue();
                    if(ext.charAt(i) == "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".charAt(sel - 1))
                    {
                        result.add(rec);
                        break;
                    }
                }
            }

        return (result.size() > 0) ? result : entriesForCard(cid);
    }

    /**
     * Each substring offset equals the length of its prefix, for example 11 for "SYNTH-DECK-". An
     * unknown prefix is logged and gives null, so callers must handle null.
     */
    public static ArrayList resolve(String id)
    {
        ArrayList result = null;

        if(id.startsWith("SYNTH-DECK-"))
            result = entriesForDeck(id.substring(11));
        else if(id.startsWith("SYNTH-CARD-"))
            result = entriesForSynthCard(id.substring(11));
        else if(id.startsWith("SYNTH-AVAIL-CARD-"))
            result = availableEntries(Integer.valueOf(id.substring(17)));
        else if(id.startsWith("SYNTH-ALL-CARDS-"))
            result = entriesForCard(Integer.valueOf(id.substring(16)));
        else if(id.startsWith("SYNTH-RANDOM-"))
            result = randomEntries(Integer.valueOf(id.substring(13)));
        else if(id.startsWith("SYNTH-KITCARD-"))
            result = kitEntries(Integer.valueOf(id.substring(14)));
        else if(id.startsWith("SYNTH-LIST-"))
            result = listEntries(id.substring(11));
        else if(id.startsWith("SYNTH-SAMPLER-"))
            result = samplerEntries(id.substring(14));
        else
            Log.e("SynthIndex", "Unknown SYNTH ID " + "'" + id + "'");

        return result;
    }

    /**
     * Makes one record per KIT asset, all sharing the same srcCardID, with no deckID, cardID or
     * sampler keys, sorted by srcDeck.
     */
    private static ArrayList kitEntries(int cid)
    {
        ArrayList table = Assets.getEntries();
        ArrayList indices = Assets.listOfType("KIT");
        ArrayList result = new ArrayList();

        for(Iterator i = indices.iterator(); i.hasNext();)
        {
            int rid = ((Integer)i.next()).intValue();

            // The source deck is the first decks key without its 5-character suffix
            String []decks = ((String)((HashMap)table.get(rid)).get("decksKey")).split(",");
            HashMap rec = new HashMap();
            // A first key of 9 characters keeps only its first 4.
            String did = decks[0].substring(0, decks[0].length() - 5);
            rec.put("srcDeck", did);
            rec.put("srcCardID", cid);
            result.add(rec);
        }

        Collections.sort(result,
                new Comparator()
                {
                    public int compareEntries(HashMap o1, HashMap o2)
                    {
                        return ((String)o1.get("srcDeck")).compareTo((String)o2.get("srcDeck"));
                    }

                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        return compareEntries((HashMap)o1, (HashMap)o2);
                    }
                });

        return result;
    }

    /**
     * Takes "deck#card;deck#card", so "A#3;B#0" gives two records. Pairs without exactly one '#'
     * are skipped, and a non-integer card number throws NumberFormatException.
     */
    private static ArrayList listEntries(String id)
    {
        String []pairs = id.split(";");
        ArrayList result = new ArrayList(pairs.length);

        for(int i = 0; i < pairs.length; ++i)
        {
            String []pair = pairs[i].split("#");
            if(pair.length != 2)
                continue;

            HashMap rec = new HashMap();
            rec.put("srcDeck", pair[0]);
            rec.put("srcCardID", Integer.valueOf(pair[1]));

            result.add(rec);
        }

        return result;
    }

    /**
     * Reads one long per card under the zero-padded key from exclusionKey.
     */
    private static void loadExclusions()
    {
        excludedMasks = new long[80];

        for(int i = 0; i < 80; ++i)
            excludedMasks[i] = Prefs.getLongPref(exclusionKey(i));
    }

    /**
     * Draws card IDs until count records are found or the order runs out. A drawn card with no
     * record for its chosen sampler adds nothing, so the result can hold fewer than count records.
     */
    private static ArrayList randomEntries(int count)
    {
        ArrayList result = new ArrayList(count);

        ShuffleOrder so = new ShuffleOrder(78);
        so.shuffle();

        while(result.size() < count && so.remaining() > 0)
        {
            int cid = so.draw();
            int sampler = samplerFor(cid);

            for(Iterator i = entries.iterator(); i.hasNext();)
            {
                HashMap rec = (HashMap)i.next();
                if(((Integer)rec.get("cardID")).intValue() == cid
                  && ((Integer)rec.get("sampler")).intValue() == sampler)
                {
                    result.add(rec);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Prefers available samplers and falls back to all samplers of the card. The random payload
     * counts down at each set bit, and the bit where it turns negative is chosen. For mask 1010
     * with payload 1: bit 1 brings it to 0, bit 3 brings it to -1, so sampler 4 is returned. It
     * returns 0 if no bit is reached.
     */
    private static int samplerFor(int cid)
    {
        // Try for available samplers first
        long bitmask = cardMasks[cid];
        long n = bitmask & ~excludedMasks[cid];

        // Fall back to all samplers of the card if none is available
        if(n != 0)
            bitmask = n;

        // Pick one of the set bits at random
        int payload = ViewUtils.randomInt(ViewUtils.bitCount(bitmask));

        // Advance to selected sampler
        long mask = 1;
        for(int i = 0; i < 64; ++i)
        {
            if((mask & bitmask) == 0)
            {
                // Not a member of a deck
                mask <<= 1;
                continue;
            }

            if(--payload < 0)
                return i + 1; // 1-based

            mask <<= 1;
        }

        return 0;
    }

    /**
     * Keeps a record when its sampler's character equals str.charAt(cardID), copying only srcDeck,
     * srcCardID and cardID, then sorts by card ID so that position matches card ID.
     */
    private static ArrayList samplerEntries(String str)
    {
        ArrayList result = new ArrayList(str.length());

        // Collect the entries whose sampler is selected for their card
        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();

            int sel = ((Integer)rec.get("sampler")).intValue() - 1;
            int cid = ((Integer)rec.get("cardID")).intValue();

            if("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".charAt(sel) == str.charAt(cid))
            {
                HashMap entry = new HashMap();
                entry.put("srcDeck", rec.get("srcDeck"));
                entry.put("srcCardID", rec.get("srcCardID"));
                entry.put("cardID", rec.get("cardID"));

                result.add(entry);
            }
        }

        Collections.sort(result,
                new Comparator()
                {
                    public int compareEntries(HashMap o1, HashMap o2)
                    {
                        return ((Integer)o1.get("cardID")).intValue()
                                - ((Integer)o2.get("cardID")).intValue();
                    }

                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        return compareEntries((HashMap)o1, (HashMap)o2);
                    }
                });

        // Fill in cards that have no matching entry

        if(result.size() < str.length())
            for(int i = 0; i < str.length(); ++i)
                if(i < result.size() && ((Integer)((HashMap)result.get(i)).get("cardID")).intValue() == i)
                    continue;
                else
                {
                    // Missing entry - make one.
                    HashMap entry = new HashMap();
                    entry.put("srcDeck", "Sampler1");
                    entry.put("srcCardID", -2);
                    entry.put("cardID", i);
                    // Inserting at i moves later entries up, so the check for the next i still
                    // compares position with card ID. With length 3 and found cards [0,2], a
                    // placeholder for card 1 is inserted, giving [0,1,2].
                    result.add(i, entry);
                }

        return result;
    }

    /**
     * Lists the sampler number of each of the card's records in entries order, excluded ones
     * included.
     */
    public static ArrayList samplersOfCard(int cid)
    {
        ArrayList entries = entriesForCard(cid);
        ArrayList result = new ArrayList(entries.size());

        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            result.add((Integer)rec.get("sampler"));
        }

        return result;
    }

    /**
     * included true clears the exclusion bit and false sets it; out-of-range input is ignored with
     * no prefs write. Each change is saved immediately.
     */
    public static void setExcluded(int cid, int sampler, boolean included)
    {
        if(cid < 0 || cid >= 80 || sampler < 1
                || sampler > 64)
            return;

        long bit = 1L << (sampler - 1);

        if(included)
            excludedMasks[cid] &= ~bit;
        else
            excludedMasks[cid] |= bit;

        Prefs.putLongPref(exclusionKey(cid), excludedMasks[cid]);
    }

    /**
     * Applies the change to each record of the deck, writing prefs once per record.
     */
    public static void setDeckExcluded(String id, boolean included)
    {
        for(Iterator i = entries.iterator(); i.hasNext();)
        {
            HashMap rec = (HashMap)i.next();
            if(id.equals(rec.get("deckID")))
            {
                int sampler = ((Integer)rec.get("sampler")).intValue();
                setExcluded(((Integer)rec.get("cardID")).intValue(), sampler, included);
            }
        }
    }

    private static String exclusionKey(int cid)
    {
        // Pads to two digits so that card 7 gives "SYNTH-EXCLUDE-07" and card 42 gives
        // "SYNTH-EXCLUDE-42".
        return "SYNTH-EXCLUDE-" + (cid < 10 ? "0" : "") + cid;
    }
}
