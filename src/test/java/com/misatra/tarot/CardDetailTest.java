/*
 * Drives the card detail screen through Robolectric: reading the card of the day, flipping,
 * zooming and browsing cards, writing an own meaning, moving own meanings through the clipboard,
 * sharing a reading and picking the meaning source. Tests reach the screen either through
 * cardOfTheDay, which puts today's card in Prefs before opening the menu entry, or through a
 * hand-built intent. They read state through ReflectionHelpers on private fields, and paneTexts
 * walks the view tree to collect the shown texts. Journal and CardMeanings hold statics, so
 * freshState clears them before each test and dropOwnMeanings clears the meaning cache after it,
 * which keeps own meanings from one test out of the next.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.cards.CardDeck;
import app.cards.CardMeanings;
import app.cards.IdRes;
import app.cards.MenuRes;
import book.CardTextView;

public class CardDetailTest extends AppTestBase {
    @Before
    public void freshState() {
        // Clearing both statics makes Journal and CardMeanings rebuild from this test's app
        // instead of reusing what an earlier test loaded.
        ReflectionHelpers.setStaticField(Journal.class, "instance", null);
        ReflectionHelpers.setStaticField(CardMeanings.class, "meanings", null);
    }

    @After
    public void dropOwnMeanings() {
        // Own meanings written by a test stay in the static cache, so dropping it here keeps them
        // from showing in the next test.
        ReflectionHelpers.setStaticField(CardMeanings.class, "meanings", null);
    }

    /** The texts that the card's text pane shows (its CardTextViews), in order. */
    private static List<String> paneTexts(View v) {
        List<String> list = new ArrayList<>();
        // Depth-first walk: a CardTextView's private text field is read and trimmed, then the
        // children are visited in child order, so the list follows the layout order of the pane.
        if (v instanceof CardTextView)
            list.add(ReflectionHelpers.getField(v, "text").toString().trim());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                list.addAll(paneTexts(((ViewGroup) v).getChildAt(i)));
        return list;
    }

    private static String meaning(CardDetailAct act) {
        // The last CardTextView in the window is taken as the meaning text. An empty pane makes
        // get(-1) throw IndexOutOfBoundsException.
        List<String> pane = paneTexts(act.getWindow().getDecorView());
        return pane.get(pane.size() - 1);
    }

    private static void runAnimations() {
        // Advances the main looper by one second so that flip animations started by a tap run to
        // their end before visibility or rotation is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static boolean visible(Activity act, int itemId) {
        // Inflates the card_detail menu into a fresh RoboMenu and lets the activity prepare it, so
        // visibility reflects the activity's current state. An itemId missing from the menu makes
        // findItem return null and the call throw.
        RoboMenu menu = new RoboMenu(act);
        act.getMenuInflater().inflate(MenuRes.card_detail, menu);
        act.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    private static void clickRow(Activity act, String text) {
        ListView list = find(act.getWindow().getDecorView(), ListView.class);
        // Every adapter row is searched, header rows included, and only the first match is
        // clicked. The click is idled so its work runs, and no match fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private CardDetailAct cardOfTheDay(int card) {
        // Today's index goes in the bits above 16 and the card id in the low 16 bits. For card 1
        // and day index d this is d*65536+1, so the Card of the Day entry opens that card for
        // today.
        Prefs.putLongPref("cardOfTheDay", ((long) TarotApp.todayIndex() << 16) + card);
        return launch(openFromMenu("Card of the Day"));
    }

    @Test
    public void readACardFlipsToItsMeaningAndFullText() {
        CardDetailAct act = cardOfTheDay(1);
        assertEquals("Today", act.getActionBar().getTitle());
        ImageView front = ReflectionHelpers.getField(act, "frontImage");
        assertEquals(View.VISIBLE, front.getVisibility());
        assertNotNull(front.getDrawable());

        // The first tap hides the front image and shows the text pane with the card name, the
        // intro line, and the short meaning ending in a Read more link.
        act.onSingleTap(1);
        runAnimations();
        assertEquals(View.INVISIBLE, front.getVisibility());
        View root = act.getWindow().getDecorView();
        assertNotNull(findText(root, "The Magician"));
        assertEquals("The card for today.", paneTexts(root).get(0));
        assertEquals("Bright: skill, will.\n\nRead more", meaning(act));

        // The link's URL is read from the URLSpans of the body text. Passing it to onLinkClicked
        // swaps the short meaning for the full text.
        Spanned shown = ReflectionHelpers.getField(ReflectionHelpers.getField(act, "bodyText"), "text");
        URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
        assertEquals("#FULL", links[0].getURL());
        act.onLinkClicked(links[0].getURL());
        assertEquals("The Magician, in full: bright, skill, will.", meaning(act));

        // A tap of 2 flips back and the front image shows again.
        act.onSingleTap(2);
        runAnimations();
        assertEquals(View.VISIBLE, front.getVisibility());
    }

    @Test
    public void readAReversedCardTurnsZoomsAndShowsSideBySide() {
        // Reversals are switched off again in finally, so other tests see upright cards.
        Prefs.setReversals(true);
        try {
            // Setting 0x8000 next to card 5 gives a reversed card: the front starts rotated 180
            // degrees, and onSingleTap(4) turns it upright.
            CardDetailAct act = cardOfTheDay(0x8000 + 5);
            ImageView front = ReflectionHelpers.getField(act, "frontImage");
            assertEquals(180f, front.getRotation(), 0f);
            act.onSingleTap(4);
            runAnimations();
            assertEquals(0f, front.getRotation(), 0f);

            // A scale factor of 3 leaves the front at scaleX 2, and a double tap brings it back to
            // 1.
            act.onScale(1, 0, 0, 3f);
            assertEquals(2f, front.getScaleX(), 0f);
            act.onDoubleTap(1);
            assertEquals(1f, front.getScaleX(), 0f);

            View pane = ReflectionHelpers.getField(act, "cardLayout");
            // onSwipe(1, 2) shows the front and the text pane together, and onSwipe(1, 4) hides
            // the pane again.
            act.onSwipe(1, 2);
            assertEquals(View.VISIBLE, front.getVisibility());
            assertEquals(View.VISIBLE, pane.getVisibility());
            act.onSwipe(1, 4);
            assertEquals(View.INVISIBLE, pane.getVisibility());
        } finally {
            Prefs.setReversals(false);
        }
    }

    @Test
    public void browseTheDeckCardByCard() {
        // Browsing uses the deck's full sort-key order, and offset 1 into it is The Magician.
        int[] ids = CardDeck.getCurrentDeck().getAllSortKeys();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailAct.class);
        intent.putExtra("com.misatra.tarot.offset", 1);
        intent.putExtra("com.misatra.tarot.index", ids);
        CardDetailAct act = launch(intent);
        assertEquals("The Magician", act.getActionBar().getTitle());
        // A swipe of 1 steps forward. Two taps of 3 step back twice to The Fool, and a swipe of 3
        // from there lands on the last id of the index.
        act.onSwipe(1, 1);
        assertEquals("The High Priestess", act.getActionBar().getTitle());
        act.onSingleTap(3);
        act.onSingleTap(3);
        assertEquals("The Fool", act.getActionBar().getTitle());
        act.onSwipe(1, 3);
        assertEquals(CardDeck.getCurrentDeck().getCardName(ids[ids.length - 1]), act.getActionBar().getTitle());
        // The share-as-text item stays hidden while browsing, unlike for the card of the day.
        assertFalse(visible(act, IdRes.action_text));
    }

    @Test
    public void ownMeaningIsWrittenShownAndSaved() {
        CardDetailAct act = cardOfTheDay(1);
        assertTrue(visible(act, IdRes.action_meaning));
        // Choosing the meaning item starts EditTextAct for a result, titled with the card name.
        act.onOptionsItemSelected(new RoboMenuItem(IdRes.action_meaning));
        ShadowActivity.IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(EditTextAct.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("The Magician", edit.intent.getStringExtra("com.misatra.tarot.title"));

        // The editor is run for real, and its result intent is fed back to the detail screen as
        // the system would on return.
        EditTextAct editor = launch(edit.intent);
        android.widget.EditText text = find(editor.getWindow().getDecorView(), android.widget.EditText.class);
        text.setText("A new skill <soon>");
        editor.onOptionsItemSelected(new RoboMenuItem(IdRes.done));
        shadowOf(act).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // The built-in meaning still comes first, with the own text after it, and the angle
        // brackets are kept as typed.
        assertTrue(meaning(act).startsWith("Bright: skill, will."));
        assertTrue(meaning(act).contains("A new skill <soon>"));
        assertTrue(new File(act.getFilesDir(), "UserCardDesc.dat").length() > 0);
        // Dropping the cache and reading again shows that the own meaning was saved to
        // UserCardDesc.dat and is loaded back from it.
        ReflectionHelpers.setStaticField(CardMeanings.class, "meanings", null);
        assertEquals("A new skill <soon>", CardMeanings.getUserMeaning(1));
    }

    @Test
    public void ownMeaningsAreExportedRightAfterStart() {
        // Right after the start menu, before any card is opened, the export already holds the
        // Magician entry header followed by a dashed line.
        startMenu();
        assertTrue(CardMeanings.buildExport().contains("CARD=1 The Magician\n----------\n"));
    }

    @Test
    public void ownMeaningsListCopiesAndPastesThroughTheClipboard() {
        // Own meanings are reached from Settings: the user_meaning preference's listener starts
        // UserMeaningAct. It is built with a controller so it can be paused at the end.
        Prefs prefs = launch(openFromMenu("Settings"));
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(IdRes.prefsContainer);
        android.preference.Preference own = fragment.findPreference("user_meaning");
        own.getOnPreferenceClickListener().onPreferenceClick(own);
        ActivityController<UserMeaningAct> controller =
                Robolectric.buildActivity(UserMeaningAct.class, shadowOf(prefs).getNextStartedActivity()).setup();
        UserMeaningAct list = controller.get();

        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        // Row 1 is The Magician, and its click starts the editor. The result is built by hand with
        // the key, card and text extras that the list reads back.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("The Magician", edit.getStringExtra("com.misatra.tarot.title"));
        Intent result = new Intent().putExtra("com.misatra.tarot.key", "user-meaning")
                .putExtra("com.misatra.tarot.card", edit.getIntExtra("com.misatra.tarot.card", -1))
                .putExtra("com.misatra.tarot.text", "My magician");
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals("My magician", CardMeanings.getUserMeaning(1));

        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste stays hidden until Copy has put the export on the clipboard, and shows after it.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(IdRes.menuPaste).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(IdRes.menuCopy));
        String export = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(export.contains("CARD=1 The Magician\nMy magician\n"));
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(IdRes.menuPaste).isVisible());

        // Pasting an edited export replaces the own meaning.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", export.replace("My magician", "Pasted magician")));
        list.onOptionsItemSelected(new RoboMenuItem(IdRes.menuPaste));
        assertEquals("Pasted magician", CardMeanings.getUserMeaning(1));

        // A text that does not parse leaves the meanings unchanged and shows the importFailed
        // toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "START\nCARD=1\nBroken"));
        list.onOptionsItemSelected(new RoboMenuItem(IdRes.menuPaste));
        assertEquals("Pasted magician", CardMeanings.getUserMeaning(1));
        assertEquals(list.getString(app.cards.ResourceIds.importFailed), ShadowToast.getTextOfLatestToast());

        // Pausing the list writes the own meanings to UserCardDesc.dat.
        controller.pause();
        assertTrue(new File(list.getFilesDir(), "UserCardDesc.dat").length() > 0);
    }

    @Test
    public void shareAReadingAsText() {
        // The card of the day offers share-as-text, and the shared text holds the day heading, the
        // card name and the meaning.
        CardDetailAct act = cardOfTheDay(1);
        assertTrue(visible(act, IdRes.action_text));
        act.onOptionsItemSelected(new RoboMenuItem(IdRes.action_text));
        String text = sharedText(act);
        assertTrue(text, text.contains("Card of the day"));
        assertTrue(text, text.contains("The Magician"));
        assertTrue(text, text.contains("Bright: skill, will."));
    }

    @Test
    public void chooseTheMeaningSource() {
        try {
            CardDetailAct act = cardOfTheDay(1);
            // With the default source only the key-meanings item shows. Choosing it stores 2 in
            // Prefs.genericMeanings and shows the general text, and the all-meanings item then
            // switches back.
            assertFalse(visible(act, IdRes.action_wisdom));
            assertFalse(visible(act, IdRes.action_all_meanings));
            assertTrue(visible(act, IdRes.action_key_meanings));
            act.onOptionsItemSelected(new RoboMenuItem(IdRes.action_key_meanings));
            assertEquals("In general: skill, will.", meaning(act));
            assertEquals(2, Prefs.genericMeanings);
            assertTrue(visible(act, IdRes.action_all_meanings));
            act.onOptionsItemSelected(new RoboMenuItem(IdRes.action_all_meanings));
            assertEquals("Bright: skill, will.\n\nRead more", meaning(act));

            // The source is picked through Settings: source_wisdom opens ExploreAct in wisdom
            // mode, and its Moon meanings row stores Moon-DESC and finishes the chooser.
            Prefs prefs = launch(openFromMenu("Settings"));
            PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(IdRes.prefsContainer);
            android.preference.Preference wisdom = fragment.findPreference("source_wisdom");
            wisdom.getOnPreferenceClickListener().onPreferenceClick(wisdom);
            Intent explore = shadowOf(prefs).getNextStartedActivity();
            assertEquals("wisdom", explore.getStringExtra("com.misatra.tarot.mode"));
            ExploreAct chooser = launch(explore);
            clickRow(chooser, "Moon meanings");
            assertEquals("Moon-DESC", Prefs.defaultMeanings);
            assertTrue(chooser.isFinishing());

            // A new card of the day then reads its text from the Moon meanings.
            CardDetailAct again = launch(openFromMenu("Card of the Day"));
            assertEquals("Quiet: skill, will.", meaning(again));
        } finally {
            // The meaning prefs are put back so later tests read the Sun meanings in full.
            Prefs.setGenericMeanings(0);
            Prefs.setDefaultMeanings("Sun-DESC");
        }
    }

    @Test
    public void fullMeaningModeChecksTheShownCardsOwnGroup() {
        // whichMeaning is a plain static, so it is saved here and put back in finally.
        int which = Prefs.whichMeaning;
        Prefs.whichMeaning = 5;
        // After linkSlot(0, 90) with whichMeaning 5, getShortText(80) of Sun-DESC gives The Fool's
        // full-text paragraph.
        Prefs.linkSlot(0, 90);
        try {
            CardMeanings sun = CardMeanings.forDescription("Sun-DESC");
            assertEquals("<p>The Fool, in full: bright, beginnings, innocence.</p>", sun.getShortText(80).trim());
        } finally {
            Prefs.whichMeaning = which;
            // The deck is reset and loaded again, so the next test starts from a newly built
            // current deck.
            CardDeck.reset();
            CardDeck.getCurrentDeck();
        }
    }
}
