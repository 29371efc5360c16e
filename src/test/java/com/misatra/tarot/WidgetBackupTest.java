/*
 * Robolectric tests of the card-of-the-day widget and its click path, and of the backup agent's
 * helpers. Other tests cover the day index behind the card of the day, voice prompts played from
 * assets, and an update picked up when the main menu resumes. freshJournal clears the Journal
 * singleton before each test. Static state a test changes (reversals, usage prompts, the
 * DataSource transform, the updates directory) is put back in finally.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.UpdateManager;
import app.ui.SoundPlayer;

public class WidgetBackupTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshJournal() {
        // Clearing the static instance keeps a journal from an earlier test from being reused.
        ReflectionHelpers.setStaticField(Journal.class, "instance", null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetShowsTheCardOfTheDayAndOpensIt() {
        Prefs.setReversals(true);
        try {
            // The stored entry packs today's index above bit 16 and the card in the low 16 bits.
            // Here 0x8005 sets 0x8000 and card 5, and the checks below expect card 5 shown
            // reversed.
            Prefs.putLongPref("cardOfTheDay", ((long) TarotApp.todayIndex() << 16) + 0x8005);
            AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
            // Two widget instances are created and the second one is checked.
            int[] ids = shadowOf(widgets).createWidgets(WidgetCOD.class, LayoutIds.widgetCod, 2);

            ImageView image = shadowOf(widgets).getViewFor(ids[1]).findViewById(IdRes.widgetImage);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            Bitmap card = CardDeck.getCurrentDeck().getCardBitmap(5, 360);
            assertEquals(card.getWidth(), shown.getWidth());
            assertEquals(card.getHeight(), shown.getHeight());
            int w = card.getWidth(), h = card.getHeight();
            // Each sample point on the card must match the point mirrored through the image
            // centre, so the widget shows the card turned 180 degrees. For example, (w/2, h/8) is
            // compared with (w-1-w/2, h-1-h/8).
            for (int[] p : new int[][] {{w / 2, h / 2}, {w / 4, h / 3}, {w / 2, h / 8}})
                assertEquals(card.getPixel(p[0], p[1]), shown.getPixel(w - 1 - p[0], h - 1 - p[1]));

            image.performClick();
            Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainMenuAct.class.getName(), click.getComponent().getClassName());
            assertEquals("cod", click.getStringExtra("com.misatra.tarot.mode"));
            // Building the menu with mode "cod" should at once start CardDetailAct with the
            // reading passed as a serialized HashMap.
            MainMenuAct menu = Robolectric.buildActivity(MainMenuAct.class, click).setup().get();
            Intent cod = shadowOf(menu).getNextStartedActivity();
            assertEquals(CardDetailAct.class.getName(), cod.getComponent().getClassName());
            SpreadSession reading = new SpreadSession((HashMap) cod.getSerializableExtra("com.misatra.tarot.reading"));
            assertEquals(5, reading.getSpread().getCardId(0));
            assertTrue(reading.getSpread().isReversed(0));
        } finally {
            Prefs.setReversals(false);
        }
    }

    @Test
    public void backupCoversTheSettingsTheJournalAndOwnMeanings() {
        CardDetailAct cod = launch(openFromMenu("Card of the Day"));
        // Nothing is marked for backup until the user leaves the card. Leaving through home marks
        // the data changed and writes journal.dat.
        assertFalse(shadowOf(new BackupManager(ctx)).isDataChanged());
        cod.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shadowOf(new BackupManager(ctx)).isDataChanged());
        assertTrue(new File(ctx.getFilesDir(), "journal.dat").length() > 0);

        TarotBackupAgent agent = Robolectric.setupBackupAgent(TarotBackupAgent.class);
        // The helper map is read by reflection from the agent's dispatcher.
        Map<String, Object> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        // There are three helpers: one for the default shared preferences, and file helpers whose
        // files together are journal.dat and UserCardDesc.dat.
        assertEquals(3, helpers.size());
        List<String> files = new ArrayList<>();
        for (Object helper : helpers.values())
            if (helper instanceof FileBackupHelper)
                files.addAll(Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mFiles")));
            else
                assertEquals(Arrays.asList(PreferenceManager.getDefaultSharedPreferencesName(ctx)), Arrays.asList(
                        (String[]) ReflectionHelpers.getField((SharedPreferencesBackupHelper) helper, "mPrefGroups")));
        assertEquals(Arrays.asList("journal.dat", "UserCardDesc.dat"), files);
    }

    @Test
    public void cardOfTheDayKeepsItsCardUntilTheDayTurnsAtTwo() {
        int today = TarotApp.todayIndex();
        int card = TarotApp.getCardOfTheDay();
        // A second call on the same day returns the same card and keeps today's index in the high
        // bits.
        assertEquals(card, TarotApp.getCardOfTheDay());
        assertEquals(today, (int) (Prefs.getLongPref("cardOfTheDay") >> 16));

        // The entry is backdated by a day and keeps the card number without the 0x8000 bit. The
        // next call must pick a different card and store today's index with the new value.
        Prefs.putLongPref("cardOfTheDay", ((long) (today - 1) << 16) + (card & 0x7fff));
        int next = TarotApp.getCardOfTheDay();
        assertNotEquals(card & 0x7fff, next & 0x7fff);
        assertEquals(((long) today << 16) + next, Prefs.getLongPref("cardOfTheDay"));

        // Noon of one day and 1:59 of the next give the same index, while 2:01 gives the next one,
        // so the day turns at 2 o'clock.
        Calendar at = new GregorianCalendar();
        at.set(Calendar.HOUR_OF_DAY, 12);
        int day = TarotApp.dayIndexOf(at.getTime());
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 1);
        at.set(Calendar.MINUTE, 59);
        assertEquals(day, TarotApp.dayIndexOf(at.getTime()));
        at.set(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.MINUTE, 1);
        assertEquals(day + 1, TarotApp.dayIndexOf(at.getTime()));
    }

    private DataSource recording(String name) throws Exception {
        // Builds the data source a player sees for an asset in the Avery folder. The source is
        // keyed by the asset's start offset, which matches the transform installed in the test.
        AssetFileDescriptor fd = ctx.getAssets().openFd("Avery/" + name);
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    @Test
    public void voicePromptsPlayTheSpeakersRecordings() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is captured, and every source reports 1000 ms with no
        // preparation delay, so playback can be prepared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            // The expected sources show the rule: -1 plays fanReading.mp3, 0 plays
            // deckReading0.mp3, and 4 plays one of newReading0 to newReading3.
            TarotApp.playSound("fanReading", -1);
            SoundPlayer.stop();
            TarotApp.playSound("deckReading", 0);
            SoundPlayer.stop();
            TarotApp.playSound("newReading", 4);
            SoundPlayer.stop();
            // With usage prompts off, freeform plays nothing, so only three players are ever
            // created.
            Prefs.setUsagePrompts(false);
            TarotApp.playSound("freeform", -1);
            assertEquals(3, players.size());
            assertEquals(recording("fanReading.mp3"), shadowOf(players.get(0)).getDataSource());
            assertEquals(recording("deckReading0.mp3"), shadowOf(players.get(1)).getDataSource());
            assertTrue(Arrays.asList(recording("newReading0.mp3"), recording("newReading1.mp3"),
                    recording("newReading2.mp3"), recording("newReading3.mp3"))
                    .contains(shadowOf(players.get(2)).getDataSource()));
        } finally {
            Prefs.setUsagePrompts(true);
            DataSource.reset();
        }
    }

    @Test
    public void reloadAfterAnUpdateShowsTheNewSpreadOnce() throws Exception {
        // The menu is started from the launch intent, idled, and then paused so the update can be
        // put in place while it is in the background.
        ActivityController<MainMenuAct> controller = Robolectric.buildActivity(MainMenuAct.class,
                ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
        idle();
        controller.pause();
        int spreads = Assets.listOfType("SPREAD").size();
        // Copies the Update1 tree into the app's private updates directory. Files.walk lists each
        // directory before its contents, and copying a directory creates it empty, so every file
        // has its parent ready.
        Path src = new File("stubs/server/content/store/Update1").toPath();
        Path dst = ctx.getDir("updates", Context.MODE_PRIVATE).toPath().resolve("Update1");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Clearing the cached updates directory makes Assets look it up again.
        ReflectionHelpers.setStaticField(Assets.class, "updatesDir", null);
        int installed = ReflectionHelpers.getStaticField(UpdateManager.class, "updateIndex");
        // Raising updateIndex by one means the resume sees one more update than was there when the
        // menu started.
        ReflectionHelpers.setStaticField(UpdateManager.class, "updateIndex", installed + 1);
        try {
            controller.resume();
            idle();
            controller.pause();
            assertNotNull(Assets.getEntry("Choice-SPREAD"));
            assertEquals(spreads + 1, Assets.listOfType("SPREAD").size());
            NewReadingAct reading = launch(tap(controller.get(), "New Reading"));
            // After the reload, "Three cards" appears only once on the New Reading screen, and the
            // update is no longer reported as newly installed.
            assertEquals(1, Collections.frequency(texts(reading.getWindow().getDecorView()), "Three cards"));
            assertFalse(UpdateManager.hasInstalledUpdate());
        } finally {
            try (Stream<Path> files = Files.walk(dst)) {
                // Deleting in reverse sorted order removes files before the directories that hold
                // them.
                files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            ReflectionHelpers.setStaticField(Assets.class, "updatesDir", null);
        }
    }
}
