/*
 * Loads a book's HTML, splits it into pages at page-break markers, and divides each page into
 * screens for a portrait side and a landscape side. A background LayoutTask walks every page. It
 * measures the text with placeholder images and records where each screen starts and how many
 * screens come before the page, and it reports progress to a PageListener. ensurePageReady lays
 * out a single page on the calling thread when a bookmark reaches it before the task does. A
 * generation counter, raised on resize or relayout, makes outdated layouts stop or leave their
 * pages unmarked. Bookmarks name a position as page, screen index and character offset, and
 * normalize and advance move them across those screen starts, while drawn pages come from a small
 * LRU cache that uses real images.
 */
package book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.util.LruCache;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.LocaleUtil;
import app.ui.ViewUtils;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BookModel {
    /**
     * Multipliers for the 18-unit base text size, indexed by Prefs.fontSize; index 2 gives 18 ×
     * 4/3 = 24 before density is applied.
     */
    public static final float[] TEXT_SCALES = new float[] { 0.75f, 1f, 4f/3f };

    public interface PageListener {
        void onPageReady(int page);
        void onPagesChanged();
    }

    /**
     * One HTML string per page, after the split and after the body tags are trimmed.
     */
    private String[] pages;
    /**
     * Maps each non-empty id attribute value to the index of the page holding it; for a duplicate
     * id, the last page scanned wins.
     */
    private HashMap anchors;
    /**
     * Text field size per side, where index 0 is portrait and index 1 is landscape; it stays 0
     * until setViewSize first sizes that side.
     */
    private int[] widths;
    private int[] heights;
    /**
     * Screen count of the whole book per side, written only when the task finishes every page, -1
     * while unknown.
     */
    private int[] totalPages;
    /**
     * Index of the last page the task has finished per side, -1 before any; getPageNumber answers
     * only up to it.
     */
    private int[] laidOutCount;
    /**
     * Layouts started under an older value abandon their work or leave their pages unmarked.
     */
    private int generation;
    /**
     * Screen layout state indexed by side, then by page.
     */
    private Page[][] pageStates;
    private String basePath;
    private CardDeck deck;
    /**
     * Six hex digits per page taken from a chapter tag, null where the page has none.
     */
    private String[] chapterColors;
    private Point cardSize;
    private int paperColor;

    /**
     * Runs layoutAll off the UI thread; progress and completion reach the listener on the UI
     * thread.
     */
    private class LayoutTask extends AsyncTask<Integer,Integer,Integer> {
        public int layoutWidth;
        public int layoutHeight;

        @Override
        protected Integer doInBackground(Integer... params) {
            return layoutAll(params);
        }

        protected void onProgressUpdate(Integer... params) {
            onLayoutProgress(params);
        }

        protected void onPostExecute(Integer result) {
            onLayoutDone(result);
        }

        /**
         * Expects exactly (side, generation); any other shape gives -1, which onLayoutDone
         * ignores. For pages with 3, 2 and 4 screens, lineOffset becomes 0, 3 and 5, and
         * totalPages becomes 9.
         */
        protected Integer layoutAll(Integer... params) {
            if ((params == null) || (params.length != 2))
                return -1;
            int side = params[0];
            int gen = params[1];
            int globalOffs = 0;
            // Tasks run one at a time, so the measuring images follow this task's side.
            measureResolver.fieldSide = side;
            for (int page=0; page<pages.length; page++) {
                // Placeholder images give the measured text the same image sizes without loading
                // card bitmaps; these spans are separate from the cached drawn ones.
                Spanned pageText = HtmlColors.fromHtml(pages[page], measureResolver, null);
                // Cancellation and generation are checked between steps so an outdated run stops
                // before it writes results or publishes.
                if (cancelled || (gen != generation))
                    return -1;
                pageStates[side][page].layoutText(pageText, layoutWidth, layoutHeight, gen);
                if (cancelled || (gen != generation))
                    return -1;
                pageStates[side][page].lineOffset = globalOffs;
                globalOffs += pageStates[side][page].lineBreaks.length;
                // Set before publishing, so getPageNumber can already number screens on this page.
                laidOutCount[side] = page;
                if (cancelled || (gen != generation))
                    return -1;
                this.publishProgress(page);
            }
            // Written only after every page has completed, so the total is never partial.
            totalPages[side] = globalOffs;
            return side;
        }

        protected void onLayoutDone(Integer side) {
            if ((side >= 0) && (listener != null)) {
                // Fires once per finished side; onPageReady fires per page index as each one
                // completes.
                listener.onPagesChanged();
            }
        }

        protected void onLayoutProgress(Integer... params) {
            if ((params != null) && (params.length > 0) && (listener != null))
                listener.onPageReady(params[0]);
        }
    }

    private Resolver drawResolver = new Resolver();
    private Resolver measureResolver = new Resolver();
    private int side;
    private PageListener listener;

    /**
     * Supplies drawables for img tags. A name of "CARDS/C" plus two characters becomes a deck
     * card, or a green card-sized rectangle in placeholder mode; any other name loads from the
     * book's folder.
     */
    private class Resolver implements HtmlColors.ImageGetter {
        public boolean placeholderMode = false;
        /** The side whose field images are fitted to; -1 takes the view's current side. */
        public int fieldSide = -1;

        @Override
        public Drawable getDrawable(String imgName) {
            Drawable img = null;
            if (imgName.startsWith("CARDS/C") && (imgName.length() == 9)) {
                if (placeholderMode) {
                    ShapeDrawable shape = new ShapeDrawable();
                    img = shape;
                    shape.setIntrinsicWidth(cardSize.x);
                    shape.setIntrinsicHeight(cardSize.y);
                    shape.getPaint().setColor(0xFF00FF00);
                } else {
                    // The length check leaves exactly the two characters after the prefix to be
                    // parsed as the card number.
                    int card = Integer.parseInt(imgName.substring(7));
                    Bitmap cardImg = deck.getCardBitmap(card, 450);
                    img = new BitmapDrawable(TarotApp.getAppResources(), cardImg);
                }
            } else
                img = Assets.loadDrawable(basePath, imgName, placeholderMode, 0);
            if (img == null) {
                Log.e("BookModel", "Image '"+imgName+"' not found!");
                return null;
            }
            Point imgSize = new Point(img.getIntrinsicWidth(), img.getIntrinsicHeight());
            // Names containing @2x are halved; a 400-pixel-wide @2x image at density 2 stays 400 ×
            // 0.5 × 2 = 400 wide.
            float density = (imgName.contains("@2x") ? 0.5f : 1f) * ViewUtils.density;
            imgSize.x = (int) (imgSize.x * density);
            imgSize.y = (int) (imgSize.y * density);
            int fit = (fieldSide >= 0) ? fieldSide : side;
            // The image must fit the field less 5 dp of width and 50 dp of height, and the scale
            // is capped at 1 so images only shrink; the bounds are then rounded to the nearest
            // pixel.
            float scale = ViewUtils.containScale(imgSize, new Point(widths[fit] - ViewUtils.dpToPx(5), heights[fit] - ViewUtils.dpToPx(50)));
            if (scale > 1f)
                scale = 1f;
            img.setBounds(0, 0, (int) (imgSize.x * scale + 0.5), (int) (imgSize.y * scale + 0.5));
            return img;
        }
    }

    private SpanCache spanCache;

    /**
     * Holds the three most recently requested pages; get renders a missing page through create.
     */
    private class SpanCache extends LruCache {
        SpanCache() {
            super(3);
        }

        protected Spanned renderPage(Integer page) {
            return HtmlColors.fromHtml(pages[page], drawResolver, null);
        }

        @Override
        protected Object create(Object o) {
            return renderPage((Integer) o);
        }
    }

    /**
     * lineBreaks holds the character offset where each screen of the page starts, and lineOffset
     * the number of screens on earlier pages, -1 while unknown.
     */
    private class Page {
        public Integer[] lineBreaks;
        int lineOffset;
        boolean laidOut;

        /**
         * Synchronized because the layout task and ensurePageReady on the UI thread may lay out
         * the same page. The laidOut flag makes the second call a no-op. A layout of generation
         * gen, once a resize or relayout has outdated it, leaves the page to be laid out again.
         */
        public synchronized void layoutText(Spanned pageText, int pageWidth, int pageHeight, int gen) {
            if (laidOut)
                return;
            ArrayList<Integer> pageLines = new ArrayList<Integer>();
            pageLines.add(0);
            TextPaint textPaint = new TextPaint();
            BookModel.this.applyTextStyle(textPaint);
            int offset = 0;
            // Each pass lays out the rest of the text at screen height, and the start of the line
            // after the last one reported becomes the next screen's start.
            while (offset < pageText.length()) {
                if (cancelled)
                    return;
                TextLayout tempLayout = new TextLayout(
                        pageText, offset, pageText.length(), textPaint, pageWidth, pageHeight,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0, false
                );
                int visibleEnd = tempLayout.getLineStart(tempLayout.getLineCount());
                // When nothing fits, the offset still steps one character so the loop always ends.
                if ((visibleEnd == offset) && (visibleEnd < pageText.length()))
                    visibleEnd++;
                offset = visibleEnd;
                pageLines.add(offset);
            }
            // Trailing screens that hold only a single newline are dropped.
            while ((pageLines.size() > 1)
                    && ((pageLines.get(pageLines.size()-1) - pageLines.get(pageLines.size()-2)) == 1)
                    && (pageText.charAt(pageLines.get(pageLines.size()-2)) == '\n'))
                pageLines.remove(pageLines.size()-1);
            // Drop last entry, but keep the start of the one screen of an empty page.
            if (pageLines.size() > 1)
                pageLines.remove(pageLines.size()-1);
            // For empty page text the result is a single screen at offset 0.
            lineBreaks = pageLines.toArray(new Integer[pageLines.size()]);
            laidOut = (gen == generation);
        }
    }

    /**
     * A reading position: page index, character offset of a screen start, and that screen's index
     * within the page.
     */
    public static class Bookmark {
        public int page;
        public int offset;
        public int line;

        public Bookmark(int page, int offset, int line) {
            set(page, offset, line);
        }

        /**
         * Page goes in the high 32 bits and offset in the low ones; page 2 with offset 100 packs
         * to 8589934692.
         */
        public long pack() {
            return (((long) page) << 32) + offset;
        }

        public void set(int page, int offset, int line) {
            this.page = page;
            this.offset = offset;
            this.line = line;
        }

        /**
         * line is reset to 0; normalize recomputes it from the offset.
         */
        public void unpack(long pos) {
            this.page = (int) (pos >> 32);
            this.offset = (int) (pos & 0xFFFFFFFF);
            this.line = 0;
        }

        public void copyFrom(Bookmark bookmark) {
            page = bookmark.page;
            offset = bookmark.offset;
            line = bookmark.line;
        }
    }

    private boolean cancelled;

    public final String title;
    public final String tagLine;

    public BookModel(Context ctx, String fileName) {
        // Only the measuring resolver uses placeholders; the drawing resolver loads real images.
        measureResolver.placeholderMode = true;
        deck = CardDeck.getCurrentDeck();
        cardSize = deck.getCardPoint(300);
        HashMap<String,String> info = Assets.getEntry(fileName);
        title = Assets.getTitle(info);
        String tagLine = Assets.getLocalizedValue(info, "tagLine");
        // A leading "by " is stripped so only the name remains, unless nothing follows it.
        if (tagLine.startsWith("by ") && (tagLine.length() > 3))
            this.tagLine = tagLine.substring(3);
        else
            this.tagLine = tagLine;

        String color = info.get("paperColor");
        if (color == null)
            color = TarotApp.getStringSetting("paperColor");
        paperColor = ViewUtils.parseColor(color);

        String bookText;
        String bookFile = Assets.getFileName(fileName);
        basePath = bookFile;
        int basePos = bookFile.lastIndexOf(File.separator);
        if (basePos >= 0)
            basePath = basePath.substring(0, basePos);
        String langSpec = info.get("langSpec");
        String multiLang = info.get("multiLang");
        bookText = bookFile;
        // A resolved language suffix is added to the file name unless the entry marks the book
        // multi-language with "1" or "YES".
        if (langSpec != null) {
            if ((multiLang == null) || (!multiLang.equals("1") && !multiLang.equals("YES")))
                bookText += "."+LocaleUtil.resolveLanguage(langSpec);
        }
        bookText = Assets.readText(bookText);
        // Text starting with the %%%BOOK marker is first rendered to HTML by BookBuilder.
        if (bookText.startsWith("%%%BOOK")) {
            bookText = BookBuilder.render(bookText);
        }
        pages = bookText.split("<!--PAGE-BREAK-->");
        if (pages.length > 0) {
            // Keeps only what follows the end of the opening body tag on the first page and what
            // precedes the closing body tag on the last.
            int tagPos = pages[0].indexOf("<body");
            if ((tagPos >= 0) && (tagPos < pages[0].length()))
                tagPos = pages[0].indexOf(">", tagPos + 1);
            if (tagPos > 0) {
                pages[0] = pages[0].substring(tagPos + 1);
            }
            tagPos = pages[pages.length - 1].indexOf("</body");
            if (tagPos >= 0) {
                pages[pages.length - 1] = pages[pages.length - 1].substring(0, tagPos);
            }
            // A built book opens with a page break, which leaves an empty first page.
            if ((pages.length > 1) && (pages[0].trim().length() == 0))
                pages = Arrays.copyOfRange(pages, 1, pages.length);
            chapterColors = new String[pages.length];
            for (int pg = 0; pg < pages.length; pg++) {
                tagPos = pages[pg].indexOf("<chapter paperColor=#");
                if (tagPos >= 0) {
                    // 21 is the length of the "<chapter paperColor=#" marker; the six digits are
                    // kept only when at least one character follows them.
                    int colorStart = tagPos + 21;
                    int colorEnd = colorStart + 6;
                    if (colorEnd < pages[pg].length())
                        chapterColors[pg] = pages[pg].substring(colorStart, colorEnd);
                }
            }
        }

        // Placeholders are expanded before anchors are scanned, so ids are found in the expanded
        // text.
        for (int pagePos=0; pagePos<pages.length; pagePos++)
            pages[pagePos] = DeckInfo.expandPlaceholders(pages[pagePos], ctx);

        pageStates = new Page[2][pages.length];

        anchors = new HashMap();
        for (int pagePos=0; pagePos<pages.length; pagePos++) {
            pageStates[0][pagePos] = new Page();
            pageStates[1][pagePos] = new Page();
            String pageText = pages[pagePos];
            int searchPos = 0;
            while (true) {
                // Finds each id attribute in turn; empty ids are skipped, and a missing closing
                // quote ends the scan for the page.
                int anchorPos = pageText.indexOf(" id=\"", searchPos);
                if (anchorPos >= 0) {
                    anchorPos += 5;
                    int anchorEndPos = pageText.indexOf("\"", anchorPos);
                    if (anchorEndPos >= anchorPos) {
                        if (anchorEndPos > anchorPos)
                            anchors.put(pageText.substring(anchorPos, anchorEndPos), pagePos);
                        searchPos = anchorEndPos;
                        continue;
                    }
                }
                break;
            }
        }
        laidOutCount = new int[2];
        laidOutCount[0] = -1;
        laidOutCount[1] = -1;
        cancelled = false;
        totalPages = new int[2];
        totalPages[0] = -1;
        totalPages[1] = -1;
        widths = new int[2];
        heights = new int[2];
        spanCache = new SpanCache();
        side = -1;
    }

    /**
     * Each call starts a separate task stamped with the current generation.
     */
    private void startLayout(int side, int width, int height) {
        LayoutTask task = new LayoutTask();
        task.layoutWidth = width;
        task.layoutHeight = height;
        task.execute(side, generation);
    }

    public void setViewSize(int width, int height) {
        // side 0 holds the portrait layout, side 1 the landscape one
        int side = (width <= height ? 0 : 1);
        // Rendered pages hold images fitted to the old field.
        if ((side != this.side) || (widths[side] != width) || (heights[side] != height))
            spanCache.evictAll();
        this.side = side;
        // A side is laid out again when its size changed or when it has no finished page yet.
        if ((widths[side] != width) || (heights[side] != height) || (laidOutCount[side] < 0)){
            // Generation rises only when this side was sized before, so a side's first layout does
            // not outdate a task still running for the other side.
            if ((widths[side] > 0) || (heights[side] > 0))
                generation++;
            widths[side] = width;
            heights[side] = height;
            laidOutCount[side] = -1;
            for (int page=0; page<pages.length; page++) {
                pageStates[this.side][page].lineOffset = -1;
                pageStates[this.side][page].laidOut = false;
            }
            totalPages[side] = -1;
            startLayout(side, width, height);
        }
    }

    /**
     * Outdates every layout, as after a text style change, and restarts the task for the current
     * side when that side has a size.
     */
    public void relayout() {
        generation++;
        laidOutCount[0] = laidOutCount[1] = -1;
        for (int page=0; page<pages.length; page++)
            for (int side = 0; side < 2; side++) {
                pageStates[this.side][page].lineOffset = -1;
                pageStates[this.side][page].laidOut = false;
            }
        totalPages[0] = totalPages[1] = -1;
        if ((widths[this.side] > 0) && (heights[this.side] > 0))
            startLayout(side, widths[this.side], heights[this.side]);
    }

    public void normalize(Bookmark bookmark) {
        if (side < 0)
            return;
        if (bookmark.page >= getPageCount())
            bookmark.page = getPageCount() - 1;
        if (bookmark.page < 0)
            bookmark.page = 0;
        ensurePageReady(bookmark.page);
        Page page = pageStates[side][bookmark.page];
        if (bookmark.line >= page.lineBreaks.length)
            bookmark.line = page.lineBreaks.length - 1;
        if (bookmark.line < 0)
            bookmark.line = 0;
        if (bookmark.offset < 0)
            bookmark.offset = 0;
        while (bookmark.offset < page.lineBreaks[bookmark.line]) {
            bookmark.line--;
        }
        while ((bookmark.line < page.lineBreaks.length - 1)
                && (bookmark.offset >= page.lineBreaks[bookmark.line + 1])) {
            bookmark.line++;
        }
        bookmark.offset = page.lineBreaks[bookmark.line];
    }

    /**
     * Lays out the page on the calling thread from the cached drawn spans; the synchronized
     * layoutText keeps it from clashing with the task.
     */
    private void ensurePageReady(int pageNo) {
        Page layoutPage = pageStates[side][pageNo];
        if (!layoutPage.laidOut) {
            Spanned pageText = getPageText(pageNo);
            layoutPage.layoutText(pageText, widths[side], heights[side], generation);
        }
    }

    public void advance(Bookmark bookmark, int lines) {
        if (side < 0)
            return;
        normalize(bookmark);
        if (lines == 0)
            return;
        bookmark.line += lines;
        while ((bookmark.line < 0) && (bookmark.page > 0)) {
            bookmark.page--;
            ensurePageReady(bookmark.page);
            bookmark.line += pageStates[side][bookmark.page].lineBreaks.length;
        }
        // The result is clamped to the book's first screen and to the last screen of the last
        // page.
        if (bookmark.line < 0)
            bookmark.line = 0;
        while ((bookmark.line >= pageStates[side][bookmark.page].lineBreaks.length)
                && (bookmark.page < getPageCount()-1)) {
            bookmark.line -= pageStates[side][bookmark.page].lineBreaks.length;
            bookmark.page++;
            ensurePageReady(bookmark.page);
        }
        if (bookmark.line >= pageStates[side][bookmark.page].lineBreaks.length)
            bookmark.line = pageStates[side][bookmark.page].lineBreaks.length-1;
        bookmark.offset = pageStates[side][bookmark.page].lineBreaks[bookmark.line];
    }

    public boolean isAtStart(Bookmark bookmark) {
        return (bookmark.page < 0)
                || ((bookmark.page == 0) && (bookmark.offset <= 0));
    }

    /**
     * True past the last page or on the last page's final screen; false while no side is chosen.
     */
    public boolean isAtEnd(Bookmark bookmark) {
        if (bookmark.page < getPageCount()-1)
            return false;
        if (bookmark.page >= getPageCount())
            return true;
        if (side < 0)
            return false;
        ensurePageReady(bookmark.page);
        Page page = pageStates[side][bookmark.page];
        if (bookmark.offset < page.lineBreaks[page.lineBreaks.length - 1])
            return false;
        return true;
    }

    public int getPageCount() {
        return pages.length;
    }

    public int getPageColor(int page) {
        if ((page >= 0) && (page < pages.length) && (chapterColors[page] != null)) {
            return ViewUtils.parseHexColor(chapterColors[page]);
        }
        return paperColor;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Points at the first screen of the anchor's page; unknown ids give null.
     */
    public Bookmark findAnchor(String anchor) {
        Integer page = (Integer) anchors.get(anchor);
        if (page != null)
            return new Bookmark(page, 0, 0);
        else
            return null;
    }

    /**
     * cancelled is never cleared, so every later layout pass stops early.
     */
    public void close() {
        listener = null;
        cancelled = true;
    }

    public int getPageNumber(Bookmark bookmark) {
        if ((side >= 0) && (laidOutCount[side] >= bookmark.page)) {
            normalize(bookmark);
            return pageStates[side][bookmark.page].lineOffset + bookmark.line + 1;
        } else
            return -1;
    }

    public void applyTextStyle(TextPaint textPaint) {
        textPaint.setTextSize(18f * TEXT_SCALES[Prefs.fontSize] * ViewUtils.density);
        textPaint.setColor(ViewUtils.parseColor(TarotApp.getStringSetting("textColor")));
        textPaint.linkColor = ViewUtils.parseColor(TarotApp.getStringSetting("linkColor"));
    }

    public Spanned getPageText(int pageNo) {
        // Rendered on demand through SpanCache.create.
        return (Spanned) spanCache.get(pageNo);
    }

    public int getTotalPages() {
        if (side < 0)
            return -1;
        return totalPages[side];
    }
}
