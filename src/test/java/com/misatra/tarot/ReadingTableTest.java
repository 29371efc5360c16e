/*
 * Robolectric tests that drive the reading table the way a user does. They reach it through New
 * Reading and the shuffle screen, or launch it with a prepared reading map. They feed it synthetic
 * touch gestures and menu clicks, then inspect the reading it would hand to the notes screen. The
 * touch helpers share one static down time and advance the main looper's clock after every event,
 * so gesture timing is deterministic. Prefs are static and shared between tests, so a test that
 * changes one relies on the @After method to put it back.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.cards.IdRes;
import app.cards.Spread;
import app.ui.ViewUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * launch, openFromMenu, tap, idle, find, findText and sharedText are not defined here and come
 * from AppTestBase.
 */
public class ReadingTableTest extends AppTestBase {

    /**
     * Every pref a test here may change is set back after each test; otherwise a fan, reversal or
     * card-of-the-day value would carry into the next test's deal.
     */
    @After
    public void resetPrefs() {
        Prefs.setReversals(false);
        Prefs.setReadingCloth("Green-CLOTH");
        Prefs.setDrawFrom(0);
        Prefs.putLongPref("cardOfTheDay", 0);
    }

    /** The table as the user reaches it: New Reading, a spread, then the shuffle screen's Table button. */
    private ActivityController<ReadingTableAct> openTable(String spread) {
        // clickRow returns the intent NewReadingAct started for the chosen spread; any target
        // other than ShuffleAct is taken to be the table itself and is built directly.
        Intent intent = ReadingTest.clickRow(launch(openFromMenu("New Reading")), spread);
        if (intent.getComponent().getClassName().equals(ShuffleAct.class.getName()))
            intent = tap(launch(intent), "Table");
        // setup() runs create, start and resume, and idle then runs work the activity posted while
        // starting, so the views exist before coordinates are read from them.
        ActivityController<ReadingTableAct> controller = Robolectric.buildActivity(ReadingTableAct.class, intent).setup();
        idle();
        return controller;
    }

    /** The reading as the table hands it on: the Notes item sends it to the notes screen. */
    private static SpreadSession stateOf(ReadingTableAct act) {
        // Each call starts the notes screen anew and pops that intent at once, so stateOf can be
        // called repeatedly and reflects the current spread; callers must consume earlier
        // for-result intents first, or this would read one of those instead.
        shadowOf(act).clickMenuItem(IdRes.action_notes);
        Intent notes = shadowOf(act).getNextStartedActivityForResult().intent;
        // The reading travels as a HashMap extra; wrapping it in a SpreadSession gives typed
        // access to its spread, shuffle, deck and settings.
        return new SpreadSession((HashMap) notes.getSerializableExtra("com.misatra.tarot.reading"));
    }

    private static Menu menuOf(Activity act) {
        // A fresh menu is created and then prepared on every call, so item visibility reflects the
        // activity's current state.
        Menu menu = new RoboMenu(act);
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static View root(Activity act) {
        // The table's root view is the first child of the content frame; all touch helpers
        // dispatch to it and take coordinates from its size.
        return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void wait(int millis) {
        // Advances the paused main looper's clock and runs any delayed callbacks that fall due,
        // which is how tap timeouts and animations complete without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down time of the gesture in progress; it is set only on ACTION_DOWN, so MOVE, POINTER_DOWN,
     * POINTER_UP and UP events carry the same down time as the gesture's first event.
     */
    private static long downTime;

    /**
     * Builds one MotionEvent from x,y pairs, one pointer per pair with ids 0, 1 and so on; (20,
     * 30, 120, 30) makes two pointers, pointer 1 at (120, 30). A trailing odd value is ignored
     * because count rounds down. After dispatching, the clock advances 20 ms, so successive events
     * have increasing event times.
     */
    private static void send(Activity act, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        // Meta state, button state, device id, edge flags, source and flags are all zero and both
        // precisions are 1, so events differ only in action, time and pointer data.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        // Dispatching through the root view lets child views such as card views receive the touch
        // as they would on a device.
        root(act).dispatchTouchEvent(ev);
        wait(20);
    }

    /**
     * The up follows the down by 20 ms, and another 20 ms pass after the up.
     */
    private static void tapAt(Activity act, float x, float y) {
        send(act, MotionEvent.ACTION_DOWN, x, y);
        send(act, MotionEvent.ACTION_UP, x, y);
    }

    private static void singleTap(Activity act, float x, float y) {
        tapAt(act, x, y);
        // The long pause lets any pending double-tap wait run out, so the table handles the tap as
        // a single tap, and lets deal or flip animations finish before state is read.
        wait(3000);
    }

    private static void doubleTap(Activity act, float x, float y) {
        tapAt(act, x, y);
        // The second down comes 20 ms after the first up, well inside Android's double-tap
        // interval; the 3 s pause then lets the resulting action finish.
        tapAt(act, x, y);
        wait(3000);
    }

    private static float[] deck(Activity act) {
        // Aims at the deck 10 px above the bottom edge, horizontally centered.
        return new float[] {root(act).getWidth() / 2f, root(act).getHeight() - 10};
    }

    private static float[] handle(Activity act) {
        // The handle point is 17 dp above the bottom edge, converted to pixels so it lands on the
        // same spot at any density.
        return new float[] {root(act).getWidth() / 2f, root(act).getHeight() - ViewUtils.dpToPx(17)};
    }

    private static float[] center(Activity act) {
        // Root center; in a three-card spread the middle card, slot 1, is expected here.
        return new float[] {root(act).getWidth() / 2f, root(act).getHeight() / 2f};
    }

    @Test
    public void deckTapDealsAndDoubleTapDealsTheRest() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act);
        // A single deck tap deals one card face down into slot 0 and leaves slot 1 empty, which
        // reads as card id -1.
        singleTap(act, deck[0], deck[1]);
        Spread spread = stateOf(act).getSpread();
        assertTrue(spread.getCardId(0) >= 0);
        assertFalse(spread.isShowing(0));
        assertEquals(-1, spread.getCardId(1));

        // A double tap deals the remaining slots; a set size of 3 proves the three ids are
        // distinct.
        doubleTap(act, deck[0], deck[1]);
        spread = stateOf(act).getSpread();
        for (int slot = 0; slot < 3; slot++)
            assertTrue(spread.getCardId(slot) >= 0);
        assertEquals(3, new HashSet<>(Arrays.asList(spread.getCardId(0), spread.getCardId(1), spread.getCardId(2))).size());
        // With the default card portion, 19 left after three deals means the shuffle started with
        // 22 cards.
        assertEquals(19, stateOf(act).getShuffle().remaining());
    }

    @Test
    public void doubleTapOnTheDeckRightAfterATapOnTheTableDealsTheRest() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act);
        // A table tap at (10, 10) comes 300 ms before the first deck tap's down, and the second
        // deck tap's down follows 240 ms after that. The table tap must not pair with the first
        // deck tap, so the two deck taps still count as a double tap and fill all three slots.
        tapAt(act, 10, 10);
        wait(260);
        tapAt(act, deck[0], deck[1]);
        wait(200);
        tapAt(act, deck[0], deck[1]);
        wait(3000);
        Spread spread = stateOf(act).getSpread();
        for (int slot = 0; slot < 3; slot++)
            assertTrue(spread.getCardId(slot) >= 0);
    }

    @Test
    public void fanTapRaisesACardAndASecondTapDealsIt() {
        // With draw-from 1, the fan option, the first tap at the bottom only raises a card; slot 0
        // stays empty until a second tap on the same spot deals it.
        Prefs.setDrawFrom(1);
        ReadingTableAct act = openTable("Three cards").get();
        float x = root(act).getWidth() / 2f, y = root(act).getHeight() - 10;
        singleTap(act, x, y);
        assertEquals(-1, stateOf(act).getSpread().getCardId(0));
        singleTap(act, x, y);
        assertTrue(stateOf(act).getSpread().getCardId(0) >= 0);
    }

    @Test
    public void cardDrawnFromTheFanAfterPanningStartsAtTheFanSlot() {
        Prefs.setDrawFrom(1);
        ReadingTableAct act = openTable("Free form").get();
        float[] middle = center(act);
        // Drags the empty table 100 px to the right before drawing, so the table is panned.
        send(act, MotionEvent.ACTION_DOWN, middle[0], middle[1]);
        send(act, MotionEvent.ACTION_MOVE, middle[0] + 50, middle[1]);
        send(act, MotionEvent.ACTION_MOVE, middle[0] + 100, middle[1]);
        send(act, MotionEvent.ACTION_UP, middle[0] + 100, middle[1]);
        float x = root(act).getWidth() / 2f, y = root(act).getHeight() - 10;
        singleTap(act, x, y);
        singleTap(act, x, y);
        // The dealt card's view must sit within 10 px of the horizontal center where the fan was
        // tapped, rather than 100 px off because of the pan.
        assertEquals(0f, cardViewAt(act, 0).getTranslationX(), 10f);
    }

    /** The intent as Android hands it to another Activity: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void tableReselectsCardsSlotBySlot() {
        // With draw-from 2, New Reading opens PickBySlotAct; pressing Done there without picking
        // sends the table an empty spread.
        Prefs.setDrawFrom(2);
        PickBySlotAct pick = launch(ReadingTest.clickRow(launch(openFromMenu("New Reading")), "Three cards"));
        shadowOf(pick).clickMenuItem(IdRes.action_done);
        ReadingTableAct act = launch(shadowOf(pick).getNextStartedActivity());
        float[] deck = deck(act);
        // Because cards are chosen slot by slot, a deck tap does not deal; it starts a pick-card
        // request for slot 0.
        singleTap(act, deck[0], deck[1]);
        Intent explore = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("pick-card", explore.getStringExtra("com.misatra.tarot.mode"));
        assertEquals(0, explore.getIntExtra("com.misatra.tarot.slot", -1));

        // In this mode the pick-by-slot item is visible, and it opens PickBySlotAct for result in
        // update mode.
        assertTrue(menuOf(act).findItem(IdRes.action_pick_by_slot).isVisible());
        shadowOf(act).clickMenuItem(IdRes.action_pick_by_slot);
        Intent update = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("update", update.getStringExtra("com.misatra.tarot.mode"));
        // Parcelling the update intent puts the reading map through the same serialisation as a
        // real activity start, so PickBySlotAct works on its own copy.
        PickBySlotAct slots = launch(parcelled(update));
        ReadingTest.clickRow(slots, "Future");
        Intent pickCard = shadowOf(slots).getNextStartedActivityForResult().intent;
        assertEquals(2, pickCard.getIntExtra("com.misatra.tarot.slot", -1));
        // Stands in for the card picker returning card 9 reversed for slot 2, the slot the
        // "Future" row asked for.
        shadowOf(slots).receiveResult(pickCard, Activity.RESULT_OK, new Intent().putExtra("com.misatra.tarot.slot", 2)
                .putExtra("com.misatra.tarot.card", 9).putExtra("com.misatra.tarot.reversed", true));
        shadowOf(slots).clickMenuItem(IdRes.action_done);
        assertTrue(slots.isFinishing());
        // The pick-by-slot result goes back to the table as the result of its update request.
        shadowOf(act).receiveResult(update, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
        Spread spread = stateOf(act).getSpread();
        assertEquals(9, spread.getCardId(2));
        assertTrue(spread.isShowing(2) && spread.isReversed(2));
        // Only the chosen slot is filled, and slot 0 stays empty; card 9 is also removed from the
        // cards still to draw.
        assertEquals(-1, spread.getCardId(0));
        assertFalse(stateOf(act).getShuffle().containsRemaining(9));
    }

    @Test
    public void freeFormReadingAddsPickedAndDraggedCards() {
        ReadingTableAct act = openTable("Free form").get();
        // In free form, the add item asks ExploreAct for a card for slot 0, the first free slot.
        shadowOf(act).clickMenuItem(IdRes.action_add);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ExploreAct.class.getName(), pick.getComponent().getClassName());
        assertEquals("pick-card", pick.getStringExtra("com.misatra.tarot.mode"));
        assertEquals(0, pick.getIntExtra("com.misatra.tarot.slot", -1));
        // The picker's result places card 7, which the table shows face up and reversed.
        Intent result = new Intent().putExtra("com.misatra.tarot.slot", 0).putExtra("com.misatra.tarot.card", 7)
                .putExtra("com.misatra.tarot.reversed", true);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        Spread spread = stateOf(act).getSpread();
        assertEquals(7, spread.getCardId(0));
        assertTrue(spread.isShowing(0) && spread.isReversed(0));

        float[] deck = deck(act);
        // Dragging up from the deck lifts a new card into slot 1, and its position is recorded
        // mid-drag. The later move, 60 px left and 100 px further up, must leave it with smaller x
        // and y when released.
        send(act, MotionEvent.ACTION_DOWN, deck[0], deck[1]);
        send(act, MotionEvent.ACTION_MOVE, deck[0], deck[1] - 100);
        PointF dragged = new PointF(), moved = new PointF();
        stateOf(act).getSpread().getPosition(1, dragged);
        send(act, MotionEvent.ACTION_MOVE, deck[0] - 60, deck[1] - 200);
        send(act, MotionEvent.ACTION_UP, deck[0] - 60, deck[1] - 200);
        spread = stateOf(act).getSpread();
        // There are two slots, the picked card and the dragged one, and the dragged card is a
        // different card from 7.
        assertEquals(2, spread.getSlotCount());
        assertTrue(spread.getCardId(1) >= 0 && spread.getCardId(1) != 7);
        spread.getPosition(1, moved);
        assertTrue(moved.x < dragged.x && moved.y < dragged.y);
    }

    @Test
    public void tappingCardsAndTheHandleRevealsThem() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act), middle = center(act), handle = handle(act);
        // Deals all three face down, then taps the middle card so only slot 1 turns over.
        doubleTap(act, deck[0], deck[1]);
        singleTap(act, middle[0], middle[1]);
        Spread spread = stateOf(act).getSpread();
        assertTrue(spread.isShowing(1));
        assertFalse(spread.isShowing(0) || spread.isShowing(2));

        // One handle tap reveals the next hidden slot in order, slot 0 here; the double tap below
        // reveals the rest, leaving slot 2 showing.
        singleTap(act, handle[0], handle[1]);
        spread = stateOf(act).getSpread();
        assertTrue(spread.isShowing(0));
        assertFalse(spread.isShowing(2));
        doubleTap(act, handle[0], handle[1]);
        assertTrue(stateOf(act).getSpread().isShowing(2));

        // Tapping a card that is already face up opens CardDetailAct for its slot instead of
        // flipping it.
        singleTap(act, middle[0], middle[1]);
        Intent detail = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(CardDetailAct.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("com.misatra.tarot.slot", -1));
    }

    @Test
    public void cardsMoveRotateAndTheTableZoomsFitsAndCollapses() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act);
        doubleTap(act, deck[0], deck[1]);
        View deckView = null;
        // Takes the first child whose class is exactly ImageView; subclasses fail the == test and
        // are skipped.
        for (int i = 0; i < ((ViewGroup) root(act)).getChildCount(); i++)
            if (((ViewGroup) root(act)).getChildAt(i).getClass() == ImageView.class && deckView == null)
                deckView = ((ViewGroup) root(act)).getChildAt(i);
        // Once every slot is dealt the deck view is hidden; collapsing shows it again, and a
        // further deck tap adds a fourth slot beyond the spread's three.
        assertEquals(View.INVISIBLE, deckView.getVisibility());
        shadowOf(act).clickMenuItem(IdRes.action_collapse);
        assertEquals(View.VISIBLE, deckView.getVisibility());
        singleTap(act, deck[0], deck[1]);
        Spread spread = stateOf(act).getSpread();
        assertEquals(4, spread.getSlotCount());

        PointF before = new PointF(), after = new PointF();
        spread.getPosition(3, before);
        float x = before.x, y = before.y;
        View card = cardViewAt(act, 3);
        // Card views are placed by translation from the root's center, so this is the on-screen
        // center of the slot 3 card.
        float cx = root(act).getWidth() / 2f + card.getTranslationX(), cy = root(act).getHeight() / 2f + card.getTranslationY();
        send(act, MotionEvent.ACTION_DOWN, cx, cy);
        send(act, MotionEvent.ACTION_MOVE, cx + 40, cy - 40);
        send(act, MotionEvent.ACTION_MOVE, cx + 80, cy - 80);
        // ACTION_POINTER_INDEX_SHIFT is 8, so this action is POINTER_DOWN (5) for index 1, that is
        // 0x105. The second finger lands 100 px right of the first.
        send(act, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 80, cy - 80, cx + 180, cy - 80);
        // The second finger moves to 100 px below the first, so the finger-to-finger vector turns
        // from (100, 0) to (0, 100), a 90 degree turn in screen coordinates where y grows
        // downward.
        send(act, MotionEvent.ACTION_MOVE, cx + 80, cy - 80, cx + 80, cy + 20);
        send(act, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 80, cy - 80, cx + 80, cy + 20);
        // The first finger ends 80 px right and 80 px up, so the slot moves right and up, and its
        // angle must be 90 within 1 degree.
        send(act, MotionEvent.ACTION_UP, cx + 80, cy - 80);
        spread = stateOf(act).getSpread();
        spread.getPosition(3, after);
        assertTrue(after.x > x && after.y < y);
        assertEquals(90f, spread.getAngle(3), 1f);

        // The scale of slot 0's view stands for the table's zoom.
        float scale = cardViewAt(act, 0).getScaleX();
        float[] corner = {20, 20};
        send(act, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        // A pinch on empty table near the corner: the fingers start 50 px apart on each axis and
        // end 100 px apart, doubling their distance, which must enlarge the card views.
        send(act, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), corner[0], corner[1], corner[0] + 50, corner[1] + 50);
        send(act, MotionEvent.ACTION_MOVE, corner[0], corner[1], corner[0] + 100, corner[1] + 100);
        send(act, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), corner[0], corner[1], corner[0] + 100, corner[1] + 100);
        send(act, MotionEvent.ACTION_UP, corner[0], corner[1]);
        float zoomed = cardViewAt(act, 0).getScaleX();
        assertTrue(zoomed > scale);
        // A double tap on empty table refits the layout, bringing the scale back below the zoomed
        // value.
        doubleTap(act, corner[0], corner[1]);
        assertTrue(cardViewAt(act, 0).getScaleX() < zoomed);
    }

    @Test
    public void lockedReadingOffCenterIsCenteredOnTheTable() {
        // Builds the reading in code: slots 0 to 2 get cards 0 to 2 face up, each moved 2 units
        // right of its default position.
        SpreadSession session = new SpreadSession();
        PointF position = new PointF();
        for (int slot = 0; slot < 3; slot++) {
            session.getSpread().setCardId(slot, slot);
            session.getSpread().setShowing(true, slot);
            session.getSpread().getPosition(slot, position);
            position.x += 2;
            session.getSpread().setPosition(position, slot);
        }
        // With the locked setting, the table recenters the layout, so the middle card's view ends
        // within 2 px of the horizontal center.
        session.settings.put("locked", true);
        ReadingTableAct act = launch(new Intent(RuntimeEnvironment.getApplication(), ReadingTableAct.class)
                .putExtra("com.misatra.tarot.reading", session.toMap()));
        assertEquals(0f, cardViewAt(act, 1).getTranslationX(), 2f);
    }

    /**
     * Reads the table's private cardViews list by reflection, indexed by slot; any reflection
     * failure becomes an AssertionError, so the test fails without needing a throws clause.
     */
    private static View cardViewAt(ReadingTableAct act, int slot) {
        try {
            Field views = ReadingTableAct.class.getDeclaredField("cardViews");
            views.setAccessible(true);
            return (View) ((ArrayList) views.get(act)).get(slot);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void questionAndJournalAreEditedInTheTextEditor() {
        ReadingTableAct act = openTable("Three cards").get();
        // The question item opens EditTextAct for result with key "question".
        shadowOf(act).clickMenuItem(IdRes.action_question);
        Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(EditTextAct.class.getName(), edit.getComponent().getClassName());
        assertEquals("question", edit.getStringExtra("com.misatra.tarot.key"));
        EditTextAct editor = launch(edit);
        find(editor.getWindow().getDecorView(), EditText.class).setText("What next?");
        // Done finishes the editor with the text as its result, which the test hands back to the
        // table itself.
        shadowOf(editor).clickMenuItem(IdRes.done);
        assertTrue(editor.isFinishing());
        shadowOf(act).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("What next?", stateOf(act).settings.get("question"));

        shadowOf(act).clickMenuItem(IdRes.action_journal);
        edit = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("journal", edit.getStringExtra("com.misatra.tarot.key"));
        editor = launch(edit);
        find(editor.getWindow().getDecorView(), EditText.class).setText("A calm day.");
        // For the journal, Back instead of Done also returns the typed text, which is stored under
        // the journalText setting.
        editor.onBackPressed();
        shadowOf(act).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("A calm day.", stateOf(act).settings.get("journalText"));
    }

    @Test
    public void savedReadingIsWrittenToTheJournal() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act);
        doubleTap(act, deck[0], deck[1]);
        // Slot 2's card is kept to compare with the saved copy.
        int card = stateOf(act).getSpread().getCardId(2);
        // Back on the reading asks whether to save it; confirming finishes the table and writes
        // journal.dat in the files directory.
        act.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save this reading to your journal?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
        assertTrue(new File(act.getFilesDir(), "journal.dat").length() > 0);

        Journal journal = Journal.getInstance();
        journal.load();
        // The first journal entry's originalDate keys the list of readings saved that day; the
        // first of them must be this reading, with its spread id, the locked flag set and the same
        // slot 2 card.
        Journal.JournalEntry entry = (Journal.JournalEntry) journal.getEntryList().get(0);
        HashMap saved = (HashMap) journal.getEntriesForDate((Date) entry.get("originalDate")).get(0);
        assertEquals("ThreeCard-SPREAD", saved.get("spreadID"));
        assertEquals(Boolean.TRUE, saved.get("locked"));
        assertEquals(card, new SpreadSession(saved).getSpread().getCardId(2));
        // Deleting the file and reloading the shared Journal instance keeps this entry out of
        // later tests.
        new File(act.getFilesDir(), "journal.dat").delete();
        journal.load();
    }

    @Test
    public void clothChangedFromTheTableShowsOnResume() {
        ActivityController<ReadingTableAct> controller = openTable("Three cards");
        ReadingTableAct act = controller.get();
        // Change-cloth starts PickAClothAct in pick mode without waiting for a result.
        shadowOf(act).clickMenuItem(IdRes.action_change_cloth);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(PickAClothAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("pick", intent.getStringExtra("com.misatra.tarot.mode"));
        ReadingTest.clickRow(launch(intent), "Night sky");
        // Pausing and resuming after the pick is what makes the reading's clothID change.
        controller.pause().resume();
        idle();
        assertEquals("Night-CLOTH", stateOf(act).settings.get("clothID"));
    }

    @Test
    public void printCardKeySharesTheReadingAsText() {
        ReadingTableAct act = openTable("Three cards").get();
        float[] deck = deck(act), handle = handle(act);
        // Deals all three and reveals them with a double tap on the handle, so the card key has
        // names to print.
        doubleTap(act, deck[0], deck[1]);
        doubleTap(act, handle[0], handle[1]);
        String name = stateOf(act).getDeck().getCardName(stateOf(act).getSpread().getCardId(0));
        Menu menu = menuOf(act);
        assertTrue(menu.findItem(IdRes.action_print_card_key).isVisible());
        // The item shares the reading as plain text, which must name the spread and slot 0's card.
        shadowOf(act).clickMenuItem(IdRes.action_print_card_key);
        String text = sharedText(act);
        assertTrue(text, text.contains("Three cards"));
        assertTrue(text, text.contains(name));
    }

    @Test
    public void cardPromptItemsToggleTheSetting() {
        ReadingTableAct act = openTable("Three cards").get();
        // The menu offers whichever of the two items flips the current setting. The click must
        // change the stored pref, checked after reloading prefs from storage, and the test then
        // restores the value it found.
        boolean prompts = Prefs.cardPrompts;
        Menu menu = menuOf(act);
        assertTrue(menu.findItem(prompts ? IdRes.action_hide_prompt : IdRes.action_prompt).isVisible());
        shadowOf(act).clickMenuItem(prompts ? IdRes.action_hide_prompt : IdRes.action_prompt);
        Prefs.loadPreferences(act);
        assertEquals(!prompts, Prefs.cardPrompts);
        Prefs.setCardPrompts(prompts);
    }

    @Test
    public void reversedCardOfTheDayKeepsItsCardId() {
        Prefs.setReversals(true);
        // The pref packs today's index shifted left 16 bits, with 0x8000 plus 5 in the low bits;
        // with reversals on, the table must deal card id 5 reversed rather than id 0x8005.
        Prefs.putLongPref("cardOfTheDay", ((long) TarotApp.todayIndex() << 16) + 0x8000 + 5);
        SpreadSession session = new SpreadSession();
        session.settings.put("spreadID", "CardOfTheDay-SPREAD");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingTableAct.class)
                .putExtra("com.misatra.tarot.reading", session.toMap()).putExtra("com.misatra.tarot.owner", true);
        ReadingTableAct act = launch(intent);
        float[] deck = deck(act);
        // A deck tap on the card-of-the-day spread deals the stored card into slot 0.
        singleTap(act, deck[0], deck[1]);
        Spread spread = stateOf(act).getSpread();
        assertEquals(5, spread.getCardId(0));
        assertTrue(spread.isReversed(0));
    }
}
