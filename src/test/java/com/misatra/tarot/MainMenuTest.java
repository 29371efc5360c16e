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
import android.widget.Button;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.cards.Spread;
import app.cards.UpdateManager;
import server.WebServer;

public class MainMenuTest extends AppTestBase {
    private static HashMap<?, ?> reading(Intent intent) {
        return (HashMap<?, ?>) intent.getSerializableExtra("com.misatra.tarot.reading");
    }

    private static Spread spreadOf(Intent intent) {
        return new SpreadSession(reading(intent)).getSpread();
    }

    @Before
    public void freshJournal() {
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
        assertTrue(((AbsoluteLayout.LayoutParams) second.getLayoutParams()).y > lp.y);
        assertTrue(lp.width > 0 && lp.height > 0);

        assertEquals(ExploreAct.class.getName(), tap(menu, "Explore").getComponent().getClassName());
        assertEquals(JournalAct.class.getName(), tap(menu, "Journal").getComponent().getClassName());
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
    public void updatesButtonRelabelsItselfWhenAnUpdateIsAvailable() throws Exception {
        WebServer server = WebServer.start(new File("stubs/server/content"), 0);
        try {
            for (int i = 0; i < 600 && UpdateManager.getUpdateStatus(null, null) == 1; i++) {
                Thread.sleep(50);
                idle();
            }
            HashMap<String, String> settings = new HashMap<>();
            settings.put("baseURL", server.getBaseURL());
            TarotApp.addSettings(settings);
            ActivityController<MainMenuAct> controller = Robolectric.buildActivity(MainMenuAct.class,
                    RuntimeEnvironment.getApplication().getPackageManager()
                            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                    .setup();
            idle();
            MainMenuAct menu = controller.get();
            UpdatesAct updates = launch(tap(menu, "Updates"));
            controller.pause();
            updates.findViewById(app.cards.IdRes.checkButton).performClick();
            for (int i = 0; i < 200 && UpdateManager.getUpdateStatus(null, null) != 3; i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(UpdateManager.hasPendingUpdate());
            controller.resume();
            Thread.sleep(1200);
            idle();
            assertNotNull(findText(menu.getWindow().getDecorView(), "Updates available"));
            assertNull(findText(menu.getWindow().getDecorView(), "Updates"));
            assertEquals(UpdatesAct.class.getName(),
                    tap(menu, "Updates available").getComponent().getClassName());
            controller.pause();
        } finally {
            server.stop();
            ReflectionHelpers.setStaticField(UpdateManager.class, "availableUpdates", 0);
            ReflectionHelpers.setStaticField(UpdateManager.class, "newsId", 0);
        }
    }

    @Test
    public void singleCardDrawsOneCardForTheDetailScreen() {
        Intent intent = openFromMenu("Single Card");
        assertEquals(CardDetailAct.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("com.misatra.tarot.owner", false));
        assertEquals("OneCard-SPREAD", reading(intent).get("spreadID"));
        Spread spread = spreadOf(intent);
        assertEquals(1, spread.getSlotCount());
        assertTrue(spread.getCardId(0) >= 0 && spread.isShowing(0));

        CardDetailAct detail = launch(intent);
        assertEquals("The card", detail.getActionBar().getTitle());
        detail.onBackPressed();
        assertEquals(1, Journal.getInstance().getEntryList().size());
    }

    @Test
    public void singleCardDrawsAPairFromAPairedDeck() {
        Prefs.setCardStyle("Moon-DECK");
        try {
            Intent intent = openFromMenu("Single Card");
            assertEquals(ReadingTableAct.class.getName(), intent.getComponent().getClassName());
            assertEquals("TwoCard-SPREAD", reading(intent).get("spreadID"));
            assertEquals("Moon-DECK", reading(intent).get("deckID"));
            Spread spread = spreadOf(intent);
            assertEquals(2, spread.getSlotCount());
            assertTrue(spread.getCardId(0) >= 0 && spread.getCardId(1) >= 0);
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
        assertEquals(TarotApp.getCardOfTheDay() & 0x7fff, card);
        CardDetailAct detail = launch(first);
        assertEquals("Today", detail.getActionBar().getTitle());
        detail.onBackPressed();

        Intent again = openFromMenu("Card of the Day");
        assertEquals(card, spreadOf(again).getCardId(0));
        launch(again).onBackPressed();
        assertEquals(1, Journal.getInstance().getEntryList().size());
    }

    @Test
    public void cardOfTheDayInASamplerShowsSeveralDecks() {
        TarotApp.isSampler = true;
        try {
            Intent intent = openFromMenu("Card of the Day");
            assertEquals(MultiCardAct.class.getName(), intent.getComponent().getClassName());
            assertEquals("reading", intent.getStringExtra("com.misatra.tarot.mode"));
            System.out.println("SAMPLER " + reading(intent));
            SpreadSession session = new SpreadSession(reading(intent));
            for (int i = 0; i < session.getSpread().getSlotCount(); i++) System.out.println(session.getDeck().getCardName(session.getSpread().getCardId(i)));
            assertTrue(spreadOf(intent).getSlotCount() > 1);
            MultiCardAct act = launch(intent);
            System.out.println("TITLE " + act.getActionBar().getTitle());
            TarotApp.isMultiDeck = false;
            TarotApp.isStore = false;
            intent = openFromMenu("Card of the Day");
            System.out.println("SAMPLER2 " + reading(intent));
            session = new SpreadSession(reading(intent));
            for (int i = 0; i < session.getSpread().getSlotCount(); i++) System.out.println(session.getDeck().getCardName(session.getSpread().getCardId(i)));
            act = launch(intent);
        } finally {
            TarotApp.isSampler = false;
            TarotApp.isMultiDeck = true;
            TarotApp.isStore = true;
        }
    }

    @Test
    public void ratePromptAfterEnoughReadingsOpensTheStoreOnce() {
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
        assertEquals("market://details?id=com.misatra.tarot", market.getDataString());
        assertFalse(dialog.isShowing());

        assertNull(startMenu().getFragmentManager().findFragmentByTag("TAG"));
    }
}
