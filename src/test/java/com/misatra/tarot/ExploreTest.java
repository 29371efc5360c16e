/*
 * Walks the app's list screens through Robolectric: explore search, new reading setup, one card
 * across decks, deck and person pages, cloths, store links and kit card lists. Most steps call
 * clickRow, which clicks a row by its joined texts and returns the intent the click started, then
 * launch that intent to go one screen deeper. Work that ends on background threads is awaited by
 * polling: waitForRows, waitForCloth and the photo test sleep 20 ms and idle the looper up to 250
 * times, about five seconds. Prefs keeps choices in statics, so bindPrefs reloads them from this
 * test's app and unbindPrefs clears them afterwards.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.IdRes;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

public class ExploreTest extends AppTestBase {
    @Test
    public void exploreSearchFindsACardAndOpensIt() throws Exception {
        ExploreAct act = launch(openFromMenu("Explore"));
        List<String> actions = rows(act);
        assertTrue(actions.containsAll(Arrays.asList("Cards", "Spreads", "Cloths", "People")));
        // The search field is the list's first child. Typing filters the rows, which arrive later,
        // so waitForRows polls until six rows show.
        EditText search = (EditText) list(act).getChildAt(0);
        search.setText("magician");
        assertEquals(Arrays.asList("Deck information", "Cards", "The Magician", "Spreads", "Cloths", "People"),
                waitForRows(act, 6));
        // The card intent carries an index array and an offset into it, and the offset must point
        // at id 1.
        Intent card = clickRow(act, "The Magician");
        assertEquals(CardDetailAct.class.getName(), card.getComponent().getClassName());
        int[] index = card.getIntArrayExtra("com.misatra.tarot.index");
        assertEquals(1, index[card.getIntExtra("com.misatra.tarot.offset", -1)]);
        // Clearing the search brings back the unfiltered rows.
        search.setText("");
        assertEquals(actions, waitForRows(act, actions.size()));
    }

    @Test
    public void newReadingKitRowSetsTheDefaultKit() {
        // Built with a controller so that pause and resume can be run later.
        ActivityController<NewReadingAct> controller =
                Robolectric.buildActivity(NewReadingAct.class, openFromMenu("New Reading")).setup();
        NewReadingAct reading = controller.get();
        assertTrue(rows(reading).contains("Kit / Sun kit"));
        ExploreAct kits = launch(clickRow(reading, "Kit / Sun kit"));
        // Choosing Moon kit stores it both in the Prefs static and in the default
        // SharedPreferences, and finishes the chooser.
        clickRow(kits, "Moon kit");
        assertTrue(kits.isFinishing());
        assertEquals("Moon-KIT", Prefs.kit);
        assertEquals("Moon-KIT", prefs().getString("kit", null));
        // Pausing and resuming lets the reading screen rebuild its rows from the new kit.
        controller.pause().resume();
        assertTrue(rows(reading).contains("Kit / Moon kit"));
    }

    @Test
    public void readingSignificatorIsChosenBeforeTheShuffle() {
        NewReadingAct newReading = launch(openFromMenu("New Reading"));
        // The querent row opens a card chooser in reading-significator mode. Picking The Empress
        // finishes it and starts the shuffle.
        Intent pick = clickRow(newReading, "The querent");
        assertEquals("reading-significator", pick.getStringExtra("com.misatra.tarot.mode"));
        ExploreAct cards = launch(pick);
        Intent next = clickRow(cards, "The Empress");
        assertTrue(cards.isFinishing());
        assertEquals(ShuffleAct.class.getName(), next.getComponent().getClassName());
        // The reading travels as a serialized HashMap. Rebuilt as a SpreadSession, its first
        // spread card must be id 3.
        SpreadSession reading = new SpreadSession((HashMap) next.getSerializableExtra("com.misatra.tarot.reading"));
        assertEquals(3, reading.getSpread().getCardId(0));
    }

    @Test
    public void oneCardIsBrowsedAcrossTheDecks() {
        // All cards lists cards across decks, and The Magician opens MultiCardAct.
        ExploreAct all = launch(clickRow(launch(openFromMenu("Explore")), "All cards"));
        ActivityController<MultiCardAct> controller =
                Robolectric.buildActivity(MultiCardAct.class, clickRow(all, "The Magician")).setup();
        // Idling runs the work posted during setup before the table is read.
        idle();
        MultiCardAct act = controller.get();
        assertEquals("The Magician", act.getActionBar().getTitle());
        // The content view's first child is the table of card views, and three children are
        // expected.
        ViewGroup table = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, table.getChildCount());
        // A leftward fling moves on to the next card.
        fling(table, -1);
        assertEquals("The High Priestess", act.getActionBar().getTitle());
        // After recreate the same card is still shown, and every card view after the first has no
        // rotation.
        controller.recreate();
        idle();
        act = controller.get();
        table = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The High Priestess", act.getActionBar().getTitle());
        for (int i = 1; i < table.getChildCount(); i++)
            assertEquals(0f, table.getChildAt(i).getRotation(), 0f);
        // Clicking the third child opens the detail screen for a result, with slot 1.
        table.getChildAt(2).performClick();
        Intent detail = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(CardDetailAct.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("com.misatra.tarot.slot", -1));
    }

    @Test
    public void deckAndPersonPagesShowTheirDecks() throws Exception {
        ExploreAct explore = launch(openFromMenu("Explore"));
        // Decks, then Sun Tarot, opens that deck's info page. pageText lists image sources in
        // brackets, so all six sample images C00 to C05 must appear.
        DeckInfoAct deck = launch(clickRow(launch(clickRow(explore, "Decks")), "Sun Tarot"));
        String text = pageText(deck);
        assertTrue(text, text.contains("The Sun Tarot: warm placeholder cards"));
        for (int i = 0; i < 6; i++)
            assertTrue(text, text.contains("[Sun/C0" + i + ".jpg]"));
        // The person page must list both decks.
        DeckInfoAct person = launch(clickRow(launch(clickRow(explore, "People")), "Sam Author"));
        text = pageText(person);
        assertTrue(text, text.contains("Decks with Sam Author") && text.contains("Sun Tarot") && text.contains("Moon Tarot"));
    }

    @Test
    public void deckPageSampleCardsComeInRandomOrder() {
        Set<String> orders = new HashSet<>();
        // Renders the Sun deck page four times and keeps only the sample-card paths, in page
        // order. The lazy first branch of the pattern matches up to each Sun/C path and keeps it,
        // and the trailing .* drops the rest. A random order must give at least two different
        // sequences.
        for (int i = 0; i < 4; i++) {
            StringBuilder html = new StringBuilder();
            DeckInfo.appendDeckHtml(DeckInfo.getDeck("Sun"), html, true);
            orders.add(html.toString().replaceAll("(?s).*?(Sun/C\\d+)|.*", "$1"));
        }
        assertTrue(orders.toString(), orders.size() > 1);
    }

    @Test
    public void samplerDeckPageCardLinkOpensTheCard() throws Exception {
        // isSampler and isStore are statics, so they are restored in finally.
        TarotApp.isSampler = true;
        TarotApp.isStore = false;
        try {
            ExploreAct decks = launch(clickRow(launch(openFromMenu("Explore")), "Deck information"));
            DeckInfoAct page = launch(clickRow(decks, "Moon Tarot"));
            // With isSampler set, the Moon page carries a #2 link, and following it opens the
            // detail for card id 2.
            assertTrue(pageText(page).contains("{#2}"));
            page.onLinkClicked("#2");
            CardDetailAct detail = launch(shadowOf(page).getNextStartedActivity());
            assertEquals("The High Priestess", detail.getActionBar().getTitle());
        } finally {
            TarotApp.isSampler = false;
            TarotApp.isStore = true;
        }
    }

    @Test
    public void catalogRandomDeckOpensADeckPage() throws Exception {
        TarotApp.isCatalog = true;
        try {
            // In catalog mode Random Deck opens one of the two deck pages. Its text holds "The",
            // then the title, then a colon.
            DeckInfoAct page = launch(openFromMenu("Random Deck"));
            String title = page.getActionBar().getTitle().toString();
            assertTrue(title, title.equals("Sun Tarot") || title.equals("Moon Tarot"));
            assertTrue(pageText(page).contains("The " + title + ": "));
        } finally {
            TarotApp.isCatalog = false;
        }
    }

    @Test
    public void catalogDeckInformationListsADeckWithoutATagLine() {
        ((HashMap) DeckInfo.getDecks().get(1)).remove("tagLine");
        // With entry 1's tagLine removed, the catalog list still shows both decks, and Sun Tarot
        // has no second text.
        TarotApp.isCatalog = true;
        try {
            ExploreAct decks = launch(openFromMenu("Deck Information"));
            assertEquals(Arrays.asList("Moon Tarot / by Sam Author, art by Ada Artist", "Sun Tarot"), rows(decks));
        } finally {
            TarotApp.isCatalog = false;
        }
    }

    @Test
    public void clothsAreBrowsedAndOneBecomesTheDefault() throws Exception {
        PickAClothAct cloths = launch(clickRow(launch(openFromMenu("Explore")), "Cloths"));
        ClothDetailAct cloth = launch(clickRow(cloths, "Night sky"));
        assertEquals("Night sky", cloth.getActionBar().getTitle());
        // The default cloth is written to the reading_cloth preference.
        shadowOf(cloth).clickMenuItem(IdRes.setDefaultCloth);
        assertEquals("Night-CLOTH", prefs().getString("reading_cloth", null));
        View area = cloth.findViewById(IdRes.cardArea);
        // A rightward fling goes to Green baize, and waitForCloth lets its load end before the
        // test ends.
        fling(area, 1);
        assertEquals("Green baize", cloth.getActionBar().getTitle());
        waitForCloth(cloth.findViewById(IdRes.clothView));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void clothSwipesAreMeasuredInDpAndGoTheSameWay() throws Exception {
        PickAClothAct cloths = launch(clickRow(launch(openFromMenu("Explore")), "Cloths"));
        ClothDetailAct cloth = launch(clickRow(cloths, "Night sky"));
        View area = cloth.findViewById(IdRes.cardArea);
        // A fast 40 dp swipe left goes to Your photo. A slow swipe right, held 200 ms before
        // lifting, still goes back to Night sky.
        swipe(area, -40, 10, 0);
        assertEquals("Your photo", cloth.getActionBar().getTitle());
        swipe(area, 40, 300, 200);
        assertEquals("Night sky", cloth.getActionBar().getTitle());
        waitForCloth(cloth.findViewById(IdRes.clothView));
    }

    @Test
    public void clothWithoutAnEntryShowsThePlainCloth() throws Exception {
        PickAClothAct cloths = launch(clickRow(launch(openFromMenu("Explore")), "Cloths"));
        ClothView view = launch(clickRow(cloths, "Night sky")).findViewById(IdRes.clothView);
        waitForCloth(view);
        // An asset id with no entry leaves the background as a plain ColorDrawable of 0xFFAAAAAA
        // once loading ends.
        view.setAssetID("Gone-CLOTH");
        waitForCloth(view);
        assertEquals(0xFFAAAAAA, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPhotoBecomesTheFirstCloth() throws Exception {
        PickAClothAct cloths = launch(clickRow(launch(openFromMenu("Explore")), "Cloths"));
        ClothDetailAct cloth = launch(clickRow(cloths, "Your photo"));
        // Pick photo starts a document picker for images.
        shadowOf(cloth).clickMenuItem(IdRes.pickPhoto);
        ShadowActivity.IntentForResult picker = shadowOf(cloth).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // A one-colour 1200×900 PNG in the cache dir serves as the picked file. Returning its file
        // URI makes the cloth store user.jpg.
        File photo = new File(cloth.getCacheDir(), "photo.png");
        Bitmap bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cloth).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertTrue(new File(cloth.getFilesDir(), "user.jpg").length() > 0);
        View clothView = cloth.findViewById(IdRes.clothView);
        Bitmap shown = Bitmap.createBitmap(clothView.getWidth(), clothView.getHeight(),
                Bitmap.Config.ARGB_8888);
        int centre = 0;
        // Draws the view until its centre pixel is near the photo colour or 250 tries pass,
        // because the image loads in the background.
        for (int i = 0; i < 250 && !near(centre, 0x3366CC); i++) {
            Thread.sleep(20);
            idle();
            clothView.draw(new Canvas(shown));
            centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        }
        assertTrue(Integer.toHexString(centre), near(centre, 0x3366CC));
    }

    @Test
    public void moreAppsOpensThePublisherSearch() {
        TarotApp.isStore = false;
        try {
            // With isStore false, More decks opens a market search for the publisher.
            Intent market = clickRow(launch(openFromMenu("Explore")), "More decks");
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://search?q=pub:Example%20Publisher", market.getDataString());
        } finally {
            TarotApp.isStore = true;
        }
    }

    @Test
    public void kitCardsAreBrowsedInTheCardDetail() {
        ExploreAct kits = launch(clickRow(launch(openFromMenu("Explore")), "Cards"));
        // Cards, then Moon kit, lists that kit's cards, and The Empress opens the detail with the
        // kit's deck id.
        PickACardAct cards = launch(clickRow(kits, "Moon kit"));
        assertEquals("Moon kit", cards.getActionBar().getTitle());
        Intent detail = clickRow(cards, "The Empress");
        assertEquals("Moon-DECK", detail.getStringExtra("com.misatra.tarot.deckid"));
        assertEquals("The Empress", launch(detail).getActionBar().getTitle());
        // With isStore false, Cards goes straight to a card list titled Cards that starts with The
        // Fool.
        TarotApp.isStore = false;
        try {
            cards = launch(clickRow(launch(openFromMenu("Explore")), "Cards"));
            assertEquals("Cards", cards.getActionBar().getTitle());
            assertEquals("The Fool", rows(cards).get(0));
        } finally {
            TarotApp.isStore = true;
        }
    }

    private static void fling(View v, int direction) {
        // Drags from the centre in three 60 px moves, 10 ms apart, and lifts 200 px away at 40 ms.
        // Direction -1 drags left, and distances are in pixels, unlike in swipe.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + direction * 60 * i, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP,
                x + direction * 200, y, 0));
        idle();
    }

    /** Moves a finger dx dp across v in four steps of stepMs each, and lifts it after holdMs at rest. */
    private static void swipe(View v, int dx, long stepMs, long holdMs) {
        // Example: dx -40 at density 3 gives px -120, so each move is -30 px, and with stepMs 10
        // and holdMs 0 the finger lifts at t+40.
        float px = dx * v.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis(), end = t + 4 * stepMs + holdMs;
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMs * i, MotionEvent.ACTION_MOVE,
                    x + px * i / 4, y, 0));
        // A last move at the lift time keeps the finger still before ACTION_UP, so holdMs shows up
        // as a pause and not as motion.
        v.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_MOVE, x + px, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, x + px, y, 0));
        idle();
    }

    private static String pageText(Activity act) throws Exception {
        // Takes the first child of the content view's first child and reads its private text
        // field, which must be a Spanned.
        View v = ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Field f = v.getClass().getDeclaredField("text");
        f.setAccessible(true);
        Object text = f.get(v);
        StringBuilder out = new StringBuilder(text.toString());
        // Image sources are appended as [src] and link URLs as {url}, so tests can match them as
        // plain text.
        for (ImageSpan img : ((Spanned) text).getSpans(0, out.length(), ImageSpan.class))
            out.append(" [").append(img.getSource()).append("]");
        for (URLSpan link : ((Spanned) text).getSpans(0, out.length(), URLSpan.class))
            out.append(" {").append(link.getURL()).append("}");
        return out.toString();
    }

    /** Lets the cloth's background load end within this test. */
    private static void waitForCloth(View cloth) throws Exception {
        Field loading = ClothView.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // Polls the private loading flag, sleeping 20 ms and idling each time, up to 250 tries. If
        // loading never ends it just returns.
        for (int i = 0; i < 250 && loading.getBoolean(cloth); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static boolean near(int colour, int rgb) {
        // Compares the blue, green and red bytes and ignores alpha; each may differ by at most 12.
        // For example, 0xFF3A66C4 against 0x3366CC differs by 8, 0 and 7, so it counts as near.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((colour >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 12)
                return false;
        return true;
    }

    /** Prefs keeps its SharedPreferences and choices in statics: bind them to this test's app. */
    @Before
    public void bindPrefs() throws Exception {
        freshPrefs();
    }

    @After
    public void unbindPrefs() throws Exception {
        leavePrefs();
    }

    static void freshPrefs() throws Exception {
        // Clearing prefsLoaded makes loadPreferences read again, instead of keeping values from an
        // earlier app.
        prefsLoaded(false);
        Prefs.loadPreferences(RuntimeEnvironment.getApplication());
    }

    /** Leaves no choice of this test in the statics that the next app would start from. */
    static void leavePrefs() throws Exception {
        prefsLoaded(false);
        Prefs.cardStyle = Prefs.kit = Prefs.readingCloth = Prefs.defaultMeanings = null;
        CardDeck.reset();
    }

    private static void prefsLoaded(boolean loaded) throws Exception {
        // The flag is a private static, so it is set by reflection with a null target.
        Field f = Prefs.class.getDeclaredField("prefsLoaded");
        f.setAccessible(true);
        f.setBoolean(null, loaded);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<String> waitForRows(Activity act, int count) throws InterruptedException {
        // Polls until count rows show or about five seconds pass, then returns whatever rows show.
        for (int i = 0; i < 250 && rows(act).size() != count; i++) {
            Thread.sleep(20);
            idle();
        }
        return rows(act);
    }

    static ListView list(Activity act) {
        return find(act.getWindow().getDecorView(), ListView.class);
    }

    static List<String> rows(Activity act) {
        ListView l = list(act);
        ListAdapter a = l.getAdapter();
        List<String> out = new ArrayList<>();
        // Header views are skipped, and each row's texts are joined with " / ", giving for example
        // "Kit / Sun kit".
        for (int i = l.getHeaderViewsCount(); i < a.getCount(); i++)
            out.add(String.join(" / ", texts(a.getView(i, null, l))));
        return out;
    }

    static Intent clickRow(Activity act, String title) {
        ListView l = list(act);
        ListAdapter a = l.getAdapter();
        for (int i = l.getHeaderViewsCount(); i < a.getCount(); i++) {
            View v = a.getView(i, null, l);
            String row = String.join(" / ", texts(v));
            // A row matches on its whole text or on its first part, so "Moon Tarot" matches "Moon
            // Tarot / by Sam Author, art by Ada Artist". A click that starts no activity gives
            // null.
            if (row.equals(title) || row.startsWith(title + " / ")) {
                l.performItemClick(v, i, a.getItemId(i));
                idle();
                return shadowOf(act).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(act));
    }
}
