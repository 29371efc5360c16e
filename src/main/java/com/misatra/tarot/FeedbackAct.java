/*
 * Runs a three-page menu screen (main, feedback, support) whose three buttons change meaning with
 * the current page. onCreate picks the starting page from the intent or saved state, sizes the
 * buttons for the screen, and installs click handlers that each switch on the shared page field.
 * refreshLabels must run after every page change so the title and labels match what the handlers
 * will do. The main page's middle button opens a text editor for a result, and onActivityResult
 * sends that text as a query string on a background thread. Large screens also get a layered
 * background built once, after the first layout pass.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.cards.UpdateManager;
import app.ui.DownloadTask;
import app.ui.ViewUtils;
import svg.SVG;

import java.net.URLEncoder;

public class FeedbackAct extends Activity {
	/**
	 * Margin in pixels, fixed per instance; the large-screen background picture is inset by half
	 * of it on each side.
	 */
	private final int margin = ViewUtils.dpToPx(10);

	private LinearLayout buttonRow;
	private Button leftButton;
	private Button middleButton;
	private Button rightButton;
	private View spacer;
	private TextView titleView;
	/**
	 * Current page: 1 is feedback, 2 is support, anything else is treated as main; it selects both
	 * the labels and each button's action, and is saved across recreation.
	 */
	private int page;

	/**
	 * Falls back from the default deck's localized "deckName" to its title and then to "Unknown",
	 * so a null or empty name is never returned; it fills share and support e-mail text.
	 */
	public static String getDeckName() {
		String result = Assets.getLocalizedValue(Assets.getEntry(Assets.getDefaultId("DECK")), "deckName");
		if (result == null)
			result = Assets.getTitle(Assets.getEntry(Assets.getDefaultId("DECK")));
		if (result == null || result.length() < 1)
			result = "Unknown";
		return result;
	}

	private void refreshLabels() {
		// Each string array must hold at least three labels; indexes 0, 1 and 2 go to the left,
		// middle and right buttons.
		String[] labels;
		switch (page) {
		case 1: // Feedback
			titleView.setText(getString(ResourceIds.feedbackTitle));
			labels = getResources().getStringArray(ArrayIds.feedbackButtons);
			// The feedback array's first label is a format string that receives the store name.
			labels[0] = String.format(labels[0], "Google Play Store");
			break;
		case 2: // Support
			titleView.setText(getString(ResourceIds.supportTitle));
			labels = getResources().getStringArray(ArrayIds.supportButtons);
			break;
		default: // Main
			titleView.setText(getString(ResourceIds.mainTitle));
			labels = getResources().getStringArray(ArrayIds.mainButtons);
			break;
		}
		leftButton.setText(labels[0]);
		middleButton.setText(labels[1]);
		rightButton.setText(labels[2]);
		// The support page has no left button in catalog builds.
		leftButton.setVisibility((page == 2 && TarotApp.isCatalog) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns this package's versionName, or "X.X" when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {
		String result = "X.X";
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the comment editor are handled, recognized by the "comments" key that
		// the main page's middle button sends; a canceled or empty result leaves the screen open.
		if (resultCode == RESULT_OK && data != null
				&& data.getStringExtra("com.misatra.tarot.key").equals("comments")) {
			String comment = data.getStringExtra("com.misatra.tarot.text");
			if (comment != null && comment.length() > 0) {
				// A fixed codeword turns on beta update checks instead of sending feedback, and
				// the screen stays open.
				if (comment.equals("987123beta-test")) { // Codeword checking
					UpdateManager.startBetaCheck();
					Toast.makeText(this, "Beta Mode Active", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Encodes the text for use in the query; if encoding throws, the raw text
						// is sent.
						comment = URLEncoder.encode(comment, "utf-8");
					} catch (Exception e) {
					}
					String deckDir = CardDeck.getCurrentDeck().deckDir;
					if (deckDir == null || deckDir.length() < 1)
						deckDir = "Unknown";
					// The deck directory is cut to 15 characters and joined to the version, so
					// deck "classic" and version "2.1" give overall=classic-A2.1 followed by the
					// encoded comments.
					String urlString = "http://www.feedback.example/iphone/thanks.txt?overall="
							+ ((deckDir.length() > 15) ? deckDir.substring(0, 15) : deckDir)
							+ "-A" + getAppVersion(this)
							+ "&comments="
							+ comment;
					// The request runs on its own thread so the UI thread does not wait on the
					// network, and finish() follows at once without waiting for it.
					new Thread(new DownloadTask(urlString, null)).start();
					finish();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.initScreenSize(this);
		Intent intent = getIntent();
		// An out-of-range intent page falls back to main; a saved page then overrides it, so after
		// rotation the page the user navigated to is kept.
		page = intent.getIntExtra("com.misatra.tarot.page", 0);
		if (page < 0 || page >= 3)
			page = 0; // Main page
		if (savedInstanceState != null)
			page = savedInstanceState.getInt("page", page);

		// Setup layout
		setContentView(LayoutIds.support);
		final LinearLayout root = (LinearLayout) findViewById(IdRes.root);
		titleView = (TextView) findViewById(IdRes.title);
		buttonRow = (LinearLayout) findViewById(IdRes.buttonRow);
		leftButton = (Button) findViewById(IdRes.button1);
		middleButton = (Button) findViewById(IdRes.button2);
		rightButton = (Button) findViewById(IdRes.button3);
		spacer = findViewById(IdRes.spacer);

		// Stack the buttons on large screens and in portrait, otherwise put them in one row
		int layoutWidth = 0;
		int layoutHeight = LinearLayout.LayoutParams.FILL_PARENT;
		int weight = 0;
		if (ViewUtils.isLargeScreen || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			buttonRow.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.gravity = Gravity.CENTER;
			buttonRow.setLayoutParams(rowParams);
			layoutWidth = ViewUtils.dpToPx(320);
			layoutHeight = ViewUtils.dpToPx(44);
			// On large screens the title is enlarged and the spacer takes weight 2, pushing the
			// stacked buttons down.
			if (ViewUtils.isLargeScreen) {
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
						ViewUtils.dpToPx(400), ViewUtils.dpToPx(160));
				titleView.setLayoutParams(titleParams);
				LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0);
				spacerParams.weight = 2;
				spacer.setLayoutParams(spacerParams);
			}
		} else {
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					ViewUtils.dpToPx(44)));
			weight = 1;
		}
		// Each button gets its own LayoutParams object.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(layoutWidth,
				layoutHeight);
		buttonParams.weight = weight;
		leftButton.setLayoutParams(buttonParams);
		buttonParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
		buttonParams.weight = weight;
		middleButton.setLayoutParams(buttonParams);
		buttonParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
		buttonParams.weight = weight;
		rightButton.setLayoutParams(buttonParams);

		refreshLabels();
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Left: main opens the feedback page; feedback opens this package's store listing
				// and closes; support opens the manual in the book reader and stays open.
				switch (page) {
				case 0: // Main
					page = 1;
					refreshLabels();
					break;
				case 1: // Feedback
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + getPackageName())));
					finish();
					break;
				case 2: // Support
					Intent intent = new Intent(FeedbackAct.this, BookReaderAct.class);
					intent.putExtra("com.misatra.tarot.assetid", "Manual-BOOK");
					startActivity(intent);
					break;
				}
			}
		});
		middleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Middle: main opens the comment editor for a result; feedback sends an e-mail
				// share; support opens the support page under the baseURL setting.
				switch (page) {
				case 0: // Main
					Intent intent = new Intent(FeedbackAct.this, EditTextAct.class);
					intent.putExtra("com.misatra.tarot.key", "comments");
					intent.putExtra("com.misatra.tarot.title", getString(ResourceIds.commentsTitle));
					intent.putExtra("com.misatra.tarot.hint", getString(ResourceIds.commentsHint));
					startActivityForResult(intent, 0);
					break;
				case 1: // Feedback
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type offers only e-mail handlers; if none exists, the
						// toast is shown and the screen stays open.
						emailIntent.setType("message/rfc822");
						emailIntent
								.putExtra(
										Intent.EXTRA_SUBJECT,
										String.format(getString(ResourceIds.shareSubject),
												getDeckName()));
						emailIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										String.format(getString(ResourceIds.shareText),
												getDeckName(),
												TarotApp.getStringSetting("baseURL"),
												CardDeck.getCurrentDeck().deckDir));
						startActivity(Intent.createChooser(emailIntent,
								getResources().getString(ResourceIds.shareChooserTitle)));
						finish();
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(FeedbackAct.this, getResources().getString(ResourceIds.noEmailClient),
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2: // Support
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TarotApp
							.getStringSetting("baseURL") + "android/support.html")));
					break;
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Right: main opens the support page; feedback shares plain text; support e-mails
				// support with the deck name, app version and Android release in the subject.
				switch (page) {
				case 0: // Main
					page = 2;
					refreshLabels();
					break;
				case 1: // Feedback
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										String.format(getString(ResourceIds.shareText),
												getDeckName(),
												TarotApp.getStringSetting("baseURL"),
												CardDeck.getCurrentDeck().deckDir));
						startActivity(Intent.createChooser(emailIntent,
								getResources().getString(ResourceIds.shareChooserTitle)));
						finish();
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(FeedbackAct.this, getResources().getString(ResourceIds.noShareApp),
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2: // Support
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { "support@tarot-app.example" });
						emailIntent
								.putExtra(
										Intent.EXTRA_SUBJECT,
										String.format(getString(ResourceIds.supportSubject),
												getDeckName(),
												getAppVersion(FeedbackAct.this),
												" on Android " + Build.VERSION.RELEASE));
						startActivity(Intent.createChooser(emailIntent, "Send e-mail..."));
						finish();
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(FeedbackAct.this, getString(ResourceIds.noEmailClient), Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		});

		// Initialize background
		if (ViewUtils.isLargeScreen)
			root.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself so the background is built only once, on
							// the first layout, when the root's size is known.
							root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							final int width = root.getWidth();
							final int height = root.getHeight();
							Drawable layer0 = new ColorDrawable(
									TarotApp.getColorSetting("paperColor"));
							SVG background = Assets.loadSVGFromResource(DrawableIds.mainbg6);
							final RectF bounds = background.getBounds();
							final Picture picture = background.getPicture();
							Drawable layer1 = new PictureDrawable(picture) {
								@Override
								public void draw(Canvas canvas) {
									canvas.save();
									canvas.translate(margin / 2, margin / 2);
									// Maps the picture's bounds onto the root minus the margin,
									// e.g. a 1000 px root, 20 px margin and 100-unit-wide bounds
									// give a scale of 980 / 100 = 9.8.
									canvas.scale((width - margin)
											/ (bounds.right - bounds.left),
											(height - margin)
													/ (bounds.bottom - bounds.top));
									canvas.translate(-bounds.left, -bounds.top);
									canvas.drawPicture(picture);
									canvas.restore();
								}
							};
							root.setBackgroundDrawable(new LayerDrawable(
									new Drawable[] { layer0, layer1 }));
							// Software rendering is set so drawPicture draws through the software
							// path.
							root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						}
					});
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		// The action bar title is entry 6 of the menu titles array.
		bar.setTitle(getResources().getStringArray(ArrayIds.menuTitles)[6]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu holds only the home item, which onOptionsItemSelected handles by finishing.
		inflater.inflate(MenuRes.home_only, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// onCreate reads this back and gives it priority over the intent's page.
		bundle.putInt("page", page);
	}
}
