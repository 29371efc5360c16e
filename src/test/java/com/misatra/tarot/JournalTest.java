/*
 * Drives the journal through its screens under Robolectric. Readings are saved by opening Single
 * Card and leaving it, or by saving SpreadSession records directly. The tests then check the
 * journal list, its search filter, the day detail, the delete dialogs and note editing. Journal is
 * a shared singleton: freshJournal reloads it before each test, and tests reload it again to see
 * what storage holds. The list's first row is its search field, so day rows start at position 1
 * and every count includes it. Work on the Filter thread and the day screen's layout task is
 * waited on before anything is checked.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.IdRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class JournalTest extends AppTestBase {
    @Before
    public void freshJournal() {
        // Reloading from storage drops whatever the previous test left in memory.
        Journal.getInstance().load();
    }

    private void saveQuickDraw() {
        CardDetailAct card = launch(openFromMenu("Single Card"));
        // Leaving the card screen through home is what saves the draw, as the tests then find it
        // listed.
        card.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
    }

    private static ListView listOf(JournalAct journal) {
        // The list is the first child of the activity's content view.
        return (ListView) ((ViewGroup) journal.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void search(JournalAct journal, String text) {
        ((EditText) listOf(journal).getChildAt(0)).setText(text);
        finishSearch();
    }

    private static void finishSearch() {
        // Filtering runs on its own looper thread named Filter; idling that looper and then the
        // main one delivers the filtered rows to the list.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("Filter"))
                shadowOf(looper).idle();
        idle();
    }

    private static JournalDetailAct openDay(JournalAct journal, int row) throws InterruptedException {
        ListView list = listOf(journal);
        // Day row n sits at list position n + 1, past the search field.
        list.performItemClick(list.getChildAt(row + 1), row + 1, list.getItemIdAtPosition(row + 1));
        JournalDetailAct detail = launch(shadowOf(journal).getNextStartedActivity());
        // The detail screen lays out the day in the background; layoutTask is null once that is
        // done.
        waitFor("the day's layout", () -> detail.layoutTask == null);
        return detail;
    }

    /**
     * Sends a down and an up at target's centre to touched, in touched's coordinates; a 100x50
     * target at (120,300) inside a view at (20,100) is hit at (150,225).
     */
    private static void tapOn(View target, View touched) {
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        touched.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the main looper 600 ms forward so tap handling that is posted with a delay runs.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static View lastImage(View layout) {
        // Keeps the last ImageView child, or null when there is none.
        View image = null;
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++)
            if (((ViewGroup) layout).getChildAt(i) instanceof ImageView)
                image = ((ViewGroup) layout).getChildAt(i);
        return image;
    }

    private static void tapJournalButton(CardDetailAct card) {
        View label = findText(card.getWindow().getDecorView(), "Journal");
        // The touch goes to the view three parents above the Journal label, which the test expects
        // to handle the tap.
        tapOn(label, (View) label.getParent().getParent().getParent());
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    private static List<String> detailTexts(JournalDetailAct detail) {
        return texts(detail.findViewById(android.R.id.content));
    }

    @Test
    public void journalListsSavedReadingsAndSearchesThem() {
        saveQuickDraw();
        JournalAct journal = launch(openFromMenu("Journal"));
        ListView list = listOf(journal);
        assertEquals(2, list.getCount());
        String row = texts(list).get(1);
        assertTrue(row, row.startsWith("One card - "));
        // The card name is what follows the row's fixed prefix.
        String cardName = row.substring("One card - ".length()).trim();

        // The upper-cased name must still match, so search ignores case.
        search(journal, cardName.toUpperCase());
        assertEquals(2, list.getCount());
        search(journal, "no such reading");
        assertEquals(1, list.getCount());
        search(journal, "");
        assertEquals(2, list.getCount());
    }

    @Test
    public void journalListsADayWhoseRecordsFailToLoad() {
        SpreadSession note = new SpreadSession();
        note.settings.put("originalDate", new Date());
        // A note over the 100,000 bytes that loading accepts, so its day has no record to show.
        note.settings.put("journalText", "x".repeat(100001));
        note.save();
        JournalAct journal = launch(openFromMenu("Journal"));
        // Two rows: the day is listed even though its record can't be loaded.
        assertEquals(2, listOf(journal).getCount());
    }

    @Test
    public void readingThatFailedToSaveIsNotListed() {
        // A folder in the journal file's place makes every write fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "journal.dat").mkdirs();
        saveQuickDraw();
        JournalAct journal = launch(openFromMenu("Journal"));
        // Only the search row remains.
        assertEquals(1, listOf(journal).getCount());
    }

    @Test
    public void journalDayShowsEachReadingsOwnSpreadAndCards() throws InterruptedException {
        Date day = new Date();
        SpreadSession first = new SpreadSession();
        first.settings.put("originalDate", day);
        first.settings.put("thisDate", day);
        first.settings.put("spreadID", "OneCard-SPREAD");
        first.settings.put("reversals", true);
        first.getSpread().setCardId(0, 0);
        first.getSpread().setShowing(true, 0);
        first.save();
        SpreadSession second = new SpreadSession();
        second.settings.put("originalDate", day);
        second.settings.put("thisDate", new Date(day.getTime() + 60000));
        second.settings.put("spreadID", "CardOfTheDay-SPREAD");
        // The second reading has no reversals flag at all, unlike the first.
        second.settings.remove("reversals"); // a record saved without the flag
        second.getSpread().setCardId(5, 0);
        second.save();

        JournalAct journal = launch(openFromMenu("Journal"));
        JournalDetailAct detail = openDay(journal, 0);
        List<String> shown = detailTexts(detail);
        assertTrue(shown.toString(), shown.contains("Spread: One card"));
        assertTrue(shown.toString(), shown.contains("Spread: Card of the day"));
        View layout = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The last image in the day's layout belongs to the second reading, whose spread id the
        // card intent carries.
        tapOn(lastImage(layout), layout);
        Intent cardIntent = shadowOf(detail).getNextStartedActivity();
        HashMap tapped = (HashMap) cardIntent.getSerializableExtra("com.misatra.tarot.reading");
        assertEquals("CardOfTheDay-SPREAD", tapped.get("spreadID"));

        detail.onOptionsItemSelected(new RoboMenuItem(IdRes.actionShareText));
        String text = sharedText(detail);
        assertTrue(text, text.contains("Card of the day"));
        // Counting by split with limit -1 keeps trailing empty parts, so text ending in Upright
        // still counts; "aUprightb" splits into 2 parts, a count of 1.
        assertEquals(text, 1, text.split("Upright", -1).length - 1);
    }

    @Test
    public void deleteJournalDayFromTheSearchedListAndFromTheDay() throws InterruptedException {
        saveQuickDraw();
        saveQuickDraw();
        JournalAct journal = launch(openFromMenu("Journal"));
        ListView list = listOf(journal);
        assertEquals(3, list.getCount());
        // Searches for the name on the list's last row; found is the number of matching rows plus
        // the search field.
        search(journal, texts(list).get(3).substring("One card - ".length()).trim());
        int found = list.getCount();

        list.getChildAt(found - 1).findViewById(IdRes.deleteEntry).performClick();
        idle();
        // The negative button must leave both records in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Journal.getInstance().getEntryList().size());
        list.getChildAt(found - 1).findViewById(IdRes.deleteEntry).performClick();
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After deletion the list refreshes through the filter thread.
        finishSearch();
        assertEquals(found - 1, list.getCount());
        search(journal, "");
        assertEquals(2, list.getCount());

        JournalDetailAct detail = openDay(journal, 0);
        detail.onOptionsItemSelected(new RoboMenuItem(IdRes.actionDeleteReading));
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting the only remaining day from its detail screen closes that screen.
        assertTrue(detail.isFinishing());

        Journal.getInstance().load();
        // Reloading proves the deletions reached storage.
        assertEquals(0, Journal.getInstance().getEntryList().size());
    }

    @Test
    public void addNoteToJournalDaySavesItWithTheDay() throws InterruptedException {
        saveQuickDraw();
        JournalAct journal = launch(openFromMenu("Journal"));
        JournalDetailAct detail = openDay(journal, 0);
        Date day = (Date) ((HashMap) Journal.getInstance().getEntryList().get(0)).get("originalDate");

        detail.onOptionsItemSelected(new RoboMenuItem(IdRes.actionAddNote));
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Notes added to a day are edited under the additional key.
        assertEquals("additional", edit.getStringExtra("com.misatra.tarot.key"));
        EditTextAct editor = launch(edit);
        ((EditText) findText(editor.getWindow().getDecorView(), "")).setText("Saw it coming");
        editor.onOptionsItemSelected(new RoboMenuItem(IdRes.done));
        assertTrue(editor.isFinishing());
        // The editor's result is handed back by hand, and the day is laid out again.
        shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor("the day's layout", () -> detail.layoutTask == null);

        assertTrue(detailTexts(detail).contains("Journal: Saw it coming"));
        Journal.getInstance().load();
        ArrayList records = Journal.getInstance().getEntriesForDate(day);
        // The note is saved as a second record with the same day, after the reading.
        assertEquals(2, records.size());
        assertEquals("Saw it coming", ((HashMap) records.get(1)).get("journalText"));
    }

    @Test
    public void lockedJournalTextOpensReadOnlyAndReturnsNothing() throws InterruptedException {
        CardDetailAct card = launch(openFromMenu("Single Card"));
        tapJournalButton(card);
        Intent edit = shadowOf(card).getNextStartedActivityForResult().intent;
        EditTextAct editor = launch(edit);
        ((EditText) findText(editor.getWindow().getDecorView(), "")).setText("First thoughts");
        // Leaving by back still hands the text back, because the journal later shows it.
        editor.onBackPressed();
        shadowOf(card).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        card.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();

        JournalAct journal = launch(openFromMenu("Journal"));
        JournalDetailAct detail = openDay(journal, 0);
        View layout = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        tapOn(lastImage(layout), layout);
        Intent cardIntent = shadowOf(detail).getNextStartedActivity();
        // The tapped card is slot 0 of the saved one-card reading.
        assertEquals(0, cardIntent.getIntExtra("com.misatra.tarot.slot", -1));
        CardDetailAct journalCard = launch(cardIntent);

        tapJournalButton(journalCard);
        EditTextAct locked = launch(shadowOf(journalCard).getNextStartedActivityForResult().intent);
        TextView shown = (TextView) findText(locked.getWindow().getDecorView(), "First thoughts");
        // Text that is already saved opens as plain text, not as an editable field.
        assertFalse(shown instanceof EditText);
        locked.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).getResultCode());
        assertNull(shadowOf(locked).getResultIntent());
    }
}
