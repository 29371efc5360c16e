/*
 * Exercises the feedback, support and updates screens under Robolectric, with a local WebServer
 * serving stub content as the feedback and update host. Tests point TarotApp's baseURL at that
 * server or at an unreachable loopback port. They read and reset UpdateManager's static fields
 * through ReflectionHelpers, and wait for its background work by polling its state field until it
 * reads 0. Assets, UpdateManager and Prefs keep their state across tests in one JVM. So tearDown
 * pauses any opened updates screen, clears the proxy properties, stops the server and then
 * restores a new install's state, in that order.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.EditText;

import app.cards.Assets;
import app.cards.DeckIds;
import app.cards.DeckInfo;
import app.cards.IdRes;
import app.cards.UpdateManager;
import app.ui.Tokenizer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import server.WebServer;

public class FeedbackUpdatesTest extends AppTestBase {
    /**
     * Each is set only by the tests that need it and left null otherwise, so tearDown skips what
     * was never started.
     */
    private WebServer server;
    private ActivityController<UpdatesAct> updatesController;

    @After
    public void tearDown() throws Exception {
        // Order matters: the screen is paused, then the proxy is cleared and the server stopped,
        // and only then does resetUpdateManager wait for the manager to go idle.
        if (updatesController != null)
            updatesController.pause();
        // Only the comment test sets these; clearing them keeps later tests' plain HTTP from being
        // routed to a server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop();
        resetUpdateManager();
    }

    private void startServer() throws Exception {
        // Port 0 is passed and the real base URL is read back from the server rather than built
        // here, so the app is aimed at whatever port it got.
        server = WebServer.start(new File("stubs/server/content"), 0);
        setBaseURL(server.getBaseURL());
    }

    private static void setBaseURL(String url) {
        // The map holds only the baseURL key.
        HashMap<String, String> settings = new HashMap<>();
        settings.put("baseURL", url);
        TarotApp.addSettings(settings);
    }

    private static Object updateField(String name) {
        // Fields are reached by name at run time, so a renamed field fails here as a test error
        // rather than at compile time.
        return ReflectionHelpers.getStaticField(UpdateManager.class, name);
    }

    private static void setUpdateField(String name, Object value) {
        ReflectionHelpers.setStaticField(UpdateManager.class, name, value);
    }

    private static boolean updateIdle() {
        // The tests treat a state of 0 as the manager being idle; every wait on background update
        // work polls this.
        return (Integer) updateField("state") == 0;
    }

    /**
     * The asset index, UpdateManager and the preferences Prefs holds outlive the app in this JVM (an update
     * installed or a check made by an earlier test stays): give them a new install's values.
     */
    private static void resetUpdateManager() throws InterruptedException {
        // Waiting first keeps a check still running from the previous test from writing its
        // results after the fields below are cleared.
        waitFor("the update manager", FeedbackUpdatesTest::updateIdle);
        // Assets keeps its own updatesDir besides UpdateManager's; both are cleared so no update
        // directory carries over.
        ReflectionHelpers.setStaticField(Assets.class, "updatesDir", null);
        setUpdateField("updatesDir", null);
        setUpdateField("firstLoad", true);
        setUpdateField("beta", false);
        setUpdateField("availableUpdates", 0);
        setUpdateField("newsId", 0);
        setUpdateField("newsHtml", null);
        setUpdateField("downloadId", -1L);
        // Zeroing these four preferences leaves no news marked seen, no saved status and no
        // scheduled check.
        for (String key : new String[] { "maxNewsSeenKey", "lastUpdateStatusKey", "lastUpdateCheckKey", "nextUpdateCheckKey" })
            Prefs.putLongPref(key, 0);
    }

    /** Loads the data and starts the update manager as TarotApp does, offline (baseURL is unreachable). */
    private static void startUpdateManagerOffline() throws InterruptedException {
        // All three saved values are zero, the same as the reset leaves them.
        startUpdateManager(0, 0, 0);
    }

    /** The same start, with the update preferences a previous run saved. */
    private static void startUpdateManager(int lastStatus, long lastCheck, long nextCheck) throws InterruptedException {
        // The reset runs first, because it zeroes the very preferences written on the next three
        // lines.
        resetUpdateManager();
        Prefs.putLongPref("lastUpdateStatusKey", lastStatus);
        Prefs.putLongPref("lastUpdateCheckKey", lastCheck);
        Prefs.putLongPref("nextUpdateCheckKey", nextCheck);
        // Port 1 on loopback is expected to refuse connections, so the start-up check ends
        // offline.
        setBaseURL("http://127.0.0.1:1/");
        // Assets, decks and deck ids are set up before UpdateManager, and checkForUpdates runs in
        // the background, hence the wait that follows.
        Assets.init(RuntimeEnvironment.getApplication());
        DeckInfo.loadDecks();
        DeckIds.rebuild();
        UpdateManager.init();
        UpdateManager.checkForUpdates();
        waitFor("the start-up check", FeedbackUpdatesTest::updateIdle);
    }

    /** Opens the updates screen; tearDown pauses it, which stops its refresh timer. */
    private UpdatesAct openUpdates(Intent intent) {
        // Checking the target first makes a menu tap that opened another screen fail here with a
        // clear message.
        assertEquals(UpdatesAct.class.getName(), intent.getComponent().getClassName());
        // The controller is kept in a field so tearDown can pause it even when an assertion fails
        // later.
        updatesController = Robolectric.buildActivity(UpdatesAct.class, intent).setup();
        idle();
        return updatesController.get();
    }

    private static String statusText(Activity act) {
        // The status line is the first text found under the status view; tests match only its
        // start, since what follows varies.
        return texts(act.findViewById(IdRes.statusText)).get(0);
    }

    /** Does DownloadManager's part for the enqueued update: fetch it, store it where asked, report it done. */
    private static void completeDownload(Context context, boolean corrupt) throws Exception {
        // Robolectric's DownloadManager only records requests, so this method fetches the URI
        // itself and writes the file.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Exactly one enqueued request is expected.
        assertEquals(1, sdm.getRequestCount());
        long id = -1;
        // Ids are scanned upward from 0 until one holds a request, rather than assuming which id
        // the app got.
        for (long i = 0; id < 0; i++)
            if (sdm.getRequest(i) != null)
                id = i;
        DownloadManager.Request request = sdm.getRequest(id);
        byte[] data;
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            data = in.readAllBytes();
        }
        // Flipping one bit of the middle byte corrupts the file while keeping its length, so only
        // a content check can notice; with 1000 bytes, data[500] changes.
        if (corrupt)
            data[data.length / 2] ^= 1;
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // The status is set before the broadcast, so a receiver that queries the download sees it
        // as successful.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static Intent chosen(Intent chooser) {
        // Mail and share actions are wrapped in a chooser; this returns the intent the chooser
        // offers.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private FeedbackAct openFeedbackPage(String pageButton) {
        // With no page button the feedback screen's first page is used; otherwise tapping the
        // button must start no activity.
        FeedbackAct act = launch(openFromMenu("Feedback"));
        if (pageButton != null)
            assertNull(tap(act, pageButton));
        return act;
    }

    @Test
    public void commentIsSentToTheFeedbackServer() throws Exception {
        startServer();
        // The proxy properties route the app's plain HTTP through the local server, so the
        // feedback post reaches it whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        FeedbackAct act = openFeedbackPage(null);
        Intent editIntent = tap(act, "Send a comment");
        EditTextAct editor = launch(editIntent);
        ((EditText) findText(editor.getWindow().getDecorView(), "")).setText("Nice & clear");
        shadowOf(editor).clickMenuItem(IdRes.done);
        // The editor's result is handed back to the feedback screen by hand, as Robolectric
        // doesn't deliver it between activities.
        shadowOf(act).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The post is made off the main thread, so the test polls until the server has recorded
        // it.
        waitFor("the comment", () -> !server.feedback().isEmpty());
        assertEquals("Nice & clear", server.feedback().get(0).get("comments"));
        // The overall field is a fixed prefix joined to the app version.
        assertEquals("Sun-A" + FeedbackAct.getAppVersion(act), server.feedback().get(0).get("overall"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void codewordSwitchesOnBetaUpdateChecks() throws Exception {
        // The manager is started offline first, so the codeword's check runs on a manager that is
        // already set up.
        startUpdateManagerOffline();
        startServer();
        FeedbackAct act = openFeedbackPage(null);
        Intent editIntent = tap(act, "Send a comment");
        // Hands back the codeword as if it had been typed in the comment editor, skipping the
        // editor screen.
        shadowOf(act).receiveResult(editIntent, Activity.RESULT_OK, new Intent()
                .putExtra("com.misatra.tarot.key", "comments").putExtra("com.misatra.tarot.text", "987123beta-test"));
        waitFor("the beta check", FeedbackUpdatesTest::updateIdle);
        // The page stays open and nothing reaches the server: the codeword is not sent as a
        // comment.
        assertFalse(act.isFinishing());
        assertTrue(server.feedback().isEmpty());
        UpdatesAct updates = openUpdates(tap(startMenu(), "News available"));
        WebView news = updates.findViewById(IdRes.newsView);
        // The news view must now carry the beta channel notice.
        assertTrue(shadowOf(news).getLastLoadData().data.contains("Beta channel"));
        waitFor("the status", () -> statusText(updates).startsWith("No update available"));
    }

    @Test
    public void feedbackPageRatesRecommendsAndShares() {
        FeedbackAct act = openFeedbackPage("Give feedback");
        Intent rate = tap(act, "Rate on Google Play Store");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the app's package name.
        assertEquals("market://details?id=" + act.getPackageName(), rate.getDataString());
        assertTrue(act.isFinishing());

        // Each share action reopens the page, because rating finished the previous one.
        Intent mail = chosen(tap(openFeedbackPage("Give feedback"), "Tell a friend by e-mail"));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Have a look at Sun Tarot", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am using Sun Tarot: http://www.cardsite.example/Sun/", mail.getStringExtra(Intent.EXTRA_TEXT));

        Intent share = chosen(tap(openFeedbackPage("Give feedback"), "Share"));
        assertEquals("text/plain", share.getType());
        assertEquals("I am using Sun Tarot: http://www.cardsite.example/Sun/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportPageOpensManualWebPageAndEmail() {
        FeedbackAct act = openFeedbackPage("Get support");
        Intent manual = tap(act, "Read the manual");
        // The manual opens in the book reader with the manual's asset id.
        assertEquals(BookReaderAct.class.getName(), manual.getComponent().getClassName());
        assertEquals("Manual-BOOK", manual.getStringExtra("com.misatra.tarot.assetid"));
        Intent web = tap(act, "Web support");
        assertEquals("http://www.cardsite.example/android/support.html", web.getDataString());
        Intent mail = chosen(tap(act, "E-mail support"));
        assertArrayEquals(new String[] { "support@tarot-app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject joins the app version with the device's Android release.
        assertEquals("Support for Sun Tarot " + FeedbackAct.getAppVersion(act) + " on Android " + Build.VERSION.RELEASE,
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updatesAreCheckedAndInstalled() throws Exception {
        // Starting offline makes the screen show No connection first; the server starts only
        // afterwards, so Check now is the first check that reaches it.
        startUpdateManagerOffline();
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        // A real main menu is set up and left running, so its Updates label can be seen to change
        // once an update is found.
        ActivityController<MainMenuAct> menuController = Robolectric.buildActivity(MainMenuAct.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainMenuAct menu = menuController.get();
        idle();
        UpdatesAct act = openUpdates(tap(menu, "Updates"));
        waitFor("the offline status", () -> statusText(act).startsWith("No connection"));

        assertNull(tap(act, "Check now"));
        waitFor("the news", () -> statusText(act).startsWith("An update is ready"));
        WebView news = act.findViewById(IdRes.newsView);
        assertTrue(shadowOf(news).getLastLoadData().data.contains("Update 1 is ready"));
        waitFor("the menu badge", () -> findText(menu.getWindow().getDecorView(), "Updates available") != null);

        assertNull(tap(act, "Install update"));
        // Stands in for DownloadManager with an intact file, so the install is expected to
        // succeed.
        completeDownload(act, false);
        waitFor("the installed update", () -> statusText(act).startsWith("Up to date"));
        // Right after installing, the update's spread is not yet in the asset index; pausing and
        // resuming the menu makes it appear, and these two assertions pin down that order.
        assertNull(Assets.getEntry("Choice-SPREAD"));
        menuController.pause().resume();
        assertEquals("Choice", Assets.getEntry("Choice-SPREAD").get("title"));
    }

    @Test
    public void secondDeckOfAnUpdateIsFoundForTwoDeckReadings() throws Exception {
        // Writes an update directory by hand inside the app's private updates dir, with a
        // one-entry asset list for a deck marked second.
        File dir = new File(RuntimeEnvironment.getApplication().getDir("updates", Context.MODE_PRIVATE), "Update9");
        dir.mkdirs();
        Files.write(new File(dir, "assets.list").toPath(),
                "{\nkind=\"DECK\"\nid=\"Star-DECK\"\ntitle=\"Star Tarot\"\nsecond=\"1\"\n}\n".getBytes());
        // The reset clears both updatesDir fields, so Assets.init reads the directory just
        // written.
        resetUpdateManager();
        Assets.init(RuntimeEnvironment.getApplication());
        assertEquals("Star-DECK", Assets.getSecondId("DECK"));
    }

    @Test
    public void updateWithBadChecksumFailsAndStoppedServerIsOffline() throws Exception {
        startUpdateManagerOffline();
        startServer();
        UpdatesAct act = openUpdates(tap(startMenu(), "Updates"));
        waitFor("the offline status", () -> statusText(act).startsWith("No connection"));
        assertNull(tap(act, "Check now"));
        waitFor("the news", () -> statusText(act).startsWith("An update is ready"));
        assertNull(tap(act, "Install update"));
        completeDownload(act, true);
        waitFor("the failed update", () -> statusText(act).startsWith("The check failed"));
        // The failed install still leaves an update pending.
        assertTrue(UpdateManager.hasPendingUpdate());

        server.stop();
        // Nulling the field keeps tearDown from stopping the server a second time.
        server = null;
        assertNull(tap(act, "Check now"));
        waitFor("the offline status", () -> statusText(act).startsWith("No connection"));
    }

    @Test
    public void statusTellsWhenUpdatesWereLastChecked() throws Exception {
        // Three days back: 3 * 24 * 3600 * 1000 = 259,200,000 ms, worked out in long arithmetic
        // because of the trailing L.
        Date lastCheck = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // With saved status 4 and the next check an hour ahead, the screen must show Up to date
        // with the saved check time.
        startUpdateManager(4, lastCheck.getTime(), System.currentTimeMillis() + 3600 * 1000L);
        UpdatesAct act = openUpdates(tap(startMenu(), "Updates"));
        // The expected text uses the default locale's medium date and short time format.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastCheck);
        waitFor("the status", () -> statusText(act).equals("Up to date Last checked: " + date));
    }

    @Test
    public void newsLineKeepsItsLastCharacterWithoutNewline() {
        Tokenizer tokenizer = new Tokenizer("NEWS-HTML\n<p>News</p>");
        assertEquals("NEWS-HTML", tokenizer.readWord());
        tokenizer.skipLineBreak();
        // With no trailing newline, readLine must still return the whole last line, including its
        // final character.
        assertEquals("<p>News</p>", tokenizer.readLine());
        // With a newline after the text, readLine stops before it.
        assertEquals("<p>News</p>", new Tokenizer("<p>News</p>\n----------\n").readLine());
    }
}
