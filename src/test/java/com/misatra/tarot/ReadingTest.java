/*
 * Robolectric tests for the steps before the table: the New Reading list with its options and
 * cloth picker, the spread detail pages, the shuffle and cut screen, and choosing cards slot by
 * slot. Tests navigate by the visible text of list rows through rowWith and clickRow, which
 * ReadingTableTest also uses. They check what each screen sends on by reading the HashMap reading
 * extra of the intent it starts. Prefs changed here are static and are reset after each test.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.cards.IdRes;
import app.cards.Spread;
import app.ui.Tokenizer;
import book.CardTextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class ReadingTest extends AppTestBase {

    @After
    public void resetPrefs() {
        Prefs.setReversals(false);
        Prefs.setSkipShuffle(false);
        Prefs.setDrawFrom(0);
        Prefs.setFaceUp(false);
        Prefs.setSignificator(-1);
        Prefs.setReadingCloth("Green-CLOTH");
        Prefs.setPortionOf(1);
    }

    private NewReadingAct openNewReading() {
        return launch(openFromMenu("New Reading"));
    }

    private static ListView listOf(Activity act) {
        // The activity's content must be a ListView as its first child; the cast fails otherwise.
        return (ListView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The row of the Activity's list that shows this text, built by the adapter when off screen. */
    static View rowWith(Activity act, String text) {
        ListView list = listOf(act);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Positions on screen map to children offset by the first visible position; rows off
            // screen are built fresh by the adapter, since the list only keeps views for what it
            // shows.
            int child = i - list.getFirstVisiblePosition();
            View row = child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : adapter.getView(i, null, list);
            if (findText(row, text) != null) {
                // The row's position is stored in its tag, because clickRow needs it to perform
                // the item click.
                row.setTag(i);
                return row;
            }
        }
        return null;
    }

    /** Taps the list row showing this text, and returns the next intent the Activity sent. */
    static Intent clickRow(Activity act, String text) {
        View row = rowWith(act, text);
        assertNotNull("no row shows " + text, row);
        int position = (Integer) row.getTag();
        // performItemClick calls the list's item click listener with the row, position and id, as
        // a real tap would.
        listOf(act).performItemClick(row, position, listOf(act).getAdapter().getItemId(position));
        idle();
        // Returns null when the click started nothing, such as option rows that open a dialog or a
        // reading held behind one.
        return shadowOf(act).getNextStartedActivity();
    }

    private static HashMap readingOf(Intent intent) {
        return (HashMap) intent.getSerializableExtra("com.misatra.tarot.reading");
    }

    @Test
    public void newReadingStartsTheShuffleWithSpreadAndQuestion() {
        NewReadingAct act = openNewReading();
        // The question typed into the list's text field must be carried in the reading map.
        find(listOf(act), EditText.class).setText("Will it rain?");
        Intent intent = clickRow(act, "Three cards");
        assertEquals(ShuffleAct.class.getName(), intent.getComponent().getClassName());
        HashMap reading = readingOf(intent);
        assertEquals("ThreeCard-SPREAD", reading.get("spreadID"));
        assertEquals("Will it rain?", reading.get("question"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void startReadingRoutesToSignificatorPickBySlotOrTable() {
        // A spread with a significator first sends the user to ExploreAct to choose it.
        Intent intent = clickRow(openNewReading(), "The querent");
        assertEquals(ExploreAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("reading-significator", intent.getStringExtra("com.misatra.tarot.mode"));
        assertEquals("Querent-SPREAD", readingOf(intent).get("spreadID"));

        Prefs.setDrawFrom(2);
        intent = clickRow(openNewReading(), "Three cards");
        assertEquals(PickBySlotAct.class.getName(), intent.getComponent().getClassName());

        Prefs.setDrawFrom(0);
        // With skip shuffle on, the reading goes straight to the table, which is marked as its
        // owner, with every slot already dealt face up.
        Prefs.setSkipShuffle(true);
        intent = clickRow(openNewReading(), "Three cards");
        assertEquals(ReadingTableAct.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("com.misatra.tarot.owner", false));
        Spread spread = new SpreadSession(readingOf(intent)).getSpread();
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(spread.getCardId(slot) >= 0);
            assertTrue(spread.isShowing(slot));
        }
    }

    @Test
    public void heldReadingStartsWithTheWholeDeckAfterRotation() {
        Prefs.setPortionOf(7); // the deck's two optional cards, fewer than the spread's three slots
        ActivityController<NewReadingAct> controller =
                Robolectric.buildActivity(NewReadingAct.class, openFromMenu("New Reading")).setup();
        // With this portion the click starts nothing and the reading waits on a dialog. Recreating
        // the activity, as a rotation does, must bring the dialog back, and accepting it starts
        // the shuffle with all 78 cards.
        assertNull(clickRow(controller.get(), "Three cards"));
        controller.recreate();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ShuffleAct.class.getName(), intent.getComponent().getClassName());
        assertEquals(78, new SpreadSession(readingOf(intent)).getShuffle().remaining());
    }

    @Test
    public void readingOptionsAreStoredAndCarriedIntoTheReading() {
        NewReadingAct act = openNewReading();
        clickRow(act, "Reversed cards");
        // Each option row writes its pref at once; reversals is checked after reloading prefs from
        // storage.
        Prefs.loadPreferences(act);
        assertTrue(Prefs.reversals);

        clickRow(act, "Draw cards");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dialog item 1 sets draw-from to 1, and the row's label changes to the fan choice.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(1, Prefs.drawFrom);
        assertNotNull(rowWith(act, "Pick from a fan of cards"));

        clickRow(act, "Cards (major arcana)");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Portion item 0 selects all cards, which is why the reading below has 78 cards to draw.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals(0, Prefs.portionOf);
        assertNotNull(rowWith(act, "Cards (all cards)"));

        clickRow(act, "Deal cards face up");
        assertTrue(Prefs.faceUp);

        boolean prompts = Prefs.usagePrompts;
        // The menu offers whichever prompts item flips the current state; the toggle is checked
        // and then undone.
        shadowOf(act).clickMenuItem(prompts ? IdRes.menuPromptsOff : IdRes.menuPromptsOn);
        assertEquals(!prompts, Prefs.usagePrompts);
        Prefs.setUsagePrompts(prompts);

        // The options chosen above travel in the reading map: reversals true, pickFrom 1 from
        // draw-from, and faceUp true.
        HashMap reading = readingOf(clickRow(act, "Three cards"));
        assertEquals(Boolean.TRUE, reading.get("reversals"));
        assertEquals(1, reading.get("pickFrom"));
        assertEquals(Boolean.TRUE, reading.get("faceUp"));
        assertEquals(78, new SpreadSession(reading).getShuffle().remaining());
    }

    @Test
    public void spreadShuffleStartingOverFromTheDeckTakesRandomCards() throws Exception {
        SpreadSession session = new SpreadSession();
        // The spread's private originalValues map is reached by reflection, so shuffleInfo can be
        // put straight into the spread.
        Field values = Spread.class.getDeclaredField("originalValues");
        values.setAccessible(true);
        ((HashMap) values.get(session.getSpread())).put("shuffleInfo", "A3RD");
        // first holds the deck's first three ids. Three draws must empty the shuffle, so it holds
        // exactly three cards, and the set drawn must differ from those first three.
        int[] deck = session.getDeck().getAllIds();
        HashSet<Integer> kept = new HashSet<>(), first = new HashSet<>(Arrays.asList(deck[0], deck[1], deck[2]));
        for (int i = 0; i < 3; i++)
            kept.add(session.getShuffle().draw());
        assertEquals(0, session.getShuffle().remaining());
        assertNotEquals(first, kept);
    }

    @Test
    public void spreadDetailsShowTheSlotPages() throws Exception {
        NewReadingAct act = openNewReading();
        // Each spread row has a detail button, which starts SpreadDetailAct with the spread's id
        // instead of a reading.
        rowWith(act, "Crossroads").findViewById(IdRes.detailButton).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(SpreadDetailAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cross-SPREAD", intent.getStringExtra("com.misatra.tarot.spread"));

        SpreadDetailAct detail = launch(intent);
        assertEquals("Crossroads", detail.getActionBar().getTitle());
        assertTrue(pageText(detail).contains("The heart of the matter with a card across it"));
        // The menu item with id 9001 + 3 must switch to the page whose text contains "Second way".
        shadowOf(detail).clickMenuItem(9001 + 3);
        assertTrue(pageText(detail), pageText(detail).contains("Second way"));
        assertTrue(pageText(detail), pageText(detail).contains("Where this way leads."));
    }

    @Test
    public void slotCoordinateWithoutANumberReadsZero() {
        // A key followed by nothing reads as 0, and the next line's value is still read correctly.
        Tokenizer slot = new Tokenizer("X=\nY=-1.2\n");
        assertEquals(0f, slot.expectFloat("X"), 0f);
        assertEquals(-1.2f, slot.expectFloat("Y"), 0f);
    }

    @Test
    public void exploreSpreadsOpenTheSpreadDetails() {
        // Explore's Spreads row opens the spread list in spreads mode, where a spread row opens
        // its details rather than a reading.
        Intent intent = clickRow(launch(openFromMenu("Explore")), "Spreads");
        assertEquals("spreads", intent.getStringExtra("com.misatra.tarot.mode"));
        intent = clickRow(launch(intent), "The querent");
        assertEquals(SpreadDetailAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("Querent-SPREAD", intent.getStringExtra("com.misatra.tarot.spread"));
    }

    private static String pageText(Activity detail) throws Exception {
        // Reads the detail activity's private contentView, then that view's private text field, by
        // reflection; toString gives the page as plain text.
        Field content = SpreadDetailAct.class.getDeclaredField("contentView");
        content.setAccessible(true);
        Field text = CardTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return text.get(content.get(detail)).toString();
    }

    @Test
    public void clothPickedForTheReadingShowsInNewReading() {
        ActivityController<NewReadingAct> controller =
                Robolectric.buildActivity(NewReadingAct.class, openFromMenu("New Reading")).setup();
        NewReadingAct act = controller.get();
        // The reset cloth shows as "Green baize". Picking "Night sky" stores Night-CLOTH and
        // finishes the picker, and New Reading shows the new name only after pause and resume.
        assertNotNull(rowWith(act, "Green baize"));
        Intent intent = clickRow(act, "Cloth");
        assertEquals(PickAClothAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("pick", intent.getStringExtra("com.misatra.tarot.mode"));
        PickAClothAct pick = launch(intent);
        clickRow(pick, "Night sky");
        assertTrue(pick.isFinishing());
        assertEquals("Night-CLOTH", Prefs.readingCloth);
        controller.pause().resume();
        idle();
        assertNotNull(rowWith(act, "Night sky"));
    }

    private static void touch(Activity act, float xPart) {
        // The table view only supplies the size for the coordinates; the event goes to the
        // activity's onTouchEvent at xPart of the width, 1/6 or 5/6 here, and half the height.
        View table = act.findViewById(IdRes.activity_shuffle_table);
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                table.getWidth() * xPart, table.getHeight() / 2f, 0);
        act.onTouchEvent(ev);
        idle();
    }

    @Test
    public void shuffleAndCutChangeTheDrawOrderBeforeTheTable() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A fake accelerometer is registered before the shuffle screen starts, so a sensor event
        // can act as a shake.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent intent = clickRow(openNewReading(), "Three cards");
        // The clone keeps a separate copy of the starting order to compare with the order sent to
        // the table.
        int[] before = ((int[]) readingOf(intent).get("shuffleOrder")).clone();
        ShuffleAct act = launch(intent);
        View cut = findText(act.getWindow().getDecorView(), "Cut");

        // While a shuffle runs, Cut is dimmed to 0.3 alpha; idling lets it finish and restores
        // full alpha.
        findText(act.getWindow().getDecorView(), "Shuffle").performClick();
        assertEquals(0.3f, cut.getAlpha(), 0.01f);
        idle();
        assertEquals(1f, cut.getAlpha(), 0.01f);

        // An x acceleration of 40 must have the same effect on Cut as the Shuffle button.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 0f}).build());
        assertEquals(0.3f, cut.getAlpha(), 0.01f);
        idle();
        assertEquals(1f, cut.getAlpha(), 0.01f);

        // Cut asks for a pile. A touch at 5/6 of the width picks one pile, then a touch at 1/6
        // puts the other on top, which ends the cut and restores Cut's alpha.
        tap(act, "Cut");
        assertNotNull(findText(act.getWindow().getDecorView(), "Tap a pile to cut the deck"));
        touch(act, 5 / 6f);
        assertNotNull(findText(act.getWindow().getDecorView(), "Tap the pile to go on top"));
        touch(act, 1 / 6f);
        assertEquals(1f, cut.getAlpha(), 0.01f);

        intent = tap(act, "Table");
        assertEquals(ReadingTableAct.class.getName(), intent.getComponent().getClassName());
        int[] after = (int[]) readingOf(intent).get("shuffleOrder");
        // The order sent to the table must be a cyclic rotation of the starting order. The loop
        // finds where after[0] sat in before: before [a, b, c, d] and after [c, d, a, b] give
        // rotation 2, and every after[i] must equal before[(i + 2) % 4]. A rotation of 0 would
        // mean the cut changed nothing.
        int n = before.length, rotation = 0;
        while (before[rotation] != after[0])
            rotation++;
        assertTrue(rotation > 0);
        for (int i = 0; i < n; i++)
            assertEquals(before[(i + rotation) % n], after[i]);
    }

    @Test
    public void cardsChosenSlotBySlotGoToTheTable() {
        // With draw-from 2 the spread opens PickBySlotAct, where the "Present" row asks for a card
        // for slot 1.
        Prefs.setDrawFrom(2);
        PickBySlotAct act = launch(clickRow(openNewReading(), "Three cards"));
        assertNotNull(rowWith(act, "Present"));
        clickRow(act, "Present");
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ExploreAct.class.getName(), pick.getComponent().getClassName());
        assertEquals("pick-card", pick.getStringExtra("com.misatra.tarot.mode"));
        assertEquals(1, pick.getIntExtra("com.misatra.tarot.slot", -1));

        ExploreAct explore = launch(pick);
        // The card name comes from the deck of the reading carried in the pick intent, so the row
        // clicked in ExploreAct is card 5.
        String name = new SpreadSession(readingOf(pick)).getDeck().getCardName(5);
        clickRow(explore, name);
        // Clicking a card finishes ExploreAct with the card id as its result; once that is fed
        // back to PickBySlotAct, a row shows the card's name.
        assertTrue(explore.isFinishing());
        Intent result = shadowOf(explore).getResultIntent();
        assertEquals(5, result.getIntExtra("com.misatra.tarot.card", -1));
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        assertNotNull(rowWith(act, name));

        // Done sends the reading to the table with slot 1 filled face up and slot 0 left empty.
        shadowOf(act).clickMenuItem(IdRes.action_done);
        Intent table = shadowOf(act).getNextStartedActivity();
        assertEquals(ReadingTableAct.class.getName(), table.getComponent().getClassName());
        Spread spread = new SpreadSession(readingOf(table)).getSpread();
        assertEquals(5, spread.getCardId(1));
        assertTrue(spread.isShowing(1));
        assertEquals(-1, spread.getCardId(0));
    }

}
