/*
 * Tests of the Prefs settings screen under Robolectric. Each test opens the screen with
 * openFromMenu and launch, then finds a row by its preference key with pref. clickPref taps a row
 * and returns the Intent it started, so a test can check the target activity and mode extra or
 * launch that picker and tap a row in it. Results are read back from the default SharedPreferences
 * and from Prefs statics. bindPrefs and unbindPrefs wrap every test, and tests that flip a
 * TarotApp build flag restore it in finally so later tests see the normal build.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.cards.DeckIds;
import app.cards.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SettingsTest extends AppTestBase {
    @Test
    public void settingsShowTheStoredChoicesAndRowsOpenTheirScreens() {
        // These summaries are the stored defaults, since bindPrefs starts every test from fresh
        // preferences.
        Prefs act = launch(openFromMenu("Settings"));
        assertEquals("Sun kit", pref(act, "kit").getSummary());
        assertEquals("Green baize", pref(act, "reading_cloth").getSummary());
        assertEquals("Chosen at each reading", pref(act, "significator").getSummary());
        // Each row is the preference key, the simple name of the activity it should start, and the
        // expected mode extra. A null extra means the intent carries none, because getStringExtra
        // returns null for a missing extra.
        String[][] rows = {
                {"significator", "ExploreAct", "settings-significator"},
                {"kit", "ExploreAct", "kit"},
                {"card_back", "CardPrefsAct", "backs"},
                {"optional_cards", "CardPrefsAct", "optional"},
                {"reading_cloth", "PickAClothAct", "pick"},
                {"source_wisdom", "ExploreAct", "wisdom"},
                {"user_meaning", "UserMeaningAct", null}};
        for (String[] row : rows) {
            Intent intent = clickPref(act, row[0]);
            // The key is the assertion message, so a failure names the row that went wrong.
            assertEquals(row[0], "com.misatra.tarot." + row[1], intent.getComponent().getClassName());
            assertEquals(row[0], row[2], intent.getStringExtra("com.misatra.tarot.mode"));
        }
    }

    @Test
    public void outOfRangeStoredChoicesResetOnTheSettingsScreen() {
        // The value "9" is stored under every list-backed key to check that a value outside each
        // list falls back to the default shown below instead of failing.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[] {"portion_of", "man_woman", "draw_from", "font_size", "detail_shows",
                "which_meaning", "generic_meanings"})
            editor.putString(key, "9");
        // commit writes synchronously, so the values are stored before the screen reads them.
        editor.commit();
        Prefs act = launch(openFromMenu("Settings"));
        // portion_of and man_woman show their choice in the title, while the other settings show
        // it in the summary.
        assertEquals("Read with: All cards", pref(act, "portion_of").getTitle());
        assertEquals("Querent card: Man", pref(act, "man_woman").getTitle());
        assertEquals("Top of the deck", pref(act, "draw_from").getSummary());
        assertEquals("Medium", pref(act, "font_size").getSummary());
        assertEquals("Card image", pref(act, "detail_shows").getSummary());
        assertEquals("Card meaning, then your meaning", pref(act, "which_meaning").getSummary());
        assertEquals("Generic meanings for other languages", pref(act, "generic_meanings").getSummary());
    }

    @Test
    public void genericMeaningsChoiceSetsGenericMeanings() {
        Prefs act = launch(openFromMenu("Settings"));
        ((ListPreference) pref(act, "generic_meanings")).setValue("2");
        idle();
        assertEquals(2, Prefs.genericMeanings);
        // Choosing "2" for generic meanings also moves whichMeaning to 3, as this assertion
        // expects.
        assertEquals(3, Prefs.whichMeaning);
        assertEquals("Always generic key meanings", pref(act, "generic_meanings").getSummary());
    }

    @Test
    public void significatorIsChosenFromTheCards() {
        // The controller is kept so that this same Prefs instance can be paused and resumed after
        // the picker finishes.
        ActivityController<Prefs> controller = Robolectric.buildActivity(Prefs.class, openFromMenu("Settings")).setup();
        ExploreAct cards = launch(clickPref(controller.get(), "significator"));
        ExploreTest.clickRow(cards, "The Magician");
        assertTrue(cards.isFinishing());
        // The Magician is stored as the int 1 under significator.
        assertEquals(1, prefs().getInt("significator", -1));
        // Pausing and resuming makes the screen show the newly stored choice in its summary.
        controller.pause().resume();
        assertEquals("The Magician", pref(controller.get(), "significator").getSummary());
    }

    @Test
    @Config(qualifiers = "es")
    public void catalogSettingsDropTheReadingSettings() {
        // In Spanish the voice settings are gone before the catalog build drops them.
        TarotApp.isCatalog = true;
        // Clearing the locale cache here and again in finally keeps data cached under one value of
        // isCatalog from being reused under the other.
        LocaleUtil.clearCache();
        try {
            ListAdapter a = ExploreTest.list(launch(openFromMenu("Settings"))).getAdapter();
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < a.getCount(); i++)
                keys.add(((Preference) a.getItem(i)).getKey());
            // The key list is the failure message, so a missing or extra row can be seen directly.
            assertTrue(keys.toString(), keys.contains("kit") && keys.contains("reading_cloth"));
            assertFalse(keys.toString(), keys.contains("majors_only") || keys.contains("significator")
                    || keys.contains("which_meaning") || keys.contains("card_prompts"));
        } finally {
            TarotApp.isCatalog = false;
            LocaleUtil.clearCache();
        }
    }

    @Test
    public void singleDeckBuildsChooseTheDeckInSettings() {
        // With isMultiDeck off, the screen gains a card_style row for picking the single deck. The
        // finally block turns the flag back on.
        TarotApp.isMultiDeck = false;
        try {
            ActivityController<Prefs> controller = Robolectric.buildActivity(Prefs.class, openFromMenu("Settings")).setup();
            assertEquals("Sun Tarot", pref(controller.get(), "card_style").getSummary());
            ExploreAct decks = launch(clickPref(controller.get(), "card_style"));
            ExploreTest.clickRow(decks, "Moon Tarot");
            assertTrue(decks.isFinishing());
            // The stored value is the deck id "Moon-DECK", while the summary shows the deck's
            // display name.
            assertEquals("Moon-DECK", prefs().getString("card_style", null));
            controller.pause().resume();
            assertEquals("Moon Tarot", pref(controller.get(), "card_style").getSummary());
        } finally {
            TarotApp.isMultiDeck = true;
        }
    }

    @Test
    public void cardSetOptionsAreStored() {
        Prefs act = launch(openFromMenu("Settings"));
        CardPrefsAct backs = launch(clickPref(act, "card_back"));
        ExploreTest.clickRow(backs, "Red back");
        assertTrue(backs.isFinishing());
        // The Red back is stored as index 1 under card_back.
        assertEquals(1, prefs().getInt("card_back", 0));

        CardPrefsAct optional = launch(clickPref(act, "optional_cards"));
        ExploreTest.clickRow(optional, "The Blank");
        // optional_cards is a bit mask. Picking The Blank sets the bit with value 2, and masking
        // with 2 ignores any other bits.
        assertEquals(2, prefs().getInt("optional_cards", 0) & 2);

        CardPrefsAct alternates = launch(clickPref(act, "alternate_cards"));
        ExploreTest.clickRow(alternates, "The Fool (alternate)");
        // Picking the alternate Fool puts card 80 into slot 0, both in Prefs and under the key
        // slot-0.
        assertEquals(80, Prefs.getSlot(0));
        assertEquals(80, prefs().getInt("slot-0", 0));

        CardPrefsAct manWoman = launch(clickPref(act, "man_woman"));
        ExploreTest.clickRow(manWoman, "Woman");
        // man_woman is stored as a String, so Woman is "1" rather than an int.
        assertEquals("1", prefs().getString("man_woman", null));
    }

    @Test
    public void samplerDecksAndCardsAreIncludedOrLeftOut() {
        // Sampler mode adds the decks_include and cards_include rows. The flag is cleared in
        // finally.
        TarotApp.isSampler = true;
        try {
            Prefs act = launch(openFromMenu("Settings"));
            ExploreAct decks = launch(clickPref(act, "decks_include"));
            ExploreTest.clickRow(decks, "Moon Tarot");
            // The first click excludes Moon: its status becomes 0 and the value 2 is stored under
            // synth-exclude-00. The second click brings the status back to 2.
            assertEquals(0, DeckIds.deckStatus("Moon"));
            assertEquals(2, prefs().getLong("synth-exclude-00", 0));
            ExploreTest.clickRow(decks, "Moon Tarot");
            assertEquals(2, DeckIds.deckStatus("Moon"));

            ExploreAct cards = launch(clickPref(act, "cards_include"));
            // Tapping a card in the card list opens a CardPrefsAct that lists that card's samples.
            CardPrefsAct samplers = launch(ExploreTest.clickRow(cards, "The Fool"));
            ExploreTest.clickRow(samplers, "The Fool");
            assertFalse(DeckIds.isSampleAvailable(0, 1));
            // Excluding The Fool's sample stores 1 under the same key, which held 0 again after
            // Moon was included.
            assertEquals(1, prefs().getLong("synth-exclude-00", 0));
            ExploreTest.clickRow(samplers, "The Fool");
            assertTrue(DeckIds.isSampleAvailable(0, 1));
        } finally {
            TarotApp.isSampler = false;
        }
    }

    @Before
    public void bindPrefs() throws Exception {
        ExploreTest.freshPrefs();
    }

    @After
    public void unbindPrefs() throws Exception {
        ExploreTest.leavePrefs();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Searches the screen's list adapter linearly for the key. It throws AssertionError if the key
     * is absent, so a missing row fails the test with the key named.
     */
    private static Preference pref(Activity act, String key) {
        ListAdapter a = ExploreTest.list(act).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (key.equals(((Preference) a.getItem(i)).getKey()))
                return (Preference) a.getItem(i);
        throw new AssertionError("no setting " + key);
    }

    private static Intent clickPref(Activity act, String key) {
        ListView l = ExploreTest.list(act);
        ListAdapter a = l.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (key.equals(((Preference) a.getItem(i)).getKey())) {
                // A fresh row view from the adapter is passed to performItemClick, the same way
                // the list reports a tap on that row.
                l.performItemClick(a.getView(i, null, l), i, a.getItemId(i));
                idle();
                // idle has run the click's work first. The result is null if the click started no
                // activity.
                return shadowOf(act).getNextStartedActivity();
            }
        throw new AssertionError("no setting " + key);
    }
}
