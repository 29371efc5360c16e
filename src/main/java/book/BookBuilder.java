/*
 * Turns a book source written with "%%%" commands and "@@@" directives into one HTML page, which
 * is built up in a single StringBuilder and returned by render. parse walks the source from start
 * to end. Plain text between commands goes to appendLanguageBlock, which keeps or drops parts of
 * it according to the current language and the tablet flag. Each command reads its attributes
 * through readAttributes and then appends the page skeleton, headings, card pages or spread pages.
 * Headings, cards and spreads each begin with a "<!--PAGE-BREAK-->" comment. For the TOC command,
 * addToc saves the cursor, rescans the whole source to emit links to the anchor ids that the main
 * pass gives its headings, and then restores the cursor.
 */
package book;

import android.util.Log;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.CardMeanings;
import app.cards.LocaleUtil;
import app.cards.Spread;
import app.ui.ViewUtils;

import com.misatra.tarot.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The constructor is private and render is the only public method, so each instance serves exactly
 * one render call.
 */
public class BookBuilder
{
    /**
     * Holds the whole source text. Every offset kept in the other fields indexes into this string.
     */
    private String m_src;
    /**
     * Cursor shared by parse, addToc, readAttributes and the match helpers. Each command reads its
     * attributes starting from here.
     */
    private int m_pos;
    private int m_len;
    /**
     * The 1-based line of m_pos, used only in log messages. advanceTo and restore keep it in step
     * with the cursor.
     */
    private int m_lineno;
    /**
     * A single save slot used by save and restore, so a second save before restore would lose the
     * first position.
     */
    private int m_savedPos;
    private int m_savedLine;
    private StringBuilder m_html;
    /**
     * "lang" is compared with the locale labels in "@@@" directives and in SELECT-LANG attribute
     * blocks, and it is written into the html lang attribute. "langSpec" keeps the raw value given
     * to the BOOK command.
     */
    private Hashtable m_settings;

    /**
     * Sets the size of the ok and done arrays in appendLanguageBlock. Depth 0 is the outer text,
     * so at most seven IF levels can be nested.
     */
    private final int MAX_NESTING = 8;

    /**
     * The "en" default applies to all text and attributes read before a BOOK command sets another
     * language.
     */
    private BookBuilder(String source) {
        m_src = source;
        m_settings = new Hashtable();
        m_settings.put("lang", "en");
        m_lineno = 1;
        m_html = new StringBuilder();
        m_len = m_src.length();
        m_pos = 0;
    }

    /**
     * Makes one pass over the source, appending to m_html until the end of the source or END-BOOK.
     * Text before the first command and between commands is copied through the language filter.
     */
    private void parse()
    {
        int to;
        // These counters give default anchors such as "Section1" and "Chapter2" in source order.
        // addToc counts the same commands in the same order, so its links land on these ids.
        int sectionCount = 0;
        int chapterCount = 0;
        while (m_pos < m_len)
        {
            // Each text run between commands goes through its own appendLanguageBlock call, so an
            // @@@IF opened in one run cannot reach past the next command.
            to = indexOfNextCommand();
            if (to > m_pos)
            {
                appendLanguageBlock(m_pos, to);
                advanceTo(to);
            }
            boolean didCmd = false;
            // Requiring four characters guarantees a letter after "%%%" to switch on. A bare "%%%"
            // at the very end of the source falls to the unknown-command branch below.
            if (m_len-m_pos >= 4 && matchesAt("%%%", m_pos))
            {
                switch (m_src.charAt(m_pos+3))
                {
                case 'B':
                    // %%%BOOK title= langSpec=
                    if (matchesAt("BOOK", m_pos+3))
                    {
                        didCmd = true;
                        // readAttributes moves m_pos past the command and its tab-indented
                        // continuation lines, so the loop resumes on the line after the command.
                        Hashtable attrs = readAttributes();
                        // Set the page language if specified.
                        String langSpec = (String) attrs.get("langSpec");
                        if (langSpec != null && langSpec.length() > 0)
                        {
                            // lang changes only when resolveLanguage returns a non-empty value;
                            // otherwise the previous value, "en" by default, stays. Text before
                            // this command was already filtered with that previous language.
                            m_settings.put("langSpec", langSpec);
                            String lang = LocaleUtil.resolveLanguage(langSpec);
                            if (lang != null && lang.length() > 0)
                            {
                                m_settings.put("lang", lang);
                            }
                        }


                        // The minimal HTML skeleton.
                        m_html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
                        m_html.append("<html lang=\"" + m_settings.get("lang") + "\">\n<head>\n");
                        String title = (String) attrs.get("title");
                        if (title != null && title.length() > 0)
                        {
                            m_html.append("<title>" + title + "</title>\n");
                        }
                        m_html.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n");
                        m_html.append("</head>\n<body>\n\n");
                    }
                    break;
                case 'T':
                    // %%%TOC title=
                    if (matchesAt("TOC", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        if (attrs.get("title") == null)
                        {
                            // A placeholder title keeps the heading renderable, and the log entry
                            // carries the line number of the command.
                            attrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in TOC on line "+m_lineno);
                        }
                        addToc(attrs);
                    }
                    break;
                case 'I':
                    // %%%INTRO title=
                    if (matchesAt("INTRO", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        if (attrs.get("title") == null)
                        {
                            attrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in INTRO on line "+m_lineno);
                        }
                        // The "Intro" anchor is the target of the INTRO link that addToc writes.
                        appendHeading(2, "Intro", (String) attrs.get("title"));
                        m_html.append("&nbsp;<br>\n\n&nbsp;<br>\n\n");
                        // The description of the default deck is appended as it is, right after
                        // the heading.
                        String deckName = Assets.getDefaultId("DECK");
                        CardDeck deck = CardDeck.forName(deckName);
                        m_html.append(deck.deckDesc);
                    }
                    break;
                case 'S':
                    // %%%SECTION
                    if (matchesAt("SECTION", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        if (attrs.get("suit") != null)
                        {
                            // A suit attribute replaces any given title with the deck's name for
                            // that group number. The value must be a decimal integer, or
                            // Integer.parseInt throws.
                            attrs.put("title", CardDeck.forName(Assets.getDefaultId("DECK")).getGroupName(Integer.parseInt((String) attrs.get("suit"))));
                        }
                        if (attrs.get("title") == null)
                        {
                            attrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in SECTION on line "+m_lineno);
                        }
                        // Sections are counted even when they have an explicit anchor. With
                        // section A given anchor=x and section B given none, B still gets
                        // "Section2".
                        sectionCount++;
                        if (attrs.get("anchor") == null)
                        {
                            attrs.put("anchor", "Section"+sectionCount);
                        }
                        appendHeading(3, (String) attrs.get("anchor"), (String) attrs.get("title"));
                    }
                    // %%%SPREAD id= [iflang=]
                    if (matchesWord("SPREAD", m_pos+3))
                    {
                        didCmd = true;
                        addSpreadIfLanguage(readAttributes());
                    }
                    // %%%SPREADS title=
                    if (matchesAt("SPREADS", m_pos+3))
                    {
                        didCmd = true;
                        addSpreads(readAttributes());
                    }
                    // %%%SUIT suit=
                    if (matchesAt("SUIT", m_pos+3))
                    {
                        didCmd = true;
                        // The suit attribute must hold a decimal group number.
                        addSuit(Integer.parseInt((String) readAttributes().get("suit")));
                    }
                    break;
                case 'C':
                    // %%%CARDS majors= minors=
                    if (matchesAt("CARDS", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        if (attrs.get("majors") == null)
                        {
                            attrs.put("majors", "Major Arcana");
                        }
                        if (attrs.get("minors") == null)
                        {
                            attrs.put("minors", "Minor Arcana");
                        }
                        addCards(attrs);
                    }
                    // %%%CARD card= range=
                    if (matchesAt("CARD", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        boolean isRange = false;
                        String range = (String) attrs.get("range");
                        if (range != null)
                        {
                            isRange = true;
                            // range is read as "start-end", so "22-35" appends cards 22 to 35
                            // inclusive. "5" splits into one part and "-1-3" into three parts, and
                            // both are rejected. An accepted range also needs 0 <= start <= end <=
                            // 77.
                            String[] rng = range.split("-");
                            if (rng == null || rng.length != 2)
                            {
                                isRange = false;
                            }
                            else
                            {
                                int start = Integer.parseInt(rng[0]);
                                int end = Integer.parseInt(rng[1]);
                                if (start < 0 || start > end || end > 77)
                                {
                                    isRange = false;
                                }
                                else
                                {
                                    for (int n=start; n<=end; n++)
                                    {
                                        addCard(n);
                                    }
                                }
                            }
                            if (!isRange)
                            {
                                Log.e("BookBuilder", "Invalid %%%CARD range command ("+range+")");
                            }
                        }
                        // Used when there is no range or the range was rejected. card must then be
                        // a decimal number.
                        if (!isRange)
                        {
                            addCard(Integer.parseInt((String) attrs.get("card")));
                        }
                    }
                    // %%%CHAPTER title= $anchor=
                    if (matchesAt("CHAPTER", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable attrs = readAttributes();
                        if (attrs.get("title") == null)
                        {
                            attrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in CHAPTER on line "+m_lineno);
                        }
                        // The same counting rule as for sections applies, so a default anchor
                        // "ChapterN" counts every chapter before it.
                        chapterCount++;
                        if (attrs.get("anchor") == null)
                        {
                            attrs.put("anchor", "Chapter"+chapterCount);
                        }
                        appendHeading(2, (String) attrs.get("anchor"), (String) attrs.get("title"));
                    }
                    break;
                case 'E':
                    // %%%END-BOOK
                    if (matchesAt("END-BOOK", m_pos+3))
                    {
                        didCmd = true;
                        m_html.append("</body>\n</html>\n");
                        // Jumping to the end stops the loop, so nothing after END-BOOK is rendered
                        // or checked.
                        m_pos = m_len;
                    }
                    break;
                }
            }
            // The scan resumes one character later, so the rest of an unrecognised command, for
            // example "%%XYZ", is then copied out as ordinary text.
            if (m_pos<m_len && !didCmd)
            {
                // Error: unhandled case
                Log.e("BookBuilder", "BookBuilder: Error unknown command on line "+m_lineno);
                ++m_pos;
            }
        }
    }

    /**
     * Appends the spread when an id is present and iflang is either absent or equal to the current
     * language. addToc applies the same test, so the table of contents lists exactly the spreads
     * rendered here.
     */
    private void addSpreadIfLanguage(Hashtable attrs)
    {
        String id = (String) attrs.get("id");
        if (id != null)
        {
            String iflang = (String) attrs.get("iflang");
            String lang = (String) m_settings.get("lang");
            if (iflang == null || lang == null || iflang.equals(lang))
            {
                appendSpread(id);
            }
        }
    }

    /**
     * An unknown id appends nothing, not even the page-break marker.
     */
    private void appendSpread(String id)
    {
        Spread spread = Spread.fromId(id);
        if (spread == null)
        {
            return;
        }
        m_html.append("<!--PAGE-BREAK-->\n\n");
        String desc = spread.getDescription();
        Log.e("BookBuilder", "spread ID "+spread+" about["+(desc!=null ? desc.length() : 0)+"]"+(desc!=null ? desc : "[NULL]"));
        if (desc != null)
        {
            // Add anchor to top section heading
            int  start = desc.indexOf("<h");
            if (start >= 0)
            {
                start += 3;
                desc = desc.substring(0, start)+" id=\""+id+"\""+desc.substring(start);
            }
            m_html.append(desc);
        }
        String image = spread.getImage();
        if (image != null)
        {
            m_html.append("<img style=\"text-align:center;\" src=\""+image+"\" alt=\"Spread image\">");
            m_html.append("<br>&nbsp;<br>\n\n");
        }
        // n numbers only the entries that are not significators. Slots S, a, b get the labels "S",
        // "1" and "2".
        int n = 0;
        for (int i=0; i<spread.getSlotCount(); i++)
        {
            String entry = spread.getSlotDescription(i);
            String label;
            if (spread.isSignificator(i))
            {
                label = "S";
            }
            else
            {
                label = ""+(++n);
            }
            // Insert <b>x)</b> after the first <p>
            int pos = entry.indexOf("<p>");
            if (pos >= 0)
            {
                entry = entry.substring(0, pos+3)+"<b>"+label+")</b> "+entry.substring(pos+3);
            }
            else
            {
                entry = "<p><b>"+label+")</b> "+spread.getSlotTitle(i)+"</p>\n\n";
            }
            m_html.append(entry);
            // Combine multiple entries into a
            // single HTML segment.
            while (i<spread.getSlotCount() && spread.isCombine(i))
            {
                i++;
            }
        }
    }

    /**
     * With no spread ids nothing is appended. With one id the spread appears without a "Spreads"
     * heading, which matches the single link addToc writes in that case. With more ids a "Spreads"
     * heading and optional raw content come before every spread.
     */
    private void addSpreads(Hashtable attrs)
    {
        ArrayList ids = findSpreadIds();
        if (ids.size() == 1)
        {
            // If there is a single spread do not
            // print out heading but include the
            // spread on the Spreads page.
            appendSpread((String) ids.get(0));
        }
        else if (ids.size() > 1)
        {
            appendHeading(2, "Spreads", (String) attrs.get("title"));
            String content = (String) attrs.get("content");
            if (content != null)
            {
                m_html.append(content);
            }
            // Add all spreads on the Spreads page.
            for (int i=0; i<ids.size(); i++)
            {
                appendSpread((String) ids.get(i));
            }
        }
    }

    /**
     * deck.getSpreadIds(suit) returns the card numbers of one group. Each card is rendered with
     * the default deck and the default description set.
     */
    private void addSuit(int suit)
    {
        String deckName = Assets.getDefaultId("DECK");
        CardDeck deck = CardDeck.forName(deckName);
        String descrName = Assets.getDefaultId("DESC");
        CardMeanings descr = CardMeanings.forDescription(descrName);
        int[] ids = deck.getSpreadIds(suit);
        for (int i=0; i<ids.length; i++)
        {
            appendCard(ids[i], deck, descr);
        }
    }

    /**
     * Looks up the default deck and description set for each single card, so a range of cards
     * repeats the lookup once per card.
     */
    private void addCard(int id)
    {
        String deckName = Assets.getDefaultId("DECK");
        CardDeck deck = CardDeck.forName(deckName);
        String descrName = Assets.getDefaultId("DESC");
        CardMeanings descr = CardMeanings.forDescription(descrName);
        appendCard(id, deck, descr);
    }

    /**
     * Group order depends on deck.hasMajorsFirst(). When true, group 0 is the majors and the minors
     * heading precedes group 1. When false, the minors heading precedes group 0 and the last group
     * is the majors. Every other group also gets a level-3 heading with anchor "suit"+i, which the
     * TOC links to.
     */
    private void addCards(Hashtable attrs)
    {
        String deckName = Assets.getDefaultId("DECK");
        CardDeck deck = CardDeck.forName(deckName);
        // With groupCount 5 and the majors first: i=0 gets only the Majors heading; i=1 gets the
        // Minors heading and then "suit1"; i=2 to 4 get "suit2" to "suit4". With the majors last,
        // i=0 gets Minors and then "suit0", and i=4 gets Majors.
        for (int i=0; i<deck.groupCount; i++)
        {
            if (i == 1 && deck.hasMajorsFirst() || i == 0 && !deck.hasMajorsFirst())
            {
                appendHeading(2, "Minors", (String) attrs.get("minors"));
                String content = (String) attrs.get("minorsContent");
                if (content != null)
                {
                    m_html.append(content);
                }
            }
            if (i == 0 && deck.hasMajorsFirst() || i == deck.groupCount-1 && !deck.hasMajorsFirst())
            {
                appendHeading(2, "Majors", (String) attrs.get("majors"));
                String content = (String) attrs.get("majorsContent");
                if (content != null)
                {
                    m_html.append(content);
                }
            }
            else
            {
                appendHeading(3, "suit" + i, deck.getGroupName(i));
                String content = (String) attrs.get("content");
                if (content != null)
                {
                    m_html.append(content);
                }
            }
            // The cards of group i follow directly after that group's heading.
            addSuit(i);
        }
    }

    /**
     * The image path is padded to two digits: card 7 gives "CARDS/C07" and card 42 gives
     * "CARDS/C42". Numbers of 100 or more are not padded.
     */
    private void appendCard(int num, CardDeck deck, CardMeanings descr)
    {
        m_html.append("<!--PAGE-BREAK-->\n\n<div style=\"text-align:center;\">\n\n");
        String id = (num<10 ? "0" : "")+num;
        m_html.append("<img src=\"CARDS/C"+id+"\" alt=\""+deck.getCardName(num)+"\">");
        m_html.append("<br>&nbsp;<br>\n\n");
        m_html.append("<h3>"+deck.getCardName(num)+"</h3>\n\n</div>\n\n");
        String desc;
        if (descr.hasFullText(num))
        {
            desc = descr.getCardDescription(num);
        }
        else
        {
            // Prefs.whichMeaning is a static field shared with the rest of the app. It is set to 0
            // only around the getShortText call, and the previous value is put back right after.
            int savedMeaning = Prefs.whichMeaning;
            Prefs.whichMeaning = 0;
            desc = descr.getShortText(num);
            Prefs.whichMeaning = savedMeaning;
        }
        m_html.append(desc);
    }

    /**
     * Returns the finished page. Exceptions from parsing, such as a non-numeric suit, card or
     * grouped value, reach the caller.
     */
    public static String render(String source)
    {
        BookBuilder builder = new BookBuilder(source);
        builder.parse();
        return builder.getHtml();
    }

    /**
     * Writes a "TOC" heading and then a list of links, one for each INTRO, SECTION, SPREAD,
     * SPREADS, CARDS and CHAPTER command in the whole source. These are found in a second scan
     * from offset 0 that emits no body text.
     */
    private void addToc(Hashtable attrs)
    {
        appendHeading(2, "TOC", (String) attrs.get("title"));
        m_html.append("&nbsp;<br>\n\n&nbsp;<br>\n\n");
        m_html.append("<div style=\"text-align:center;\">\n\n");

        // save rewinds the cursor to the start, and the matching restore at the end puts it back
        // after the TOC command. Without that, this scan would leave m_pos at the end and nothing
        // after the TOC would render.
        save();
        // These counters are kept exactly as in parse, so default anchors such as "Section3" name
        // the same headings.
        int sectionCount = 0;
        int chapterCount = 0;
        while (m_pos < m_len)
        {
            int to = indexOfNextCommand();
            // Text is only skipped here, with line counting, and "@@@" directives are not
            // evaluated. A SELECT-LANG inside text therefore has no effect on the links.
            if (to > m_pos)
            {
                advanceTo(to);
            }
            boolean didCmd = false;
            if (m_len-m_pos >= 4 && matchesAt("%%%", m_pos))
            {
                switch (m_src.charAt(m_pos+3))
                {
                case 'S':
                    // %%%SECTION
                    if (matchesAt("SECTION", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        if (cmdAttrs.get("suit") != null)
                        {
                            cmdAttrs.put("title", CardDeck.forName(Assets.getDefaultId("DECK")).getGroupName(Integer.parseInt((String) cmdAttrs.get("suit"))));
                        }
                        if (cmdAttrs.get("title") == null)
                        {
                            cmdAttrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in SECTION on line "+m_lineno);
                        }
                        sectionCount++;
                        if (cmdAttrs.get("anchor") == null)
                        {
                            cmdAttrs.put("anchor", "Section"+sectionCount);
                        }
                        // grouped="k/n" makes the link item k of n. Three sections with "0/3",
                        // "1/3" and "2/3" share one paragraph, with the links separated by <br>. A
                        // value that does not split into two parts writes no link, and both parts
                        // must be integers.
                        if (cmdAttrs.get("grouped") != null)
                        {
                            String[] groupArgs = ((String) cmdAttrs.get("grouped")).split("/");
                            if (groupArgs.length == 2)
                            {
                                appendLinkItem((String) cmdAttrs.get("anchor"), (String) cmdAttrs.get("title"),
                                               Integer.parseInt(groupArgs[0]), Integer.parseInt(groupArgs[1]));
                            }
                        }
                        else
                        {
                            // An ungrouped section gets a level-4 link, which appendLinkHeading
                            // writes as its own paragraph.
                            appendLinkHeading(4, (String)cmdAttrs.get("anchor"), (String)cmdAttrs.get("title"));
                        }
                    }
                    // %%%SPREAD id= [iflang=]
                    if (matchesWord("SPREAD", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        String id = (String) cmdAttrs.get("id");
                        if (id != null)
                        {
                            String iflang = (String) cmdAttrs.get("iflang");
                            String lang = (String) m_settings.get("lang");
                            // This is the same language test as in addSpreadIfLanguage, so a link
                            // appears only for a spread that the main pass renders.
                            if (iflang == null || lang == null || iflang.equals(lang))
                            {
                                appendLinkHeading(4, id, Spread.fromId(id).getTitle());
                            }
                        }
                    }
                    // %%%SPREADS title=
                    if (matchesAt("SPREADS", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        ArrayList ids = findSpreadIds();
                        // Mirrors addSpreads. A single spread links straight to its id, and
                        // several spreads get a "Spreads" link followed by one paragraph of spread
                        // links.
                        if (ids.size() == 1)
                        {
                            Spread spread = Spread.fromId((String) ids.get(0));
                            appendLinkHeading(4, (String) ids.get(0), spread.getTitle());
                        }
                        else if (ids.size() > 1)
                        {
                            m_html.append("&nbsp;<br>\n\n");
                            appendLinkHeading(3, "Spreads", (String) cmdAttrs.get("title"));
                            for (int i=0; i<ids.size(); i++)
                            {
                                Spread spread = Spread.fromId((String) ids.get(i));
                                appendLinkItem((String) ids.get(i), spread.getTitle(), i, ids.size());
                            }
                        }
                    }
                    break;
                case 'I':
                    // %%%INTRO title=
                    if (matchesAt("INTRO", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        if (cmdAttrs.get("title") == null)
                        {
                            cmdAttrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in INTRO on line "+m_lineno);
                        }
                        appendLinkHeading(4, "Intro", (String) cmdAttrs.get("title"));
                    }
                    break;
                case 'C':
                    // %%%CARDS majors= minors=
                    if (matchesAt("CARDS", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        if (cmdAttrs.get("majors") == null)
                        {
                            cmdAttrs.put("majors", "Major Arcana");
                        }
                        if (cmdAttrs.get("minors") == null)
                        {
                            cmdAttrs.put("minors", "Minor Arcana");
                        }
                        String deckName = Assets.getDefaultId("DECK");
                        CardDeck deck = CardDeck.forName(deckName);
                        // Walks the groups in the same order as addCards, so the links target the
                        // "Majors", "Minors" and "suitN" ids that it writes.
                        for (int i=0; i<deck.groupCount; i++)
                        {
                            if (i == 1 && deck.hasMajorsFirst() || i == 0 && !deck.hasMajorsFirst())
                            {
                                m_html.append("&nbsp;<br>\n\n");
                                appendLinkHeading(3, "Minors", (String) cmdAttrs.get("minors"));
                            }
                            if (i == 0 && deck.hasMajorsFirst() || i == deck.groupCount-1 && !deck.hasMajorsFirst())
                            {
                                m_html.append("&nbsp;<br>\n\n");
                                appendLinkHeading(3, "Majors", (String) cmdAttrs.get("majors"));
                            }
                            else
                            {
                                // Minor groups are numbered 0..groupCount-2 out of groupCount-1, so
                                // the first opens the paragraph and the last closes it. With
                                // groupCount 5 and the majors first, groups 1..4 become items 0..3.
                                appendLinkItem("suit"+i, deck.getGroupName(i), i-(deck.hasMajorsFirst() ? 1 : 0), deck.groupCount-1);
                            }
                        }
                    }
                    // %%%CHAPTER title= $anchor=
                    if (matchesAt("CHAPTER", m_pos+3))
                    {
                        didCmd = true;
                        Hashtable cmdAttrs = readAttributes();
                        if (cmdAttrs.get("title") == null)
                        {
                            cmdAttrs.put("title", "UNDER CONSTRUTION");
                            Log.e("BookBuilder", "Missing title in CHAPTER on line "+m_lineno);
                        }
                        chapterCount++;
                        if (cmdAttrs.get("anchor") == null)
                        {
                            cmdAttrs.put("anchor", "Chapter"+chapterCount);
                        }
                        // A spacer line separates each chapter link from the entries above it.
                        m_html.append("&nbsp;<br>\n");
                        appendLinkHeading(3, (String) cmdAttrs.get("anchor"), (String) cmdAttrs.get("title"));
                        break;
                    }
                    break;
                case 'E':
                    // %%%END-BOOK
                    if (matchesAt("END-BOOK", m_pos+3))
                    {
                        didCmd = true;
                        // The scan stops at END-BOOK, just as parse does, so the links cover the
                        // same commands that get rendered.
                        m_pos = m_len;
                    }
                    break;
                }
            }
            // Commands with no table-of-contents entry, such as BOOK, TOC, SUIT and CARD, land
            // here and are passed over one character at a time.
            if (m_pos<m_len && !didCmd)
            {
                ++m_pos;
            }
        }
        restore();
    }

    /**
     * Returns m_len when no command remains, so the caller treats the rest of the source as text.
     */
    private int indexOfNextCommand()
    {
        int pos = m_src.indexOf("%%%", m_pos);
        return pos < 0 ? m_len : pos;
    }

    /**
     * Returns end when no "@@@" starts at or before end, so the caller copies the remainder of the
     * block.
     */
    private int indexOfDirective(int pos, int end)
    {
        int next = m_src.indexOf("@@@", pos);
        if (next < 0 || next > end)
        {
            next = end;
        }
        return next;
    }

    /**
     * The book lists the SPREAD entries whose sortOrder lies in 1000..1999. A missing sortOrder
     * counts as 0 and excludes the entry; a non-numeric one throws. Order follows
     * Assets.listOfType.
     */
    private ArrayList findSpreadIds()
    {
        ArrayList<HashMap<String, String>> entries = Assets.getEntries();
        ArrayList<Integer> entryIndexes = Assets.listOfType("SPREAD");
        ArrayList<String> spreadIds = new ArrayList();
        for (int i=0; i<entryIndexes.size(); i++)
        {
            String sortOrder = entries.get(entryIndexes.get(i)).get("sortOrder");
            int order = 0;
            if (sortOrder != null)
            {
                order = Integer.parseInt(sortOrder);
            }
            // sortOrder "1500" is included, while "999" and "2000" are not.
            if (1000 <= order && order < 2000)
            {
                spreadIds.add(entries.get(entryIndexes.get(i)).get("id"));
            }
        }
        return spreadIds;
    }

    /**
     * A prefix test with a bounds check, so "BOOK" also matches "BOOKS". The callers rely on the
     * order of their tests where keywords share a prefix.
     */
    private boolean matchesAt(String keyword, int loc)
    {
        if (m_len < keyword.length()+loc)
        {
            return false;
        }
        int i;
        for (i=0; i<keyword.length(); i++)
        {
            if (keyword.charAt(i) != m_src.charAt(loc+i))
            {
                break;
            }
        }
        return i == keyword.length();
    }

    /**
     * Like matchesAt, but the next character must not be a letter or digit. "SPREAD" matches
     * "SPREAD\n" or "SPREAD " but not "SPREADS".
     */
    private boolean matchesWord(String keyword, int loc)
    {
        if (m_len < keyword.length()+loc)
        {
            return false;
        }
        int i;
        for (i=0; i<keyword.length(); i++)
        {
            if (keyword.charAt(i) != m_src.charAt(loc+i))
            {
                return false;
            }
        }
        if (loc+i < m_len && Character.isLetterOrDigit(m_src.charAt(loc+i)))
        {
            return false;
        }
        return true;
    }

    /**
     * Moves from one newline to the next so that m_lineno grows once for each newline crossed.
     * Going from 0 to 4 in "a\nb\nc" adds 2.
     */
    private void advanceTo(int to)
    {
        while (m_pos < to)
        {
            int nl = m_src.indexOf('\n', m_pos);
            if (nl < 0 || nl > to)
            {
                m_pos = to;
            }
            else
            {
                m_pos = nl+1;
                m_lineno++;
            }
        }
    }

    /**
     * The command covers its own line plus each following line that starts with a TAB. Attributes
     * are read only from those continuation lines, one name=value per line; anything after the
     * name on the command line is skipped. For "%%%CHAPTER\n\ttitle="Cups"\n\tanchor="c1"\nText"
     * the result is {title=Cups, anchor=c1}, with m_pos left at "Text". A repeated name overwrites
     * the earlier value.
     */
    private Hashtable readAttributes()
    {
        Hashtable result = new Hashtable();
        // Pass 1: Find the end of the command; lines
        // starting with a TAB continue the command.
        int end = m_pos;
        while (true)
        {
            // The inner loop leaves end just past a newline. The outer loop goes on only while the
            // next line begins with a TAB.
            while (end < m_len && m_src.charAt(end++) != '\n')
            { }
            if (end >= m_len || m_src.charAt(end) != '\t')
            {
                break;
            }
            end++;
        }

        // Pass 2: Parse the lines after the command name for assignments.
        int idx = m_pos;
        // Skips the rest of the command line, so attribute parsing starts at its newline.
        while (idx < end && m_src.charAt(idx) != '\n')
        {
            idx++;
        }

        while (true)
        {
            while (idx<end && Character.isWhitespace(m_src.charAt(idx)))
            {
                idx++;
            }
            // Parse attribute name.
            int tokenEnd;
            for (tokenEnd=idx; tokenEnd<end; tokenEnd++)
            {
                if (!Character.isLetterOrDigit(m_src.charAt(tokenEnd)))
                {
                    break;
                }
            }
            // A line that does not begin with a name of letters or digits is skipped whole.
            if (idx < tokenEnd)
            {
                // Got an attribute name...
                String name = m_src.substring(idx, tokenEnd);
                idx = tokenEnd;
                // Skip to the equals sign
                while (idx < end && m_src.charAt(idx) != '=')
                {
                    idx++;
                }
                if (idx < end && m_src.charAt(idx) == '=')
                {
                    // Got an attribute assignment...
                    idx++;
                    // Skip whitespace
                    while (idx < end && Character.isWhitespace(m_src.charAt(idx)))
                    {
                        idx++;
                    }
                    // A quoted value runs to the next quote and cannot itself contain a quote. The
                    // text after the closing quote on that line is ignored.
                    if (idx < end && m_src.charAt(idx) == '"')
                    {
                        // Got opening quotation mark on RHS...
                        idx++;
                        tokenEnd = idx;
                        while (tokenEnd<end && m_src.charAt(tokenEnd) != '"')
                        {
                            tokenEnd++;
                        }
                        // With no closing quote before end, nothing is stored. idx then equals
                        // end, which ends the loop.
                        if (tokenEnd < end && m_src.charAt(tokenEnd) == '"')
                        {
                            result.put(name, m_src.substring(idx, tokenEnd));
                        }
                        idx = tokenEnd;
                    }
                    else if (matchesAt("@@@SELECT-LANG", idx))
                    {
                        boolean found = false;
                        // Scan for labels with matching locales in directive, up to the end of
                        // the command when @@@END-SELECT is missing.
                        while (!found && idx < end)
                        {
                            while (idx < end && m_src.charAt(idx) != '\n')
                            {
                                idx++;
                            }
                            while (idx < end && Character.isWhitespace(m_src.charAt(idx)))
                            {
                                idx++;
                            }
                            if (matchesAt("@@@END-SELECT", idx))
                            {
                                idx += 13;
                                found = true;
                                continue;
                            }
                            int pos = idx;
                            while (pos < end && Character.isLetter(m_src.charAt(pos)))
                            {
                                pos++;
                            }
                            if (idx < pos)
                            {
                                if (m_src.substring(idx, pos).equals(m_settings.get("lang")))
                                {
                                    while (pos < end && Character.isWhitespace(m_src.charAt(pos)))
                                    {
                                        pos++;
                                    }
                                    idx = pos;
                                    while (pos < end && m_src.charAt(pos) != '\n')
                                    {
                                        pos++;
                                    }
                                    result.put(name, m_src.substring(idx, pos));
                                }
                                idx = pos;
                            }
                            else
                            {
                                idx++;
                            }
                        }
                    }
                }
            }
            // Skip to next line
            while (idx < end && m_src.charAt(idx) != '\n')
            {
                idx++;
            }

            if (idx >= end)
            {
                break;
            }
        }

        // Leaves m_pos at the start of the line after the command and counts the lines crossed.
        advanceTo(end);
        return result;
    }

    /**
     * Undoes save. The cursor and line count go back to the values saved before the TOC scan.
     */
    private void restore()
    {
        m_pos = m_savedPos;
        m_lineno = m_savedLine;
    }

    /**
     * Copies text between from and to, keeping or dropping parts by @@@ directives. ok[d] says
     * whether text in the current branch at depth d is copied. done[d] says whether a branch at
     * depth d was already taken, or the enclosing branch is dropped, so later ELIF and ELSE
     * branches are dropped.
     */
    private void appendLanguageBlock(int from, int to)
    {
        int pos = from;
        int depth = 0;
        boolean[] ok = new boolean[MAX_NESTING];
        boolean[] done = new boolean[MAX_NESTING];
        ok[0] = true;
        done[0] = true;

        // With lang "de", "@@@IF-LANG(en)A@@@ELIF-LANG(de)B@@@ELSE C@@@END-IF" works as follows:
        // IF sets ok=false and done=false, ELIF sets ok=true and done=true, ELSE sets ok=false,
        // and END-IF pops the level. Only "B" is copied.
        while (pos < to)
        {
            int next = indexOfDirective(pos, to);
            if (next > pos)
            {
                if (ok[depth])
                {
                    m_html.append(m_src.substring(pos, next));
                }
                pos = next;
            }

            // pos is now pointing at a directive

            boolean didDirective = false;
            if (to-pos >= 4 && matchesAt("@@@", pos))
            {
                switch (m_src.charAt(pos+3))
                {
                case 'E':
                    // @@@ELIF-LANG (locale)
                    if (matchesAt("ELIF-LANG", pos+3))
                    {
                        didDirective = true;
                        // Only the letters after "(" are compared, so "(pt-BR)" compares "pt".
                        // Anything up to ")" is then skipped.
                        while (pos < to && m_src.charAt(pos) != '(')
                        {
                            pos++;
                        }
                        pos++;
                        int tokenEnd = pos;
                        while (tokenEnd < to && Character.isLetter(m_src.charAt(tokenEnd)))
                        {
                            tokenEnd++;
                        }
                        if (tokenEnd > pos)
                        {
                            boolean eq = m_src.substring(pos, tokenEnd).equals(m_settings.get("lang"));
                            if (depth > 0)
                            {
                                ok[depth] = eq && !done[depth];
                                // This branch is taken only if no earlier branch at this level
                                // matched; done then remembers the match.
                                done[depth] |= eq;
                            }
                            else
                            {
                                Log.e("BookBuilder", "@@@ELIF-LANG without matching @@@IF!");
                            }
                        }
                        else
                        {
                            Log.e("BookBuilder", "Invalid argument to @@@ELIF-LANG!");
                        }
                        while (tokenEnd < to && m_src.charAt(tokenEnd) != ')')
                        {
                            tokenEnd++;
                        }
                        tokenEnd++;
                        pos = tokenEnd;
                    }
                    // @@@ELSE
                    if (matchesAt("ELSE", pos+3))
                    {
                        didDirective = true;
                        // Skips the seven characters of "@@@ELSE". The branch is copied only if no
                        // earlier branch at this level was taken.
                        pos += 7;
                        if (depth > 0)
                        {
                            ok[depth] = !done[depth];
                            done[depth] = true;
                        }
                        else
                        {
                            Log.e("BookBuilder", "@@@ELSE without matching @@@IF!");
                        }
                    }
                    // @@@END-IF
                    if (matchesAt("END-IF", pos+3))
                    {
                        didDirective = true;
                        // Skips the nine characters of "@@@END-IF". At depth 0 nothing is popped
                        // and the stray marker is logged.
                        pos += 9;
                        if (depth > 0)
                        {
                            depth--;
                        }
                        else
                        {
                            Log.e("BookBuilder", "@@@END-IF without matching @@@IF!");
                        }
                    }
                    break;
                case 'S':
                    // @@@SELECT-LANG
                    if (matchesAt("SELECT-LANG", pos+3))
                    {
                        didDirective = true;
                        boolean found = false;
                        // Scan for labels with matching locales in directive, up to the end of
                        // the text block when @@@END-SELECT is missing.
                        while (!found && pos < to)
                        {
                            while (pos < to && m_src.charAt(pos) != '\n')
                            {
                                pos++;
                            }
                            while (pos < to && Character.isWhitespace(m_src.charAt(pos)))
                            {
                                pos++;
                            }
                            if (matchesAt("@@@END-SELECT", pos))
                            {
                                pos += 13;
                                found = true;
                                continue;
                            }
                            int tokenEnd = pos;
                            while (tokenEnd < to && Character.isLetter(m_src.charAt(tokenEnd)))
                            {
                                tokenEnd++;
                            }
                            if (pos < tokenEnd)
                            {
                                if (m_src.substring(pos, tokenEnd).equals(m_settings.get("lang")))
                                {
                                    while (tokenEnd < to && Character.isWhitespace(m_src.charAt(tokenEnd)))
                                    {
                                        tokenEnd++;
                                    }
                                    pos = tokenEnd;
                                    while (tokenEnd < to && m_src.charAt(tokenEnd) != '\n')
                                    {
                                        tokenEnd++;
                                    }
                                    if (ok[depth])
                                    {
                                        m_html.append(m_src.substring(pos, tokenEnd));
                                    }
                                }
                                pos = tokenEnd;
                            }
                        }
                    }
                    break;
                case 'I':
                    // @@@IF-LANG (locale)
                    if (matchesAt("IF-LANG", pos+3))
                    {
                        didDirective = true;
                        while (pos < to && m_src.charAt(pos) != '(')
                        {
                            pos++;
                        }
                        pos++;

                        // Parse locale.
                        int tokenEnd = pos;
                        while (tokenEnd < to && Character.isLetter(m_src.charAt(tokenEnd)))
                        {
                            tokenEnd++;
                        }
                        if (tokenEnd > pos)
                        {
                            // Test locale.
                            boolean eq = m_src.substring(pos, tokenEnd).equals(m_settings.get("lang"));
                            // At the nesting limit the IF is logged and no level is pushed.
                            // Inside a dropped branch every branch of the inner IF is dropped.
                            if (depth < MAX_NESTING-1)
                            {
                                ok[depth+1] = eq && ok[depth];
                                done[depth+1] = eq || !ok[depth];
                                depth++;
                            }
                            else
                            {
                                Log.e("BookBuilder", "Error: Max @@@IF nesting level exceeded! ("+depth+"/"+MAX_NESTING+")");
                            }
                        }
                        else
                        {
                            Log.e("BookBuilder", "Invalid argument to @@@IF-LANG!");
                        }
                        while (tokenEnd < to && m_src.charAt(tokenEnd) != ')')
                        {
                            tokenEnd++;
                        }
                        tokenEnd++;
                        pos = tokenEnd;
                    }
                    // @@@IF-TABLET
                    if (matchesAt("IF-TABLET", pos+3))
                    {
                        didDirective = true;

                        // Skips the twelve characters of "@@@IF-TABLET". The pushed level is kept
                        // only on large screens inside a kept branch, and ELSE and END-IF pair
                        // with it just as with IF-LANG.
                        pos += 12;
                        if (depth < MAX_NESTING-1)
                        {
                            ok[depth+1] = ViewUtils.isLargeScreen && ok[depth];
                            done[depth+1] = ViewUtils.isLargeScreen || !ok[depth];
                            depth++;
                        }
                        else
                        {
                            Log.e("BookBuilder", "Error: Max @@@IF nesting level exceeded! ("+depth+"/"+MAX_NESTING+")");
                        }
                    }
                    break;
                }
            }
            // An unrecognised "@@@" moves the cursor on by one. Its first "@" is dropped, and the
            // rest is copied as text in the next round when the branch is kept.
            if (!didDirective && pos < to)
                pos++;
        }
    }

    private void save()
    {
        m_savedPos = m_pos;
        m_pos = 0;
        m_savedLine = m_lineno;
        m_lineno = 1;
    }

    // Appends a centred heading of the given level.
    // If anchor is not empty the heading tag will
    // include it as id.
    private void appendHeading(int level, String anchor, String title)
    {
        m_html.append("<!--PAGE-BREAK-->\n\n<div style=\"text-align:center;\">\n\n");
        // Headings at level 2 get two spacer lines and those at level 3 get one. Only level 2 and
        // below get the divider image.
        for (int i=0; i<4-level; i++)
        {
            m_html.append("&nbsp;<br>\n\n");
        }
        if (anchor != null && anchor.length() > 0)
        {
            m_html.append("<h"+level+" id=\""+anchor+"\">");
        }
        else
        {
            m_html.append("<h"+level+">");
        }
        m_html.append(title+"</h"+level+">\n\n");
        if (level <= 2)
        {
            m_html.append("<img src=\"BookArt/Divider@2x.png\" alt=\"---\">");
        }
        m_html.append("</div>\n\n");
    }

    /**
     * index is the 0-based index of this link among count. index == 0 opens the paragraph and
     * index == count-1 closes it, so count = 1 gives a complete one-link paragraph. Links in between
     * are separated by <br>.
     */
    private void appendLinkItem(String target, String title, int index, int count)
    {
        if (index == 0)
        {
            m_html.append("<p style=\"line-height:150%;\">");
        }
        m_html.append("<a href=\"#"+target+"\">"+title+"</a>");
        m_html.append(index == count-1 ? "</p>\n" : "<br>");
    }

    /**
     * Level 4 is written as a plain paragraph and other levels as hN. target must match an id
     * written by the main pass for the link to resolve.
     */
    private void appendLinkHeading(int level, String target, String title)
    {
        String element = (level == 4 ? "p" : "h"+level);
        m_html.append("<"+element+"><a href=\"#"+target+"\">"+title+"</a></"+element+">\n\n");
    }

    /**
     * Returns everything appended to m_html so far; render calls it once, after parse.
     */
    private String getHtml()
    {
        return m_html.toString();
    }
}
