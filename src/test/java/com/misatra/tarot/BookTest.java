/*
 * Tests the book reader, the About page, HTML conversion and the drawn output of several screens
 * by launching the real Activities from the menu. Book pages are reached through the ViewPager and
 * inspected by reflection: each BookView's private text and layout, and its bookmark, which gives
 * the page index and the character offset where the screen starts. Swipes and taps are built from
 * raw MotionEvents and followed by looper idling. Tests that draw or tap links need native
 * graphics for real text measurement. Tests that change static settings or font size restore them
 * in finally blocks so that later tests see the defaults.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.IdRes;
import app.cards.LocaleUtil;
import app.ui.ViewUtils;

import book.BookBuilder;
import book.BookView;
import book.CardTextView;
import book.HtmlColors;
import book.TextLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class BookTest extends AppTestBase {
    private static ViewPager pager(BookReaderAct act) {
        // The ViewPager is taken to be the first child of the content frame, so BookReaderAct must
        // set it directly as its content view.
        return (ViewPager) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page view the pager shows. */
    private static BookView shownPage(BookReaderAct act) {
        ViewPager pager = pager(act);
        // The pager keeps neighbouring screens as children. The shown one is the child whose left
        // edge equals the scroll offset. For example, with 480 px pages scrolled to 480, it is the
        // child at left 480.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return (BookView) pager.getChildAt(i);
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static Spanned pageText(View page) {
        // Reads the private field named text by reflection. It works for any view class with such
        // a field, BookView and CardTextView here.
        return ReflectionHelpers.getField(page, "text");
    }

    private static TextLayout pageLayout(BookView page) {
        return ReflectionHelpers.getField(page, "layout");
    }

    /** The text on the screen the reader shows, from its first line. */
    private static String shownText(BookReaderAct act) {
        BookView page = shownPage(act);
        // The bookmark offset is where this screen starts in the whole page text. Non-breaking
        // spaces become plain spaces so that startsWith checks match.
        return pageText(page).toString().substring(page.getBookmark().offset).replace('\u00a0', ' ').trim();
    }

    private static void touch(View v, int action, float x, float y, long downTime, long time) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the link with this target where the page draws it (which needs the native text measurement). */
    private static void tapLink(BookReaderAct act, String target) {
        BookView page = shownPage(act);
        Spanned text = pageText(page);
        Layout layout = pageLayout(page);
        // The span search runs from the screen's first character to just past its last laid-out
        // line, so only links drawn on this screen are found.
        for (URLSpan link : text.getSpans(page.getBookmark().offset, layout.getLineStart(layout.getLineCount()), URLSpan.class))
            if (link.getURL().equals(target)) {
                int offset = text.getSpanStart(link);
                int line = layout.getLineForOffset(offset);
                // The layout's coordinates are relative to the text area, so padding is added. The
                // point lies 2 px inside the link's first character and at mid-height of its line.
                float x = page.getPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
                float y = page.getPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
                // Down and up at the same point 50 ms apart make one tap.
                long t = SystemClock.uptimeMillis();
                touch(page, MotionEvent.ACTION_DOWN, x, y, t, t);
                touch(page, MotionEvent.ACTION_UP, x, y, t, t + 50);
                idle();
                return;
            }
        throw new AssertionError("no link to " + target + " on the page");
    }

    /** Drags a finger across the pager: dx < 0 turns to the next screen. */
    private static void swipe(BookReaderAct act, int dx) {
        ViewPager pager = pager(act);
        // The finger starts at 80% of the width for a leftward drag or at 20% for a rightward one,
        // so it stays on the pager. For example, with width 1000 and dx -200 it goes from 800 to
        // 600.
        float x = dx < 0 ? pager.getWidth() * 0.8f : pager.getWidth() * 0.2f, y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, x, y, t, t);
        // Ten moves of one tenth of dx each, 10 ms apart, give the pager a drag and a velocity to
        // judge the page turn by.
        for (int i = 1; i <= 10; i++)
            touch(pager, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, t, t + 10 * i);
        touch(pager, MotionEvent.ACTION_UP, x + dx, y, t, t + 110);
        // Advances the clock by a second so that the settling scroll finishes before the shown
        // page is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Bitmap draw(View v) {
        // The bitmap takes the view's current laid-out size, so the view must already be measured
        // to a non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels lie within 40 of this colour in each channel. */
    private static int pixels(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts when each of red, green and blue is less than 40 away; alpha is
                // ignored. For example, target 0xFF800080 counts pixel (0x90, 0x10, 0x70), whose
                // differences are all 16.
                if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40)
                    n++;
            }
        return n;
    }

    @Test
    public void moreOpensTheGuideAndSwipesTurnItsScreens() {
        Intent intent = openFromMenu("More");
        assertEquals("Guide-BOOK", intent.getStringExtra("com.misatra.tarot.assetid"));
        BookReaderAct act = launch(intent);
        assertEquals("Card guide", act.getActionBar().getTitle());
        assertTrue(shownText(act).startsWith("Contents"));

        BookView first = shownPage(act);
        TextLayout layout = pageLayout(first);
        // getLineStart at the line count is the offset just past the last line that fits. Being
        // below the text length proves that the text runs onto a second screen.
        int firstEnd = layout.getLineStart(layout.getLineCount());
        assertTrue(firstEnd < pageText(first).length());
        // The last fitted line ends within the content height, so no line is cut off at the
        // bottom.
        assertTrue(layout.getLineBottom(layout.getLineCount() - 1) <= first.getHeight() - first.getPaddingTop() - first.getPaddingBottom());
        swipe(act, -200);
        // The next screen is still page 0 and starts exactly where the first screen ended, so
        // nothing is skipped or repeated.
        assertEquals(0, shownPage(act).getBookmark().page);
        assertEquals(firstEnd, shownPage(act).getBookmark().offset);
        swipe(act, 200);
        assertTrue(shownText(act).startsWith("Contents"));
        assertEquals(0, pager(act).getScrollX());
    }

    @Test
    public void aBookEndingInAnEmptyPageOpensAndTurnsToIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resetting updatesDir and pointing Manual-BOOK at path "~" and file Short.html make the
        // reader open the file written here. The first assertion confirms this by expecting
        // "Short".
        ReflectionHelpers.setStaticField(Assets.class, "updatesDir", null);
        Files.write(new File(app.getDir("updates", Context.MODE_PRIVATE), "Short.html").toPath(),
                "<h2 id=\"TOC\">Short</h2>\n<p>One screen.</p>\n<!--PAGE-BREAK-->\n".getBytes("UTF-8"));
        Assets.getEntry("Manual-BOOK").put("path", "~");
        Assets.getEntry("Manual-BOOK").put("fileName", "Short.html");
        BookReaderAct act = launch(new Intent(app, BookReaderAct.class).putExtra("com.misatra.tarot.assetid", "Manual-BOOK"));
        assertTrue(shownText(act).startsWith("Short"));
        swipe(act, -200);
        // The empty page after the break still gets its own index, 1, and can be turned to.
        assertEquals(1, shownPage(act).getBookmark().page);
        swipe(act, 200);
        assertTrue(shownText(act).startsWith("Short"));
    }

    @Test
    public void exploreListsTheBooksAndOpensOne() {
        ExploreAct explore = launch(openFromMenu("Explore"));
        ExploreAct books = launch(ExploreTest.clickRow(explore, "Books"));
        Intent book = ExploreTest.clickRow(books, "Card guide");
        assertEquals("Guide-BOOK", book.getStringExtra("com.misatra.tarot.assetid"));
        assertEquals("Card guide", ((BookReaderAct) launch(book)).getActionBar().getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void manualFromAboutTurnsPagesByLinksContentsAndTextSize() {
        AboutAct about = launch(openFromMenu("About"));
        Intent intent = tap(about, "Manual");
        assertEquals("Manual-BOOK", intent.getStringExtra("com.misatra.tarot.assetid"));
        BookReaderAct act = launch(intent);
        assertEquals("Manual", act.getActionBar().getTitle());
        assertTrue(shownText(act).startsWith("Manual"));

        // "#readings" jumps to the Readings section. From there "!NEXT" leads to Cards, and later
        // "!PREV" leads from Readings back to the Manual start.
        tapLink(act, "#readings");
        assertTrue(shownText(act).startsWith("Readings"));
        tapLink(act, "!NEXT");
        assertTrue(shownText(act).startsWith("Cards"));
        // The contents menu item returns the reader to the first screen.
        shadowOf(act).clickMenuItem(IdRes.tocId);
        idle();
        assertTrue(shownText(act).startsWith("Manual"));
        tapLink(act, "#readings");
        tapLink(act, "!PREV");
        assertTrue(shownText(act).startsWith("Manual"));

        float size = pageLayout(shownPage(act)).getPaint().getTextSize();
        try {
            shadowOf(act).clickMenuItem(IdRes.menuButtonId);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's listener directly with the option-two item, as a click on that
            // item would.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(IdRes.optionTwoId));
            idle();
            assertEquals(2, Prefs.fontSize);
            // Size 2 is four thirds of size 1; for example, 18 px becomes 24 px. After the
            // relayout the screen still starts at the same place.
            assertEquals(size * 4 / 3, pageLayout(shownPage(act)).getPaint().getTextSize(), 0.01f);
            assertTrue(shownText(act).startsWith("Manual"));
        } finally {
            // Prefs is static, so size 1 is restored even if an assertion fails.
            Prefs.setFontSize(1);
        }

        long t = SystemClock.uptimeMillis();
        // A tap at (5, 5), near the top-left corner and away from any link, closes the reader.
        touch(shownPage(act), MotionEvent.ACTION_DOWN, 5, 5, t, t);
        touch(shownPage(act), MotionEvent.ACTION_UP, 5, 5, t, t + 50);
        assertTrue(act.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smallerTextOnTheSecondScreenKeepsTheNextScreenReachable() {
        BookReaderAct act = launch(openFromMenu("More"));
        swipe(act, -200);
        // Confirms the reader is on a later screen before the text size changes.
        assertTrue(shownPage(act).getBookmark().offset > 0);
        try {
            shadowOf(act).clickMenuItem(IdRes.menuButtonId);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(IdRes.optionZeroId));
            idle();
            // The smaller text brings the second screen's start onto the first screen.
            assertTrue(shownText(act).startsWith("Contents"));
            swipe(act, -200);
            // After the relayout, swiping forward still reaches a screen that starts past offset
            // 0.
            assertTrue(shownPage(act).getBookmark().offset > 0);
        } finally {
            Prefs.setFontSize(1);
        }
    }

    @Test
    public void aboutShowsCreditsAndTheDeckAndOpensTheManual() {
        AboutAct act = launch(openFromMenu("About"));
        assertEquals("Credits", act.getActionBar().getTitle());
        String credits = pageText(find(act.getWindow().getDecorView(), CardTextView.class)).toString();
        assertTrue(credits.contains("Sun Tarot\nby Sam Author, art by Ada Artist"));
        // The version line shows the same value FeedbackAct reports, and no "###" placeholder is
        // left unexpanded.
        assertTrue(credits.contains("Version " + FeedbackAct.getAppVersion(act)));
        assertFalse(credits.contains("###"));
        assertNull(findText(act.getWindow().getDecorView(), "Buy"));

        // Tapping "About" swaps the text in place and starts no Activity, so the returned intent
        // is null.
        assertNull(tap(act, "About"));
        assertEquals("About", act.getActionBar().getTitle());
        Spanned about = pageText(find(act.getWindow().getDecorView(), CardTextView.class));
        assertTrue(about.toString().startsWith("The Sun Tarot: placeholder cards"));
        assertTrue(about.toString().contains("Moon Tarot"));
        assertEquals(2, about.getSpans(0, about.length(), ImageSpan.class).length);
        assertNotNull(findText(act.getWindow().getDecorView(), "Credits"));
    }

    @Test
    public void buyButtonExistsOnlyInSingleDeckBuildsAndOpensTheShop() {
        // Both build flags are static. Their values are saved here and put back in finally, so
        // other tests keep the default build.
        boolean store = TarotApp.isStore, multiDeck = TarotApp.isMultiDeck;
        TarotApp.isStore = false;
        TarotApp.isMultiDeck = false;
        try {
            AboutAct act = launch(openFromMenu("About"));
            Intent buy = tap(act, "Buy");
            assertEquals(Intent.ACTION_VIEW, buy.getAction());
            // With no shop list, Buy opens one fixed URL with the locale tag appended.
            assertEquals("http://www.cardsite.example/buy/Common?l=" + LocaleUtil.getLocaleTag(), buy.getDataString());

            HashMap<String, String> shops = new HashMap<>();
            shops.put("buyNames", "Sun deck,Moon deck");
            shops.put("buyURLs", "http://www.cardsite.example/sun,http://www.cardsite.example/moon");
            // Two comma-separated names and URLs turn Buy into a chooser dialog. The item at index
            // 1, "Moon deck", maps by position to the second URL.
            TarotApp.addSettings(shops);
            assertNull(tap(act, "Buy"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Moon deck", dialog.getListView().getAdapter().getItem(1));
            shadowOf(dialog).clickOnItem(1);
            idle();
            assertEquals("http://www.cardsite.example/moon", shadowOf(act).getNextStartedActivity().getDataString());
        } finally {
            TarotApp.isStore = store;
            TarotApp.isMultiDeck = multiDeck;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void placeholdersLeaveNoClosingDelimiters() {
        for (Object deck : DeckInfo.getDecks())
            ((HashMap<String, String>) deck).put("storeKey", "com.example.sun");
        // Each placeholder, including its closing "###", is replaced, so no delimiter remains in
        // the output.
        assertEquals("<p>Apple: https://play.google.com/store/apps/details?id=com.example.sun</p>",
                DeckInfo.expandPlaceholders("<p>###PLATFORM###: ###STORE-URL-Sun###</p>", RuntimeEnvironment.getApplication()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeUrlOfADeckWithoutAStoreFieldLeavesTheRestOfThePage() {
        for (Object deck : DeckInfo.getDecks())
            ((HashMap<String, String>) deck).remove("storeKey");
        String page = DeckInfo.expandPlaceholders("<p>###STORE-URL-Sun### ###PLATFORM###</p>", RuntimeEnvironment.getApplication());
        // A deck with no storeKey does not stop the expansion: the PLATFORM placeholder after it
        // still becomes "Apple".
        assertTrue(page, page.endsWith(" Apple</p>"));
    }

    @Test
    public void htmlColourNamesAndScreenBreaksFollowTheRules() {
        // Colour names are matched without regard to case, both in a font color attribute and in a
        // CSS color style.
        Spanned text = HtmlColors.fromHtml("<p><font color=\"Purple\">a</font> <span style=\"color:white\">b</span></p>", null, null);
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(0xFF800080, colours[0].getForegroundColor());
        assertEquals(0xFFFFFFFF, colours[1].getForegroundColor());
        assertEquals(0xFFA9A9A9, ViewUtils.parseColor("darkGray"));

        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        String lines = "one\ntwo\nthree\nfour\nfive\nsix";
        // A 10000 px height holds all six lines. Taking the bottom of line index 2 as the limit
        // should let exactly three lines fit.
        TextLayout all = new TextLayout(lines, 0, lines.length(), paint, 200, 10000, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        int height = all.getLineBottom(2);
        TextLayout screen = new TextLayout(lines, 0, lines.length(), paint, 200, height, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        assertEquals(3, screen.getLineCount());
        // The line count is the offset just past the third fitted line: "one\ntwo\nthree\n" is 4 +
        // 4 + 6 = 14, which is the index of "four".
        assertEquals(lines.indexOf("four"), screen.getLineStart(screen.getLineCount()));
    }

    @Test
    public void centredBlocksAfterInlineTextAndEmptyStyleValuesParse() {
        Spanned para = HtmlColors.fromHtml("a<p style=\"text-align:center\">b</p>", null, null);
        // A centred paragraph after inline text starts its alignment span at "b", not at the start
        // of the text.
        assertEquals(para.toString().indexOf('b'), para.getSpanStart(para.getSpans(0, para.length(), AlignmentSpan.class)[0]));
        Spanned image = HtmlColors.fromHtml("<p>a <img style=\"text-align:center\" src=\"x\"> b</p>", null, null);
        // The centred image's alignment span starts at U+FFFC, the character that stands in for
        // the image.
        assertEquals(image.toString().indexOf('\uFFFC'), image.getSpanStart(image.getSpans(0, image.length(), AlignmentSpan.class)[0]));
        // An empty color value is ignored instead of failing the parse.
        assertEquals("a", HtmlColors.fromHtml("<p style=\"color:\">a</p>", null, null).toString().trim());
    }

    @Test
    public void bookTextKeepsOnlyTheMatchingLanguage() throws Exception {
        // With English selected, the en block yields "1" and its nested en block yields "2". The
        // de block is dropped together with the en block nested inside it, giving "12".
        assertEquals("12", BookBuilder.render(
                "@@@IF-LANG (en)1@@@IF-LANG (en)2@@@END-IF@@@END-IF@@@IF-LANG (de)3@@@IF-LANG (en)4@@@END-IF@@@END-IF"));
        // A selection without its end marker runs to the end of the text.
        FutureTask<String> select = new FutureTask<>(() -> BookBuilder.render("@@@SELECT-LANG\nde Hallo\nen Hello\n"));
        Thread thread = new Thread(select);
        thread.setDaemon(true);
        thread.start();
        assertEquals("Hello", select.get(10, TimeUnit.SECONDS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bookPagesDrawTextLinksAndTheCardImage() {
        BookReaderAct act = launch(tap(launch(openFromMenu("About")), "Manual"));
        Bitmap contents = draw(shownPage(act));
        assertTrue(pixels(contents, Color.BLACK) > 100);
        assertTrue(pixels(contents, ViewUtils.parseColor("purple")) > 100);
        // Black text and purple links each cover more than 100 pixels, and the paper colour covers
        // more than half the page.
        assertTrue(pixels(contents, ViewUtils.parseColor(TarotApp.getStringSetting("paperColor"))) > contents.getWidth() * contents.getHeight() / 2);

        tapLink(act, "#cards");
        Spanned text = pageText(shownPage(act));
        assertEquals("CARDS/C00", text.getSpans(0, text.length(), ImageSpan.class)[0].getSource());
        Bitmap card = CardDeck.getCurrentDeck().getCardBitmap(0, 450);
        // The centre pixel of card 0's bitmap must appear in more than 1000 drawn pixels, which
        // shows the image span was actually painted.
        assertTrue(pixels(draw(shownPage(act)), card.getPixel(card.getWidth() / 2, card.getHeight() / 2)) > 1000);
    }

    @Test
    @Config(qualifiers = "w40dp")
    public void aPageWithNoRoomForTextStillDraws() {
        BookReaderAct act = launch(tap(launch(openFromMenu("About")), "Manual"));
        BookView page = shownPage(act);
        // At 40 dp the padding takes the whole width and leaves no room for text. Drawing must
        // still succeed.
        assertEquals(page.getPaddingLeft() + page.getPaddingRight(), page.getWidth());
        draw(page);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutDeckTextDrawsOnItsPaperWithTheDeckImages() {
        AboutAct act = launch(openFromMenu("About"));
        assertNull(tap(act, "About"));
        CardTextView view = find(act.getWindow().getDecorView(), CardTextView.class);
        Bitmap drawn = draw(view);
        assertTrue(pixels(drawn, Color.BLACK) > 100);
        assertTrue(pixels(drawn, ViewUtils.parseColor(TarotApp.getStringSetting("paperColor"))) > drawn.getWidth() * drawn.getHeight() / 3);
        ImageSpan moon = pageText(view).getSpans(0, pageText(view).length(), ImageSpan.class)[0];
        // The first image span in the About text refers to the Moon deck back, and its bitmap's
        // centre colour must show up in the drawn view.
        assertEquals("../Common/Moon/Back0.jpg", moon.getSource());
        Bitmap back = ((BitmapDrawable) moon.getDrawable()).getBitmap();
        assertTrue(pixels(drawn, back.getPixel(back.getWidth() / 2, back.getHeight() / 2)) > 1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clothDetailDrawsTheSvgCloth() throws InterruptedException {
        // Here the cloth extra carries a cloth id rather than a list position.
        ClothDetailAct act = launch(new Intent(RuntimeEnvironment.getApplication(), ClothDetailAct.class)
                .putExtra("com.misatra.tarot.cloth", "Night-CLOTH"));
        View cloth = act.findViewById(IdRes.clothView);
        // The cloth view loads on another thread, so the test polls its private loading flag
        // before drawing.
        waitFor("the cloth", () -> !(Boolean) ReflectionHelpers.getField(cloth, "loading"));
        Bitmap drawn = draw(cloth);
        // The first colour must cover more than a third of the drawing, the second more than a
        // twentieth.
        assertTrue(pixels(drawn, 0xFF1A1A40) > drawn.getWidth() * drawn.getHeight() / 3);
        assertTrue(pixels(drawn, 0xFFE8D070) > drawn.getWidth() * drawn.getHeight() / 20);
    }

    @Test
    @Config(qualifiers = "xlarge")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackDrawsItsBackgroundPictureOnLargeScreens() {
        FeedbackAct act = launch(openFromMenu("Feedback"));
        // The xlarge qualifier is what makes ViewUtils report a large screen.
        assertTrue(ViewUtils.isLargeScreen);
        View root = act.findViewById(IdRes.root);
        Bitmap drawn = draw(root);
        assertTrue(pixels(drawn, 0xFFF3E9D2) > drawn.getWidth() * drawn.getHeight() / 2);
        assertTrue(pixels(drawn, 0xFF8D6E63) > 100);
    }
}
