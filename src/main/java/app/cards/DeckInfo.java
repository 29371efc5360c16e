/*
 * Loads deck and person descriptions from the asset files listed as DINFO, keeps them in static
 * lists and maps, and renders them as HTML for the About and Credits panels. loadDecks must run
 * first. It feeds each file through a Tokenizer into loadDeckInfo, which matches tokens against
 * the fieldSpecs table and builds one map per record. Each finished record goes to applyRecord,
 * which adds, deletes, modifies or replaces entries in the deck list or the person map, and fills
 * defaults for new decks. The decks are then sorted by sortKey and indexed by id; the HTML
 * builders, lookups and expandPlaceholders read that shared state.
 */
package app.cards;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

import app.ui.Tokenizer;

import com.misatra.tarot.TarotApp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//--------------------------------------------------------------------------------------------------

public abstract class DeckInfo
{
//--------------------------------------------------------------------------------------------------
// Info about the decks and their creators, read from the DINFO entries of the assets listing.
// Persons and decks may be defined in any of these files.
//--------------------------------------------------------------------------------------------------
    private static FieldSpec[] fieldSpecs;
    /**
     * Deck maps sorted by sortKey. This is null when no DINFO asset exists. getCreatorNames and
     * getTagNames check for that, but the HTML builders and findByAuthorOrArtist iterate it
     * directly.
     */
    private static ArrayList  decks;
    /**
     * Person records keyed by their NAME value, which is not itself stored in the map.
     */
    private static HashMap    persons;
    /**
     * The same map objects as in decks, keyed by id, so a change made through one is seen through
     * the other; if two decks share an id, the later one in sorted order wins.
     */
    private static HashMap    decksById;
    /**
     * Built lazily by translateTag from a string array resource; maps a raw tag to its display
     * text.
     */
    private static HashMap    tagTranslations;

    //----------------------------------------------------------------------------------------------
    // Set up the table of recognised tokens.
    // Flags: the low 3 bits give the value type, 8 allows a ".xx" language modifier.

    private static void initFieldSpecs()
    {
        // The table is built once and shared by all files. consumeAny returns an index into it, so
        // the order matters: loadDeckInfo treats index 1 as PERSON.
        if (fieldSpecs != null) return;
        // The size must equal the number of entries assigned below, because a null slot would fail
        // when loadDeckInfo copies the token names.
        fieldSpecs = new FieldSpec[31];
        fieldSpecs[0] = new FieldSpec("DECK-INFO", null, 0);
        fieldSpecs[1] = new FieldSpec("PERSON", null,        0);
        // Flags 1 means a quoted value after '='. Flags 9 is 1 plus the language bit 8, so
        // "TITLE.fr" is stored under the key "title.fr".
        fieldSpecs[2] = new FieldSpec("ID", "id",            1);
        fieldSpecs[3] = new FieldSpec("TITLE", "title",      9);
        fieldSpecs[4] = new FieldSpec("SHORT-TITLE", "phoneTitleKey", 9);
        // The underscore and hyphen spellings share one store key, so either form fills the same
        // field.
        fieldSpecs[5] = new FieldSpec("SHORT_TITLE", "phoneTitleKey", 9);
        fieldSpecs[6] = new FieldSpec("SORT", "sortKey",     9);
        // A null store key means the token is recognised and its line consumed, but nothing is
        // stored.
        fieldSpecs[7] = new FieldSpec("APPLE-STORE", null,   1);
        fieldSpecs[8] = new FieldSpec("GOOGLE-STORE", "storeKey", 1);
        fieldSpecs[9] = new FieldSpec("AMAZON-STORE", "amazonKey", 1);
        fieldSpecs[10] = new FieldSpec("WEB-STORE", "webKey",  1);
        fieldSpecs[11] = new FieldSpec("AUTHOR", "authorKey",  1);
        fieldSpecs[12] = new FieldSpec("ARTIST", "artistKey",  1);
        // Flags 10 is type 2, a block of text on the next line, plus the language bit.
        fieldSpecs[13] = new FieldSpec("FULL-CREDITS", "creditsKey", 10);
        fieldSpecs[14] = new FieldSpec("SHORT-CREDITS", "phoneTagLineKey", 10);
        fieldSpecs[15] = new FieldSpec("SHORT_CREDITS", "phoneTagLineKey", 10);
        fieldSpecs[16] = new FieldSpec("CREDITS", "tagLine", 10);
        fieldSpecs[17] = new FieldSpec("COPYRIGHT", "copyrightKey", 10);
        fieldSpecs[18] = new FieldSpec("MARKETING", "marketingKey", 10);
        fieldSpecs[19] = new FieldSpec("TAGS", "tagsKey",    1);
        fieldSpecs[20] = new FieldSpec("KEYWORDS", "keywords", 1);
        fieldSpecs[21] = new FieldSpec("ICON", "iconKey",    1);
        fieldSpecs[22] = new FieldSpec("PUB-DATE", "pubDateKey", 1);
        fieldSpecs[23] = new FieldSpec("STATUS", "statusKey", 1);
        // Type 3 reads an integer after '=' and stores it as a decimal string; appendDeckHtml
        // parses it back as the sample card count.
        fieldSpecs[24] = new FieldSpec("CARDS", "cardsKey",  3);
        // Type 5 sends the value to personName rather than into the record map; applyRecord uses
        // it as the person's key.
        fieldSpecs[25] = new FieldSpec("NAME", null,         5);
        fieldSpecs[26] = new FieldSpec("BIO", "bioKey",      10);
        // Type 4 stores "1" under its key, and applyRecord tests for these keys to choose delete,
        // modify or replace.
        fieldSpecs[27] = new FieldSpec("DELETE", "delete", 4);
        fieldSpecs[28] = new FieldSpec("MODIFY", "modify", 4); // Use same as delete; same logic
        fieldSpecs[29] = new FieldSpec("REPLACE", "replace", 4);// Use same as delete; same logic
        // Type 6 reads no value; only the line break is skipped.
        fieldSpecs[30] = new FieldSpec("CODE", null,         6);
    }

    //----------------------------------------------------------------------------------------------
    // Build HTML for the About panel

    public static StringBuilder buildAboutHtml()
    {
        StringBuilder html = new StringBuilder();

        // A rule goes before the first deck and after each one, so N decks give N+1 rules.
        html.append("<hr>\n\n");
        // Loop through decks, and display card icons with marketing bumpf

        for (int i = 0; i < decks.size(); i++)
        {
            // Samples are excluded here, so each deck's marketing text is cut at its cards marker.
            appendDeckHtml((HashMap)decks.get(i), html, false);
            html.append("<hr>\n\n");
        }
        return html;
    }

    //----------------------------------------------------------------------------------------------
    // Collect all the matching field values from all the decks

    private static void collectValues(HashMap map, String fieldKey)
    {
        // Each field holds a comma-separated list, and every name becomes a key of map, so names
        // repeated across decks collapse into one. Parts are not trimmed: "A, B" yields "A" and "
        // B".
        for (int i = 0; i < decks.size(); i++)
        {
            HashMap deck = (HashMap)decks.get(i);
            String  val = (String)deck.get(fieldKey);
            // Decks where the field is missing or empty add nothing.
            if ((val != null) && (val.length() > 0))
            {
                String[] names = val.split(",");
                for (int j = 0; j < names.length; j++)
                    if (map.get(names[j]) == null) map.put(names[j], "yes");
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Return the index of the Amazon country to display for this locale.

    private static int amazonZoneIndex()
    {
        // The country of the default locale picks the zone. The zone selects both the URL base and
        // the badge image name. For example, AT gives 3, and any country not listed gives 0.
        String countryCode = Locale.getDefault().getCountry();

        if (countryCode.equals("CA"))
            return 1;
        else if (countryCode.equals("FR"))
            return 2;
        else if (countryCode.equals("DE") || countryCode.equals("AT") ||
                 countryCode.equals("CH"))
            return 3;
        else if (countryCode.equals("IT"))
            return 4;
        else if (countryCode.equals("JP"))
            return 5;
        else if (countryCode.equals("MX"))
            return 6;
        else if (countryCode.equals("ES"))
            return 7;
        else if (countryCode.equals("GB") || countryCode.equals("IE"))
            return 8;
        else
            return 0;
    }

    //----------------------------------------------------------------------------------------------
    // Return the Amazon URL to use for the given zone (from amazonZoneIndex()).

    private static String amazonUrlBase(int zoneIndex)
    {
        // Any index other than 1 to 8 falls through to the default base.
        switch (zoneIndex)
        {
            // @formatter:off
            case 1:  return "http://www.amazon.ca/dp";
            case 2:  return "http://www.amazon.fr/gp/product";
            case 3:  return "http://www.amazon.de/gp/product";
            case 4:  return "http://www.amazon.it/gp/product";
            case 5:  return "http://www.amazon.co.jp/dp";
            case 6:  return "http://www.amazon.com.mx/dp/product";
            case 7:  return "http://www.amazon.es/gp/product";
            case 8:  return "http://www.amazon.co.uk/gp/product";

            case 0:
            default: return "http://www.amazon.com/dp"; // US
            // @formatter:on
        }
    }

    //----------------------------------------------------------------------------------------------
    // Append one entry to HTML being built

    public static void appendDeckHtml(HashMap deck, StringBuilder html,
                                      boolean includeSamples)
    {
        String  tmp;
        // The store key is either a package name starting with "com.", turned into a Play Store
        // URL below, or a complete URL used as given.
        String  storeKey = (String)deck.get("storeKey");

        String  path = (String)deck.get("path");
        // Relative asset paths get "../" so they resolve from the HTML page's folder; paths
        // starting with '/' are kept as they are.
        if (path.charAt(0) != '/')
            path = "../" + path;

        // Get the marketing blurb.  Then remove the cards section, if we aren't including sample cards

        String marketingText = Assets.getLocalizedValue(deck, "marketingKey");
        // The "<!--CARDS-->" marker splits the blurb from its sample section. Without samples,
        // everything from the marker onward is dropped; with no marker, the text is kept whole.
        if (!includeSamples)
        {
            int pos = marketingText.indexOf("<!--CARDS-->");
            if (pos >= 0)
                marketingText = marketingText.substring(0, pos);
        }

        // Credits and links

        html.append(String.format("<div style=\"text-align:center;\">\n<img src=\"%s/%s\" alt=\"%s\"><br>\n<span style=\"font-size:140%%;\">%s</span><br>\n%s<br>\n",
                path, deck.get("iconKey"), deck.get("sortKey"),
                Assets.getLocalizedValue(deck, "title"), deck.get("creditsKey")));

        // If this is the LSCatalog app, include Amazon button

        if (TarotApp.isCatalog)
        {
            tmp = (String)deck.get("amazonKey");
            if ((tmp != null) && (tmp.length() > 0))
            {
                int zone = amazonZoneIndex();
                String[] amk = tmp.split(",");
                if (amk.length > 1)
                {
                    if (zone == 0)
                        tmp = amk[0];
                    else
                        tmp = amk[1];
                }
                html.append(String.format(
                        "&nbsp;<br>\n<a href=\"%s/%s/\"><img src=\"../%s%d@2x.png\" alt=\"Amazon\"></a><br>\n\n",
                        amazonUrlBase(zone), tmp, "LSCatalog/Amazon-zone-", zone));
            }
        }

        // If this is not the LSStore app, include Google Play button

        if (!TarotApp.isStore && (storeKey != null))
        {
            // The badge image folder depends on the app variant. The sampler check comes first, so
            // it wins if both flags are set.
            String prefix = "Store";
            if (TarotApp.isSampler)
                prefix = "Sampler";
            else if (TarotApp.isCatalog)
                prefix = "LSCatalog";

            // This converts package names the same way getStoreUrl does.
            html.append(String.format(
                    "&nbsp;<br>\n<a href=\"%s\"><img src=\"../%s/GoogleStoreBadge@2x.png\" alt=\"Play Store\"></a><br>\n",
                    (storeKey.startsWith("com."))
                            ? "https://play.google.com/store/apps/details?id=" + storeKey
                            : storeKey,
                    prefix));
        }
        html.append("</div>\n\n");

        // Marketing bumpf

        html.append(marketingText);
        html.append("\n\n");

        // If appropriate, display sample cards.  Get a random order, so they are different every time

        if (includeSamples && (deck.get("cardsKey") != null))
        {
            // CARDS was stored as a decimal string. The count of images emitted equals it, each
            // number drawn from a freshly shuffled ShuffleOrder of that size, so the order differs
            // between calls.
            int count = Integer.parseInt((String)deck.get("cardsKey"));
            ShuffleOrder shuff = new ShuffleOrder(count);
            shuff.shuffle();

            html.append("<p style=\"text-align:center;\">\n");
            for (int i = 0; i < count; i++)
            {
                int v = shuff.draw();
                tmp = v + "";
                // Numbers are padded to two digits, so 7 gives C07.jpg while 12 gives C12.jpg.
                if (tmp.length() < 2)
                    tmp = "0" + tmp;
                // Sample images are found under the deck's id folder, not under its asset path.
                html.append("<img src=\"" + deck.get("id") + "/C" + tmp + ".jpg\" alt=\"card " + v + "\">\n");
            }
            html.append("</p>\n\n");
        }
    }

    //----------------------------------------------------------------------------------------------

    public static HashMap getPerson(String key)
    {
        // Returns null for a name with no person record; keys are NAME values.
        return (HashMap)persons.get(key);
    }

    //----------------------------------------------------------------------------------------------

    public static HashMap getDeck(String key)
    {
        // Returns null for an unknown id.
        return (HashMap)decksById.get(key);
    }

    //----------------------------------------------------------------------------------------------
    // Generate the 'custom' tags in the Credits html.

    public static String buildCreditsHtml()
    {
        StringBuilder html = new StringBuilder();

        if (TarotApp.isCatalog)
        {
            // For the catalog, only the title and the copyright are included

            for (int i = 0; i < decks.size(); i++)
            {
                HashMap deck = (HashMap)decks.get(i);
                String cr = (String)deck.get("copyrightKey");
                if (cr.startsWith("<p>"))
                    cr = cr.substring(3);
                if (cr.endsWith("</p>"))
                    cr = cr.substring(0, cr.length()-4);

                html.append(String.format("<p>%s %s</p>\n\n", Assets.getLocalizedValue(deck, "title"), cr));
            }
        }
        else
        {
            html.append("<hr>\n\n");

            // Otherwise show the title, the credits and the copyright of each deck

            for (int i = 0; i < decks.size(); i++)
            {
                HashMap deck = (HashMap)decks.get(i);
                html.append(String.format(
                        "<h3 style=\"font-family:Cochin;\"><b>%s<br>%s</b></h2>\n\n%s\n\n<hr>\n\n",
                        deck.get("title"), deck.get("creditsKey"), deck.get("copyrightKey")));
            }
        }
        return html.toString();
    }

    //----------------------------------------------------------------------------------------------

    public static ArrayList getDecks()
    {
        // This returns the live shared list, so a caller that changes it changes what every other
        // method sees.
        return decks;
    }

    //----------------------------------------------------------------------------------------------
    // Return a list of the decks matching a particular author or artist key

    public static ArrayList findByAuthorOrArtist(String name)
    {
        // Matching is by substring on the whole field, so a name matches inside a comma-separated
        // list or within a longer name. Each deck is added at most once, in sorted deck order.
        ArrayList list = new ArrayList();

        for (int i = 0; i < decks.size(); i++)
        {
            HashMap deckInfo = (HashMap)decks.get(i);
            if ((((String)deckInfo.get("authorKey")).indexOf(name) >= 0) ||
                (((String)deckInfo.get("artistKey")).indexOf(name) >= 0))
            {
                list.add(deckInfo);
            }
        }
        return list;
    }

    //----------------------------------------------------------------------------------------------
    // Return the index in the array of a deck with the ID of the given new record, or -1 if not found

    private static int indexOfDeck(ArrayList list, HashMap deckInfo)
    {
        // Records are matched only by their "id" field, and the first deck with that id is chosen.
        String key = (String)deckInfo.get("id");
        if (key == null)
        {
            // Without an id no deck can be targeted, so the delete, modify or replace is dropped.
            Log.e("DeckInfo", "Missing deckInfo ID on delete/replace/modify!");
            return -1;
        }

        for (int i = 0; i < list.size(); i++)
        {
            String tmp = (String)(((HashMap)list.get(i)).get("id"));
            if ((tmp != null) && tmp.equals(key))
                return i;
        }
        return -1;
    }

    //----------------------------------------------------------------------------------------------
    // Parse the records of one deck-info file.
    // PERSON records go into personMap, deck records into 'decks'

    private static void loadDeckInfo(Tokenizer tok, String path, ArrayList decks,
                                     HashMap personMap)
    {
        if (tok == null)
        {
            Log.e("DeckInfo", "tok is null in loadDeckInfo!");
            return;
        }
        // fieldSpecs must exist before the token names are copied below.
        initFieldSpecs();

        HashMap deckInfo = null;
        String personName = null;
        int cmd;
        String tmp;
        // Collects the two-letter language codes seen. fillDefaults turns them into the record's
        // langSpec and then clears the map.
        HashMap langs= new HashMap();
        // tokNames mirrors fieldSpecs index for index, so the index from consumeAny selects the
        // matching FieldSpec.
        String[]  tokNames = new String[fieldSpecs.length];
        boolean isPerson = false;

        for (int i = 0; i < fieldSpecs.length; i++)
            tokNames[i] = fieldSpecs[i].tokenName;

        while (!tok.atEnd())
        {
            cmd = tok.consumeAny(tokNames);
            if (cmd >= 0)
            {
                FieldSpec fs = fieldSpecs[cmd];
                String key = fs.storeKey;

                // Peek for a language modifier

                if ((key != null) && ((fs.flags&8) != 0) && (tok.peek() == '.'))
                {
                    // Consumes the '.' so readIdentifier starts at the language code.
                    tok.next();

                    tmp = tok.readIdentifier();
                    if ((tmp != null) && (tmp.length() == 2))
                    {
                        key += "." + tmp;
                        langs.put(tmp, "x");
                    }
                    else
                        Log.e("DeckInfo", "Expected language modifier, got '" + tmp + "' on line " +
                              tok.getLine());
                }

                switch (fs.flags & 7)
                {
                    case 0:     // DECK-INFO or PERSON starts a new record

                        tok.skipLineBreak();

                        // A record is complete only when the next header or the end of the file
                        // arrives, so the previous one is applied here.
                        if (deckInfo != null)
                        {
                            applyRecord(deckInfo, isPerson, personName, decks, personMap,
                                        tok.getLine(), langs);
                            personName = null;
                        }
                        deckInfo = new HashMap();
                        deckInfo.put("path", path);
                        // cmd is the index of the matched spec: 0 is DECK-INFO and 1 is PERSON.
                        isPerson = cmd == 1;    // index of PERSON
                        // continue bypasses the shared skipLineBreak below, since the line break
                        // was already skipped above.
                        continue;

                    case 1:     // Quoted text

                        if (tok.next() != '=')
                            Log.e("DeckInfo", "Expected '=' after '" + fs.tokenName + "' on line " +
                                  tok.getLine());
                        else if (fs.storeKey != null)
                        {
                            tmp = tok.readQuoted();
                            // Empty quoted values are not stored, so the key stays absent and
                            // fillDefaults can still supply a default.
                            if ((tmp != null) && (tmp.length() > 0))
                                deckInfo.put(key, tmp);
                        }
                        break;

                    case 2:     // Block of text on the following lines

                        // The value is the whole following line, taken as returned by readLine.
                        tok.skipLineBreak();
                        tmp = tok.readLine();
                        if (tmp != null)
                            deckInfo.put(key, tmp);
                        continue;

                    case 3:     // Number

                        if (tok.next() != '=')
                            Log.e("DeckInfo", "Expected '=' after '" + fs.tokenName + "' on line " +
                                  tok.getLine());
                        else if (fs.storeKey != null)
                        {
                            // The value is re-formatted through Integer.toString, so the stored
                            // string is the canonical decimal form of what readInt returned.
                            tmp = Integer.toString(tok.readInt());
                            deckInfo.put(key, tmp);
                        }
                        break;

                    case 4:     // DELETE, MODIFY or REPLACE

                        tok.skipLineBreak();

                        if (deckInfo != null)
                            deckInfo.put(key, "1");
                        else
                            Log.e("DeckInfo", "'" + fs.tokenName + "' outside of record on line " +
                                  tok.getLine());
                        // The marker applies to the record currently open, whether it is a deck or
                        // a person.
                        continue;

                    case 5:     // Person's NAME

                        if (tok.next() != '=')
                            Log.e("DeckInfo", "Expected '=' after '" + fs.tokenName + "' on line " +
                                  tok.getLine());
                        tmp = tok.readQuoted();
                        // Only a non-empty name is kept; a second NAME in the same record
                        // overrides the first.
                        if ((tmp != null) && (tmp.length() > 0))
                            personName = tmp;
                        break;

                    case 6:     // CODE
                        break;

                    default:

                        Log.e("DeckInfo", "Unknown token type on line " + tok.getLine());
                        continue;
                }
                // After a '=' value, the rest of the line break is consumed here for types 1, 3, 5
                // and 6.
                tok.skipLineBreak();
            }
            else    // Unrecognized command, ignore and continue
            {
                // Unrecognised lines are skipped whole. Blank lines and lines starting with '#'
                // are ignored silently; others are logged.
                tmp = tok.readRestOfLine();
                if ((tmp.length() > 0) && (tmp.charAt(0) != '#'))
                    Log.e("DeckInfo", "Unknown command '" + tmp + "' on line " + tok.getLine());
            }
        }
        // The last record has no following header, so it is applied once the input ends.
        if (deckInfo != null)
            applyRecord(deckInfo, isPerson, personName, decks, personMap, tok.getLine(), langs);
    }

    //----------------------------------------------------------------------------------------------
    // Return all author and artist names, or null if no decks are loaded

    public static String[] getCreatorNames()
    {
        if (decks != null)
        {
            HashMap temp = new HashMap();
            String[] ret;

            // Authors and artists go into one map, so a person credited in both roles appears
            // once.
            collectValues(temp, "authorKey");
            collectValues(temp, "artistKey");
            ret = (String[]) temp.keySet().toArray(new String[temp.size()]);

            // Sort by last word, then by the whole name
            Arrays.sort(ret, 0, ret.length, new Comparator()
            {
                // Names are ordered by their last space-separated word, case-insensitively. Ties
                // are broken by the full name, so every name ending in "Bell" comes before any
                // ending in "Cole", whatever the first words.
                private int compareByLastWord(String s1, String s2)
                {
                    String w1 = s1;
                    String w2 = s2;
                    int pos = s1.lastIndexOf(' ');
                    if (pos >= 0) w1 = s1.substring(pos+1);
                    pos = s2.lastIndexOf(' ');
                    if (pos >= 0) w2 = s2.substring(pos+1);
                    int ret = w1.compareToIgnoreCase(w2);
                    if (ret == 0)
                        ret = s1.compareToIgnoreCase(s2);
                    return ret;
                }
                @Override
                public int compare(Object obj1, Object obj2)
                {
                    return compareByLastWord((String) obj1, (String) obj2);
                }
            });
            return ret;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Expand placeholders of the form
    //
    //      ###ABOUT###
    //      ###CREDITS###
    //      ###PLATFORM###
    //      ###STORE-URL-id###
    //      ###VERSION#DATE###
    //----------------------------------------------------------------------------------------------

    public static String expandPlaceholders(String html, Context ctx)
    {
        final String THL = "###";
        int htmlLen = html.length();
        int ptr = 0;
        int pos = html.indexOf(THL);

        // Text with no "###" is returned unchanged, without copying.
        if (pos < 0) return html;

        StringBuilder sb = new StringBuilder();

        while (true)
        {
            // Find tokens

            sb.append(html.substring(ptr, pos));

            // pos now points just past the opening delimiter; if nothing follows it, the loop
            // ends.
            pos += 3;
            if (pos >= htmlLen) break;

            boolean matched = true;

            // Tests are grouped by the initial letter of the token

            switch (html.charAt(pos))
            {
                case 'A':    // ###ABOUT###

                    if (html.substring(pos, htmlLen).startsWith("ABOUT###"))
                    {
                        // 8 covers "ABOUT" plus the closing delimiter, so pos lands on the text
                        // after the placeholder.
                        pos += 8;
                        sb.append(buildAboutHtml());
                    }
                    else
                        matched = false;
                    break;

                case 'C':    // ###CREDITS###

                    if (html.substring(pos, htmlLen).startsWith("CREDITS###"))
                    {
                        pos += 10;
                        sb.append(buildCreditsHtml());
                    }
                    else
                        matched = false;
                    break;

                case 'S':   // ###STORE-URL-id###

                    if (html.substring(pos, htmlLen).startsWith("STORE-URL-"))
                    {
                        pos += 10;
                        // The id is the run of letters after the prefix, so a digit, dot or '#'
                        // ends it. The three characters that follow are skipped as the closing
                        // delimiter.
                        int ph = pos;
                        while ((pos < htmlLen) && Character.isLetter(html.charAt(pos)))
                            pos++;
                        sb.append(getStoreUrl(html.substring(ph, pos)));
                        pos += 3;
                    }
                    else
                        matched = false;
                    break;

                case 'V':   // ###VERSION#DATE###

                    if (html.substring(pos, htmlLen).startsWith("VERSION#DATE###"))
                    {
                        pos += 15;

                        // The version comes from the package info, falling back to "<unknown>" if
                        // the package can't be found.
                        String vers = "<unknown>";
                        try
                        {
                            vers = ctx.getPackageManager().getPackageInfo(
                                    ctx.getPackageName(), 0).versionName;
                        }
                        catch (PackageManager.NameNotFoundException ignored)
                        {
                        }

                        // Get build date from the class dex entry in the APK's ZIP file.

                        String date;
                        try
                        {
                            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
                                    ctx.getPackageName(), 0);
                            // The build date is the stored modification time of the classes.dex
                            // entry in the installed package file, formatted as a locale date with
                            // the year.
                            ZipFile zf = new ZipFile(ai.sourceDir);
                            ZipEntry ze = zf.getEntry("classes.dex");
                            long time = ze.getTime();
                            DateFormat.getInstance().format(new Date(time));
                            date =  DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_DATE|
                                    DateUtils.FORMAT_SHOW_YEAR);
                            zf.close();
                        }
                        catch(Exception ignored)
                        {
                            date = "<unknown>";
                        }
                        // The version and date fill the two arguments of the version_date resource
                        // format.
                        sb.append(String.format(ctx.getString(R.string.version_date), vers, date));
                    }
                    else
                        matched = false;
                    break;

                case 'P':
                    if (html.substring(pos, htmlLen).startsWith("PLATFORM###"))
                    {
                        pos += 11;
                        // Replaced with a fixed string.
                        sb.append("Apple");
                    }
                    else
                        matched = false;
                    break;

                default:
                    matched = false;
                    break;
            }

            // If no match, put the opening delimiter back on the buffer

            if (!matched)
                sb.append("###");

            // If we've consumed the input, then we're finished.

            if (pos >= htmlLen) break;

            // Set 'ptr' to the start of the next token, and 'pos' to the end of that token

            ptr = pos;
            // With no further delimiter, pos is set to the end, so the next pass copies the
            // remaining text and then stops at the length check.
            pos = html.indexOf("###", ptr);
            if (pos < 0)
                pos = htmlLen;
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------------
    // Read info about all decks & persons

    public static void loadDecks()
    {
        // listOfType returns indexes into Assets.getEntries(). With none, decks becomes null, but
        // decksById and persons keep their earlier values.
        ArrayList ids = Assets.listOfType("DINFO");
        if ((ids == null) || (ids.size() < 1))
        {
            decks = null;
            return;
        }

        ArrayList assets = Assets.getEntries();
        ArrayList infoList = new ArrayList();
        HashMap personDB = new HashMap();

        // For each deck, read info and add to list

        for (Object idObj : ids)
        {
            int idx = (Integer)idObj;
            HashMap assetEntry = (HashMap)assets.get(idx);

            // The file is located by the entry's id, while the entry's "path" is recorded in every
            // record for image URLs.
            String path = Assets.getFileName((String)assetEntry.get("id"));
            Tokenizer tok = new Tokenizer(Assets.readText(path));
            // Files with no text are logged and skipped.
            if (tok.atEnd())
                Log.e("DeckInfo", "DeckInfo not found for ID " + assetEntry.get("id"));
            else
                loadDeckInfo(tok, (String)assetEntry.get("path"), infoList, personDB);
        }
        // Decks are sorted case-insensitively by sortKey, which fillDefaults sets from the title
        // when it is missing.
        Collections.sort(infoList, new Comparator()
        {
            private int compareSortKeys(HashMap o1, HashMap o2)
            {
                String  s1, s2;
                s1 = (String) o1.get("sortKey");
                s2 = (String) o2.get("sortKey");
                return s1.compareToIgnoreCase(s2);
            }
            @Override
            public int compare(Object obj1, Object obj2)
            {
                return compareSortKeys((HashMap) obj1, (HashMap) obj2);
            }
        });

        decks = infoList;

        // Index the decks by ID
        HashMap byId = new HashMap();
        for (int i = 0; i < decks.size(); i++)
        {
            HashMap info = (HashMap)decks.get(i);
            // Decks are indexed after sorting, so with duplicate ids the one later in sorted order
            // is kept.
            byId.put((String)info.get("id"), info);
        }
        decksById = byId;
        persons = personDB;
    }

    //----------------------------------------------------------------------------------------------
    // Called when a complete record has been collected. This applies it to the deck list or to
    // the person map

    private static void applyRecord(HashMap deckInfo, boolean isPerson, String personName,
                                    ArrayList list, HashMap persons, int line, HashMap langs)
    {

        // The markers are tested in the order delete, modify, replace, so a record carrying
        // several of them takes the first that applies; a record with none is an insert.
        if (isPerson)
        {
            if (personName == null)
                Log.e("DeckInfo", "PERSON record missing NAME on line " + line);
            else if (deckInfo.get("delete") != null)
            {
                if (persons.get(personName) == null) Log.e("deckInfo", "Deleting person " + personName + " does not exist!");
                else  persons.remove(personName);
            }
            else if (deckInfo.get("modify") != null)
            {
                HashMap person = (HashMap) persons.get(personName);
                if (person == null)
                {
                    Log.e("deckInfo", "Modifying person " + personName + " does not exist!");
                    return;
                }
                // Every key except "path" is copied onto the existing person, the marker key
                // included. Fields absent from the new record keep their old values.
                Iterator i = deckInfo.keySet().iterator();
                while (i.hasNext())
                {
                    String key = (String) i.next();
                    if (!key.equals("path")) person.put(key, (String)deckInfo.get(key));
                }
            }
            else if (deckInfo.get("replace") != null)
            {
                // Replace stores the new record even when none existed, after logging.
                HashMap oldPerson = (HashMap) persons.get(personName);
                if (oldPerson == null) Log.e("deckInfo", "Replacing person " + personName + " does not exist!");
                persons.put(personName, deckInfo);
            }
            else
            {
                // Inserting a name that already exists overwrites it, after logging.
                if (persons.get(personName) != null) Log.e("deckInfo", "Inserting person " + personName + " already exists!");
                persons.put(personName, deckInfo);
            }
        }
        else
        {
            // Deck operations on an id that isn't in the list are dropped without a log;
            // indexOfDeck logs only a missing id.
            if (deckInfo.get("delete") != null)
            {
                int ix = indexOfDeck(list, deckInfo);
                if (ix >= 0) list.remove(ix);
            }
            else if (deckInfo.get("modify") != null)
            {
                int ix = indexOfDeck(list, deckInfo);
                if (ix >= 0)
                {
                    // The merged deck is not passed through fillDefaults again, so its langSpec,
                    // sortKey and credits defaults stay as they were.
                    HashMap oldDeckInfo = (HashMap) list.get(ix);
                    Iterator i = deckInfo.keySet().iterator();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        if (!key.equals("path")) oldDeckInfo.put(key, (String) deckInfo.get(key));
                    }
                };
            }
            else if (deckInfo.get("replace") != null)
            {
                int ix = indexOfDeck(list, deckInfo);
                if (ix >= 0)
                {
                    // The replacement gets defaults and takes the old deck's slot; loadDecks sorts
                    // the list afterwards.
                    fillDefaults(deckInfo, line, langs);
                    list.set(ix, deckInfo);
                }
            }
            else
            {
                // New decks are appended without checking whether their id already exists.
                fillDefaults(deckInfo, line, langs);
                list.add(deckInfo);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Return the store URL for a given deck ID, or null if not found

    public static String getStoreUrl(String id)
    {
        // Returns null before loadDecks has indexed decks, for an unknown id, or for a deck
        // without a store key.
        if (decksById == null) return null;

        HashMap deck = (HashMap) decksById.get(id);
        if (deck == null) return null;
        String url = (String) deck.get("storeKey");
        if (url != null && url.startsWith("com."))
            url = "https://play.google.com/store/apps/details?id=" + url;
        return url;
    }

    //----------------------------------------------------------------------------------------------
    // Return all tag names sorted by their translations, or null if no decks are loaded

    public static String[] getTagNames()
    {
        if (decks != null)
        {
            HashMap temp = new HashMap();
            String[] ret;

            // Tags are comma-separated in each deck's TAGS field, and duplicates collapse.
            collectValues(temp, "tagsKey");

            ret = (String[]) temp.keySet().toArray(new String[temp.size()]);

            // Tags are sorted by display text, so the order follows the current language's
            // translations.
            Arrays.sort(ret, 0, ret.length, new Comparator()
            {
                private int compareTags(String s1, String s2)
                {
                    // Tag names are translated, so it's OK just to compare by those
                    return translateTag(s1).compareToIgnoreCase(translateTag(s2));
                }

                @Override
                public int compare(Object obj1, Object obj2)
                {
                    return compareTags((String) obj1, (String) obj2);
                }
            });

            return ret;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Translate a tag for display.  If there's no entry in the translation resource for the tag,
    // then it isn't translated.

    public static String translateTag(String tag)
    {
        if (tagTranslations == null)
        {
            // The map is built on first use from the app context's resources and kept for later
            // calls.
            tagTranslations = new HashMap();
            String[] trans = TarotApp.getAppContext().getResources().getStringArray(R.array.tag_translations);
            for (String aTransStr : trans)
            {
                // Each entry has the form "tag->text", for example "a->b" maps a to b. Entries
                // that do not split into exactly two parts are skipped.
                String[] bits = aTransStr.split("->");
                if (bits.length != 2) continue;
                tagTranslations.put(bits[0], bits[1]);
            }
        }
        String ret = (String)tagTranslations.get(tag);
        // Tags without a translation are shown as they are.
        if (ret == null) ret = tag;
        return ret;
    }

    //----------------------------------------------------------------------------------------------
    // Fill in defaults for fields of a deck whose records were found to be valid

    private static void fillDefaults(HashMap deckInfo, int line, HashMap langs)
    {
        // Record the languages seen in this record

        String tmp;
        // The language codes become a comma list; for example, codes fr and de give "fr,de", in
        // HashMap order. Clearing the map lets the next deck record start empty.
        if (langs.size() > 0)
        {
            tmp = "";
            Iterator keys = langs.keySet().iterator();
            while (keys.hasNext())
            {
                String k2 = (String)keys.next();
                if (tmp.length() > 0)
                    tmp += "," + k2;
                else
                    tmp = k2;
            }
            deckInfo.put("langSpec", tmp);
            langs.clear();
        }

        // Report missing fields that a deck must have

        if (deckInfo.get("id") == null)
            Log.e("DeckInfo", "Deck info missing ID on line " + line);

        String langSpec = (String)deckInfo.get("langSpec");
        // If there is no langSpec or a plain title exists, only the plain title is required;
        // otherwise each listed language needs its own "title.xx".
        if ((langSpec == null) || (langSpec.length() == 0) || (deckInfo.get("title") != null))
        {
            if (deckInfo.get("title") == null)
                Log.e("DeckInfo", "Deck info missing TITLE on line " + line);
        }
        else
        {
            String[] langCodes = langSpec.split(",");
            for (String langCode : langCodes)
            {
                if (deckInfo.get("title." + langCode) == null)
                    Log.e("DeckInfo", "Deck info missing TITLE." + langCode + "s on line " + line);
            }
        }

        // Set default sort key from title, if not set

        if (deckInfo.get("sortKey") == null)
        {
            // getLocalizedValue may find a language-suffixed sortKey. If there is none, the
            // localized title is used instead.
            String sortKey = Assets.getLocalizedValue(deckInfo, "sortKey");
            deckInfo.put("sortKey", ((sortKey == null) ? Assets.getLocalizedValue(deckInfo, "title") :
                                                         sortKey));
        }

        // Set default credit lines from "tag lines", if only those exist

        if ((deckInfo.get("creditsKey") == null) && (Assets.getLocalizedValue(deckInfo, "tagLine") != null))
        {
            deckInfo.put("creditsKey", Assets.getLocalizedValue(deckInfo, "tagLine"));
        }
    }

    //----------------------------------------------------------------------------------------------

    private static class FieldSpec
    {
        /**
         * The exact token text matched at the start of a line.
         */
        public String tokenName;
        /**
         * The key in the record map, or null when the value is not kept.
         */
        public String storeKey;
        /**
         * The low 3 bits select the value type handled in loadDeckInfo's switch; bit 8 allows a
         * two-letter language suffix.
         */
        public int    flags;

        public FieldSpec(String tokenName, String storeKey, int flags)
        {
            this.tokenName = tokenName;
            this.storeKey = storeKey;
            this.flags = flags;
        }
    }
}
// END CLASS DeckInfo
//--------------------------------------------------------------------------------------------------
