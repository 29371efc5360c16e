/*
 * Checks the main menu built from the asset MENU spec: its labels, their order and layout, and the
 * screen each button opens. It also checks the readings Single Card and Card of the Day draw, the
 * Updates label after a check against a local WebServer, and the one-time rate prompt. Journal's
 * static instance is cleared before each test, so entry counts start from nothing the previous
 * test saved. Tests that change the deck style, TarotApp flags or UpdateManager fields restore
 * them in finally blocks.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.Spread;
import app.cards.UpdateManager;
import server.WebServer;

public class MainMenuTest extends AppTestBase {
    private static HashMap<?, ?> reading(Intent intent) {
        // The reading travels in the intent as a serialized HashMap.
        return (HashMap<?, ?>) intent.getSerializableExtra("com.misatra.tarot.reading");
    }

    private static Spread spreadOf(Intent intent) {
        // Rebuilds a SpreadSession from that map to read the spread that was drawn.
        return new SpreadSession(reading(intent)).getSpread();
    }

    @Before
    public void freshJournal() {
        // Nulling the static instance keeps a previous test's entries out of this test's counts.
        ReflectionHelpers.setStaticField(Journal.class, "instance", null);
    }

    @Test
    public void mainMenuIsBuiltFromTheMenuSpecAndOpensItsScreens() {
        MainMenuAct menu = startMenu();
        View root = menu.getWindow().getDecorView();
        assertEquals(Arrays.asList("New Reading", "Single Card", "Card of the Day", "Explore", "Journal", "Feedback",
                "Settings", "About", "Updates", "More"), texts(root));
        View first = findText(root, "New Reading");
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) first.getLayoutParams();
        View second = findText(root, "Single Card");
        // The second button sits lower than the first, so the buttons are stacked by their
        // absolute y.
        assertTrue(((AbsoluteLayout.LayoutParams) second.getLayoutParams()).y > lp.y);
        assertTrue(lp.width > 0 && lp.height > 0);

        assertEquals(NewReadingAct.class.getName(), tap(menu, "New Reading").getComponent().getClassName());
        assertEquals(ExploreAct.class.getName(), tap(menu, "Explore").getComponent().getClassName());
        assertEquals(JournalAct.class.getName(), tap(menu, "Journal").getComponent().getClassName());
        assertEquals(FeedbackAct.class.getName(), tap(menu, "Feedback").getComponent().getClassName());
        assertEquals(Prefs.class.getName(), tap(menu, "Settings").getComponent().getClassName());
        Intent about = tap(menu, "About");
        assertEquals(AboutAct.class.getName(), about.getComponent().getClassName());
        assertEquals("credits", about.getStringExtra("com.misatra.tarot.mode"));
        assertEquals(UpdatesAct.class.getName(), tap(menu, "Updates").getComponent().getClassName());
        Intent more = tap(menu, "More");
        assertEquals(BookReaderAct.class.getName(), more.getComponent().getClassName());
        assertEquals("Guide-BOOK", more.getStringExtra("com.misatra.tarot.assetid"));
    }

    @Test
    public void emptyMenuLabelMakesATextButton() {
        for (Object i : Assets.listOfType("MENU")) {
            HashMap<String, String> menu = (HashMap<String, String>) Assets.getEntries().get((Integer) i);
            if (menu.get("spec") != null)
                menu.put("spec", menu.get("spec").replaceFirst(":[^,]*", ""));
        }
        View root = startMenu().getWindow().getDecorView();
        assertEquals(Arrays.asList("New Reading", "Single Card", "Card of the Day", "Explore", "Journal", "Feedback",
                "Settings", "About", "Updates", "More"), texts(root));
    }

    /** Runs the main looper while a status check (the app's own threads) is under way. */
    private static void waitForUpdateCheck(boolean pending) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds; on timeout it returns quietly and the later
        // assertions report the failure.
        for (int i = 0; i < 200; i++) {
            idle();
            // Done only when the manager is idle (state 0) and the pending flag matches what the
            // caller waits for.
            if ((Integer) ReflectionHelpers.getStaticField(UpdateManager.class, "state") == 0
                    && UpdateManager.hasPendingUpdate() == pending)
                return;
            Thread.sleep(50);
        }
    }

    @Test
    public void updatesButtonRelabelsItselfWhenAnUpdateIsAvailable() throws Exception {
        WebServer server = WebServer.start(new File("stubs/server/content"), 0);
        ActivityController<MainMenuAct> menuController = null;
        ActivityController<UpdatesAct> updatesController = null;
        try {
            HashMap<String, String> settings = new HashMap<>();
            settings.put("baseURL", server.getBaseURL());
            TarotApp.addSettings(settings);
            menuController = Robolectric.buildActivity(MainMenuAct.class, RuntimeEnvironment.getApplication()
                    .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                    .setup();
            idle();
            MainMenuAct menu = menuController.get();
            Intent intent = tap(menu, "Updates");
            // The menu is paused, and the start-up check must end with no pending update before
            // the updates screen opens.
            menuController.pause();
            waitForUpdateCheck(false);
            // The state is forced to 0 before the updates screen is built.
            ReflectionHelpers.setStaticField(UpdateManager.class, "state", 0);
            updatesController = Robolectric.buildActivity(UpdatesAct.class, intent).setup();
            updatesController.get().findViewById(app.cards.IdRes.checkButton).performClick();
            waitForUpdateCheck(true);
            updatesController.pause();
            assertTrue(UpdateManager.hasPendingUpdate());

            menuController.resume();
            // Waits in real time before idling, giving the resumed menu time to see the pending
            // update and relabel its button.
            Thread.sleep(1200);
            idle();
            assertNotNull(findText(menu.getWindow().getDecorView(), "Updates available"));
            assertNull(findText(menu.getWindow().getDecorView(), "Updates"));
            assertEquals(UpdatesAct.class.getName(),
                    tap(menu, "Updates available").getComponent().getClassName());
        } finally {
            if (menuController != null)
                menuController.pause();
            server.stop();
            // These fields are reset by hand, since this class has no tearDown for UpdateManager.
            ReflectionHelpers.setStaticField(UpdateManager.class, "availableUpdates", 0);
            ReflectionHelpers.setStaticField(UpdateManager.class, "newsId", 0);
        }
    }

    @Test
    public void singleCardDrawsOneCardForTheDetailScreen() {
        Intent intent = openFromMenu("Single Card");
        assertEquals(CardDetailAct.class.getName(), intent.getComponent().getClassName());
        // The owner flag is set, and on leaving, the detail screen saves the draw, as the journal
        // count checks.
        assertTrue(intent.getBooleanExtra("com.misatra.tarot.owner", false));
        assertEquals("OneCard-SPREAD", reading(intent).get("spreadID"));
        Spread spread = spreadOf(intent);
        assertEquals(1, spread.getSlotCount());
        // A real card id is drawn and already face up.
        assertTrue(spread.getCardId(0) >= 0 && spread.isShowing(0));

        CardDetailAct detail = launch(intent);
        assertEquals("The card", detail.getActionBar().getTitle());
        detail.onBackPressed();
        assertEquals(1, Journal.getInstance().getEntryList().size());
    }

    @Test
    public void singleCardDrawsAPairFromAPairedDeck() {
        // With a paired deck the draw becomes a two-card reading on the table screen.
        Prefs.setCardStyle("Moon-DECK");
        try {
            Intent intent = openFromMenu("Single Card");
            assertEquals(ReadingTableAct.class.getName(), intent.getComponent().getClassName());
            assertEquals("TwoCard-SPREAD", reading(intent).get("spreadID"));
            assertEquals("Moon-DECK", reading(intent).get("deckID"));
            Spread spread = spreadOf(intent);
            assertEquals(2, spread.getSlotCount());
            assertTrue(spread.getCardId(0) >= 0 && spread.getCardId(1) >= 0);
            // The pair never repeats a card.
            assertFalse(spread.getCardId(0) == spread.getCardId(1));
            launch(intent);
        } finally {
            Prefs.setCardStyle("Sun-DECK");
        }
    }

    @Test
    public void cardOfTheDayShowsTheSameCardAllDay() {
        Intent first = openFromMenu("Card of the Day");
        assertEquals(CardDetailAct.class.getName(), first.getComponent().getClassName());
        assertEquals("CardOfTheDay-SPREAD", reading(first).get("spreadID"));
        int card = spreadOf(first).getCardId(0);
        // The drawn card must equal TarotApp's card of the day after the same mask.
        assertEquals(TarotApp.getCardOfTheDay() & 0x7fff, card);
        CardDetailAct detail = launch(first);
        assertEquals("Today", detail.getActionBar().getTitle());
        detail.onBackPressed();

        Intent again = openFromMenu("Card of the Day");
        // Drawing again gives the same card, and the journal still holds one entry for both draws.
        assertEquals(card, spreadOf(again).getCardId(0));
        launch(again).onBackPressed();
        assertEquals(1, Journal.getInstance().getEntryList().size());
    }

    @Test
    public void cardOfTheDayInASamplerShowsItInEachDeck() {
        String name = CardDeck.getCurrentDeck().getCardName(TarotApp.getCardOfTheDay() & 0x7fff);
        // In a sampler the card of the day is shown once per deck, both slots naming the same
        // card.
        TarotApp.isSampler = true;
        try {
            for (int build = 0; build < 2; build++) {
                Intent intent = openFromMenu("Card of the Day");
                assertEquals(MultiCardAct.class.getName(), intent.getComponent().getClassName());
                assertEquals("reading", intent.getStringExtra("com.misatra.tarot.mode"));
                SpreadSession session = new SpreadSession(reading(intent));
                assertEquals(2, session.getSpread().getSlotCount());
                for (int i = 0; i < 2; i++)
                    assertEquals(name, session.getDeck().getCardName(session.getSpread().getCardId(i)));
                launch(intent);
                // The second pass runs with the multi-deck and store flags off, so both setups
                // must give the same two-slot reading.
                TarotApp.isMultiDeck = TarotApp.isStore = false;
            }
        } finally {
            TarotApp.isSampler = false;
            TarotApp.isMultiDeck = TarotApp.isStore = true;
        }
    }

    @Test
    public void ratePromptAfterEnoughReadingsOpensTheStoreOnce() {
        // A nag count of 0 and 20 saved readings are expected to bring up the rate prompt when the
        // menu starts.
        ReflectionHelpers.setStaticField(Prefs.class, "nagCount", 0);
        for (int i = 0; i < 20; i++) {
            Intent intent = openFromMenu("Single Card");
            new SpreadSession(reading(intent)).save();
        }
        MainMenuAct menu = startMenu();
        DialogFragment rate = (DialogFragment) menu.getFragmentManager().findFragmentByTag("TAG");
        assertNotNull(rate);
        AlertDialog dialog = (AlertDialog) rate.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link uses this package's id.
        assertEquals("market://details?id=com.misatra.tarot", market.getDataString());
        assertFalse(dialog.isShowing());

        // A new menu shows no prompt, so the store is offered only once.
        assertNull(startMenu().getFragmentManager().findFragmentByTag("TAG"));
    }
}
