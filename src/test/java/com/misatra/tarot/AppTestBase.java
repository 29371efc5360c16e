/*
 * Drives the app through Robolectric as a user would. It starts the launcher Activity from the
 * package manager's launch intent, clicks views found by their visible text, and reads back the
 * intents the Activity started. Each step drains the paused main looper, so posted work has run
 * before the next assertion. Tests chain the calls: openFromMenu or tap returns an intent, launch
 * builds the Activity it names, and the view-tree searches inspect what that Activity shows.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as a user does: from the launcher Activity, through taps and the intents the code sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Starts the launcher Activity as Android does, and lets it build its menu. */
    protected MainMenuAct startMenu() {
        // Resolves the manifest's launcher entry, so the test fails if MainMenuAct is not the
        // registered launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // menu's views can be found and clicked.
        MainMenuAct menu = Robolectric.buildActivity(MainMenuAct.class, launch).setup().get();
        idle();
        return menu;
    }

    /** Taps the main menu's button with this label, and returns the intent it sent. */
    protected Intent openFromMenu(String label) {
        MainMenuAct menu = startMenu();
        return tap(menu, label);
    }

    /** Taps the view showing this text (case ignored), and returns the next intent the Activity sent. */
    protected static Intent tap(Activity act, String text) {
        View v = findText(act.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        idle();
        // Returns null when the click started nothing. It also removes the intent from the queue,
        // so a later call sees only newer intents.
        return shadowOf(act).getNextStartedActivity();
    }

    /** Creates, starts and resumes the Activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        assertNotNull("no intent was sent", intent);
        try {
            // The intent must name an explicit component. Its class name decides which Activity
            // type is built.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T act = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return act;
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        // Runs the tasks that are due now on the paused main looper, such as posted layout and
        // click work.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the app loads some of its data on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms sleep, which is about 30 seconds before the wait fails.
        for (int i = 0; i < 600; i++) {
            // The looper runs before each check, so results that background threads post back to
            // the main thread are delivered.
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The text that the Activity's last chooser offers to send as plain text. */
    protected static String sharedText(Activity act) {
        // Consumes the next started intent, which must be a chooser that wraps a plain-text
        // ACTION_SEND.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    /** The first view of that class under v. */
    protected static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and pre-order. The view itself is tested first, then its children from index
        // 0 upwards, and the first match wins.
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first visible view whose text equals the given text, case ignored. */
    protected static View findText(View v, String text) {
        // A subtree that is INVISIBLE or GONE is skipped whole. Only v and its descendants are
        // checked, not its parents.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // The whole text must match, not a part of it. Buttons extend TextView, so button labels
        // match too.
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The texts of the visible text views under v. */
    protected static List<String> texts(View v) {
        List<String> list = new ArrayList<>();
        // Texts are collected parent first, then children in index order, skipping hidden
        // subtrees.
        if (v.getVisibility() != View.VISIBLE)
            return list;
        if (v instanceof TextView)
            list.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                list.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return list;
    }
}
