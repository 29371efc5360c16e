/*
 * Shows a news page in a WebView above an update status line and two buttons: one asks
 * UpdateManager to download status and the other starts a pending update. While the activity is
 * resumed, a Timer fires every 333 ms and posts refreshStatus to a Handler made in onCreate, so
 * polling runs on the UI thread. refreshStatus rebuilds the status text only when the status code,
 * update time or count differs from the values it last cached. It also reloads the news when
 * UpdateManager reports new news, or when the page was empty and news has since arrived, and it
 * greys out the update button while no update is pending. onPause cancels the timer and onResume
 * creates a new one.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.cards.ArrayIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.cards.UpdateManager;

import java.util.Date;
import java.util.Timer;

import app.ui.ViewUtils;

/**
 * Show any current message to users & allows the user to check for app updates.
 */
public class UpdatesAct extends Activity {

	private WebView webView;
	private TextView statusText;
	private Button primaryButton, secondaryButton;
	private int lastStatus, lastCount;
	private Date lastUpdate;
	private boolean useNewline, unlocked, noData;
	private java.text.DateFormat dateFormat;
    private Timer refreshTimer = null;
    private Handler handler = null;

    /**
     * Load the latest news content from the update manager.
     */
    private void loadContent() {
        String html = UpdateManager.getNewsHtml();
        // noData records that the page holds only a placeholder, so refreshStatus loads the news
        // as soon as getNewsHtml returns something.
        noData = html == null;
        if (html == null) html = "&nbsp;";
        webView.loadData(html, "text/html", null);
    }

    private void refreshStatus() {
        // See if the content has changed. If so, update the UI.
        Date lastUpdate = new Date();
        // One-element array that getUpdateStatus can fill with a count; info[0] is shown in the
        // checking text and tracked as lastCount.
        int[] info = {0};
        int statusCode = UpdateManager.getUpdateStatus(lastUpdate, info);
        // The text is rebuilt only when status, update time or count changed since the last tick,
        // so 333 ms polling does not reset it every time.
        if (statusCode != this.lastStatus || lastUpdate.getTime() != this.lastUpdate.getTime() || info[0] != this.lastCount) {
            this.lastStatus = statusCode;
            this.lastUpdate = lastUpdate;
            this.lastCount = info[0];
            // Clamps the code to an index from 0 to 8 of the updateStatus array, so -1 or 12 both
            // show entry 8; the array needs at least nine entries.
            statusCode = statusCode < 0 || statusCode > 8 ? 8 : statusCode;
            String what = getResources().getStringArray(ArrayIds.updateStatus)[statusCode];
            // An empty array entry falls back to the ready or no-update string, chosen by whether
            // an update is pending.
            if (what == null || what.length() < 1)
                what = getString(UpdateManager.hasPendingUpdate() ? ResourceIds.updateReady : ResourceIds.noUpdate);
            // Status 2 shows the count instead of a time.
            if (statusCode == 2) {
                what = String.format(getString(ResourceIds.checkingFormat), what, (useNewline) ? "\n" : " ", info[0]);
            } else if (lastUpdate.getTime() > 0L) {
                String datetime = "";
                Date now = new Date();
                // Updates within 360000 ms of now show the recent-update string; one made 100000
                // ms ago is recent, while one from 400000 ms ago is shown as a formatted date and
                // time.
                if (now.getTime() - lastUpdate.getTime() <= 360000L) {
                    datetime = getString(ResourceIds.recentUpdate);
                } else {
                    // The formatter is created on first need and reused on later ticks.
                    if (dateFormat == null) {
                        dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
                    }
                    datetime = dateFormat.format(lastUpdate);
                }
                what = String.format(getString(ResourceIds.statusTimeFormat), what, (useNewline) ? "\n" : " ", datetime);
            } // else leave last update time string blank
            statusText.setText(what);
        }

        // Check if the content needs updating.
        if (UpdateManager.hasNewNews() || (noData && UpdateManager.getNewsHtml() != null)) loadContent();

        // Lock or unlock start-pending-update button.
        if (unlocked != UpdateManager.hasPendingUpdate()) {
            // unlocked caches the last applied state, so the button's look changes only when the
            // pending-update status flips; setClickable(false) also stops its click from reaching
            // startPendingUpdate.
            unlocked = UpdateManager.hasPendingUpdate();
            secondaryButton.setAlpha(unlocked ? 1.0f : 0.5f);
            secondaryButton.setTextColor(unlocked ? Color.WHITE : Color.GRAY);
            secondaryButton.setClickable(unlocked);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.initScreenSize(this);
        setContentView(LayoutIds.updates);

        webView = (WebView) findViewById(IdRes.newsView);
        statusText = (TextView) findViewById(IdRes.statusText);
        primaryButton = (Button) findViewById(IdRes.checkButton);
        secondaryButton = (Button) findViewById(IdRes.updateButton);
        unlocked = true;      // Pretend unlocked here to allow refreshStatus() to lock the button.

        // Set button callbacks.
        primaryButton.setOnClickListener(new android.view.View.OnClickListener() {
        	@Override
			public void onClick(android.view.View v) {
        		UpdateManager.requestStatusDownload();
        	}
        });
        secondaryButton.setOnClickListener(new android.view.View.OnClickListener() {
        	@Override
			public void onClick(android.view.View v) {
        		UpdateManager.startPendingUpdate();
        	}
        });

        // Handler used by the refresh timer to update the UI thread.
        handler = new Handler();
        // Epoch zero seeds the comparison in refreshStatus, which reads this.lastUpdate.getTime()
        // on its first tick.
        lastUpdate = new Date(0L);
        loadContent();
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getStringArray(ArrayIds.menuNames)[9]);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.updates, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
            finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /*----------------------------------------------------------------------
     * Lifecycle Events
     *----------------------------------------------------------------------
     */

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so the field is cleared and onResume builds
        // a fresh one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps a repeated resume from starting a second timer.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new java.util.TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread; posting to handler moves
                    // refreshStatus onto the thread that created it in onCreate, where the views
                    // may be touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshStatus();
                        }
                    });
                }
            }, 0L, 333L);
        }
    }
}
