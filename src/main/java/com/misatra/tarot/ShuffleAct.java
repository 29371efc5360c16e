/*
 * Runs the pre-reading deck handling: a tilted cloth with a stack of card backs, and three
 * step-by-step animations (shuffle, spread, cut) before the reading is passed on to
 * ReadingTableAct as a map. Each animator is an AnimatorListener whose onAnimationEnd runs the
 * current numbered step and then advances a step counter. It is started by calling
 * onAnimationEnd(null) directly, and after that each animation it starts triggers the next step
 * when it ends. The shared state field gates input: buttons, taps and shakes start an animation
 * only in STATE_LOAD, while taps in STATE_SWEEP, STATE_SELECT and STATE_ORDER feed the running
 * animator. The cut is the only place that changes the reading's shuffle, through
 * reading.getShuffle().cut.
 */
package com.misatra.tarot;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cards.Assets;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.ui.ShakeDetector;
import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user shuffle, spread and cut the deck before the reading.
 * Shaking the device starts the spread animation.
 */
public class ShuffleAct extends Activity {

	// - - - - - - - - - - - - - - - - - -
	// Instance variables
	// - - - - - - - - - - - - - - - - - -

	private SpreadSession reading;

	/**
	 * Parent of every card view; the spread and cut steps tilt it 30 degrees about X and untilt
	 * the cards inside it, and both restore it at the end.
	 */
	private FrameLayout cardContainer;
	/**
	 * Raw list of ImageViews: five are created in onCreate and the first spread grows it to 40.
	 * Index 4 is drawn on top and acts as the deck, and in the cut indexes 4, 3 and 2 stand for
	 * the piles.
	 */
	private ArrayList cards;
	private ClothView cloth;
	private TextView messageView;

	/**
	 * Holds one of the STATE_ constants; as an int field it starts at 0, which is STATE_LOAD, the
	 * only state in which buttons, taps and shakes may start an animation.
	 */
	private int state;
	/**
	 * Resting Y position of the deck in dp: 40 on a small-screen landscape, otherwise 150; also
	 * sets the throw height and the spread's centre.
	 */
	private int cardOffset;
	/**
	 * Distance in dp that the cut moves each pile off the deck: 20 on a small-screen landscape,
	 * otherwise 50.
	 */
	private int cardSpacing;
	private boolean landscape;

	/**
	 * One card-back bitmap shared by every card view, including the extra views the spread
	 * creates.
	 */
	private Bitmap cardBack;
	/**
	 * Set once, by the first global layout pass; the cut uses the width to turn a tap's X into a
	 * pile number and to space the piles.
	 */
	private int tableWidth, tableHeight;
	/**
	 * Pile numbers in the order the user takes them: 0 left, 1 middle, 2 right, so every slot
	 * holds a different value once the second tap has been handled.
	 */
	private int selection[];
	/**
	 * Kept in fields so onTouchEvent can reach the running animator; shuffleAnim is nulled at the
	 * last shuffle step and cutAnim at the last cut step.
	 */
	private ShuffleAnimator shuffleAnim;
	private CutAnimator cutAnim;

	/**
	 * The accelerometer listener is registered in onResume and removed in onPause, so shakes are
	 * only watched while this screen is in front.
	 */
	private SensorManager sensorManager;
	private ShakeDetector shakeListener;
	private Sensor shakeSensor;

	// - - - - - - - - - - - - - - - - - -
	// Constants
	// - - - - - - - - - - - - - - - - - -

	private static final int STATE_LOAD = 0;
	/**
	 * Spread and the cut's own moves (CUTTING, CUT, REASSEMBLE) ignore taps; SELECT and ORDER are
	 * the pauses in the cut that wait for a tap.
	 */
	private static final int STATE_SWEEP = 1;
	private static final int STATE_SPREAD = 2;
	private static final int STATE_CUTTING = 3;
	private static final int STATE_SELECT = 4;
	private static final int STATE_CUT = 5;
	private static final int STATE_ORDER = 6;
	private static final int STATE_REASSEMBLE = 7;

	/**
	 * Key in reading.settings for the flag that the shuffle/cut sound has already been played.
	 */
	private static final String PREFERENCE_SOUND_SHUFFLECUT = "shuffleCutSound";

	// - - - - - - - - - - - - - - - - - -
	// Overridden methods
	// - - - - - - - - - - - - - - - - - -

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ViewUtils.initScreenSize(this);
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Example: a phone in landscape gets offset 40 and spacing 20; a large screen in landscape
		// or any portrait screen gets 150 and 50.
		cardOffset = (landscape && !ViewUtils.isLargeScreen) ? 40 : 150;
		cardSpacing = (landscape && !ViewUtils.isLargeScreen) ? 20 : 50;

		// Create or read reading and deck	
		Intent intent = getIntent();
		// Saved instance state, under "reading", wins over the intent extra; both hold the map
		// that SpreadSession.toMap produces. With neither, a new session is built.
		HashMap map = (HashMap) (icicle != null ? icicle.getSerializable("reading") : intent.getSerializableExtra("com.misatra.tarot.reading"));
		reading = (map != null) ? new SpreadSession(map) : new SpreadSession();
		
		setContentView(LayoutIds.activity_shuffle);
		final LinearLayout root = (LinearLayout) findViewById(IdRes.activity_shuffle);

		// Build the table animation
		final FrameLayout table = (FrameLayout) findViewById(IdRes.activity_shuffle_table);
		table.setBackgroundColor(Color.BLACK);
		// Camera distance is scaled by screen density so the 3D tilts of the table and cards look
		// alike on screens of different density.
		table.setCameraDistance(ViewUtils.density * 5000);
		// The cloth and the cards share the same 30-degree X tilt so the deck appears to lie on
		// the cloth.
		cloth = new ClothView(this, Assets.getDefaultId("CLOTH"));
		cloth.setRotationX(30);
		table.addView(cloth);
		// Added after the cloth so the cards draw over it; messageView is added last and draws
		// over both.
		cardContainer = new FrameLayout(this);
		table.addView(cardContainer);

		// Show messages on the table
		messageView = new TextView(this);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 45 : 36));
		messageView.setGravity(Gravity.CENTER_HORIZONTAL);
		// In portrait the prompt text sits 15dp lower.
		messageView.setTranslationY(landscape ? 0 : ViewUtils.dpToPx(15));
		messageView.setVisibility(View.INVISIBLE);
		table.addView(messageView);
		
		// Load cards
		cardBack = reading.getDeck().getCardBitmap(-1, 300);
		// The five views stack in one spot; the last one added, index 4, draws on top and is the
		// deck the user sees.
		cards = new ArrayList();
		for (int loop = 0; loop < 5; loop++) {
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(cardBack);
			iv.setCameraDistance(ViewUtils.density * 5000);
			iv.setScaleX(0.3f);
			iv.setScaleY(0.3f);
			iv.setTranslationY(ViewUtils.dpToPx(cardOffset));
			iv.setRotationX(30);
			cards.add(iv);
			cardContainer.addView(iv);
		}

		// Click listeners to initiate the shuffling and cutting
		findViewById(IdRes.menu_shuffle).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (state == STATE_LOAD) startShuffle(); }});
		// Each button acts only in STATE_LOAD, so it cannot restart or overlap a running
		// animation; dimming alone would not block the clicks.
		findViewById(IdRes.menu_spread).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (state == STATE_LOAD) startSpread(); }});
		findViewById(IdRes.menu_cut).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (state == STATE_LOAD) startCut(); }});
		// Opens the reading table with the current reading as a map and the owner flag set,
		// stopping any sound first.
		findViewById(IdRes.menu_panel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only when no animation is running
				if (state == STATE_LOAD) {
					Intent intent = new Intent(ShuffleAct.this, ReadingTableAct.class);
					intent.putExtra("com.misatra.tarot.reading", reading.toMap());
					intent.putExtra("com.misatra.tarot.owner", true);
					SoundPlayer.stop();
					startActivity(intent);
				}}});

		// Measure the table once it has been laid out
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// Removing the listener makes it measure only the first layout; until then
				// tableWidth and tableHeight are 0.
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				tableWidth = table.getWidth();
				tableHeight = table.getHeight();
			}});

		// Set title
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(ResourceIds.shuffle_title));

		// Play the shuffle/cut sound once per reading
		Boolean soundSet = (Boolean) reading.settings.get(PREFERENCE_SOUND_SHUFFLECUT);
		// A null or false flag plays the sound and sets the flag to true in the reading's
		// settings.
		if (soundSet == null || soundSet == false) {
			TarotApp.playSound("shuffleCut", 4);
			reading.settings.put(PREFERENCE_SOUND_SHUFFLECUT, true);
		}
		
		// Shake to shuffle sensor support 
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// ShakeDetector receives accelerometer events once onResume registers it; only a force
		// value of 1 in STATE_LOAD starts the spread.
		shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeListener = new ShakeDetector();
		shakeListener.setListener(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake(int force) {
				if (force == 1 && state == STATE_LOAD) startSpread();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.shuffle, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation stops the sound and closes this screen rather than relying on the parent
		// activity.
		if (id == android.R.id.home) {
			SoundPlayer.stop();
			finish();
			return true;
		} else if (id == IdRes.action_reading) {
			// Same hand-off as the panel button, but without its STATE_LOAD check.
			Intent intent = new Intent(this, ReadingTableAct.class);
			intent.putExtra("com.misatra.tarot.reading", reading.toMap());
			intent.putExtra("com.misatra.tarot.owner", true);
			SoundPlayer.stop();
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		SoundPlayer.stop();
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Stored under "reading", the key onCreate reads back first.
		icicle.putSerializable("reading", reading.toMap());
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with registration in onResume, so no shakes are delivered while
		// the activity is paused.
		sensorManager.unregisterListener(shakeListener);
		SoundPlayer.scheduleStop();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SoundPlayer.hold();
		sensorManager.registerListener(shakeListener, shakeSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the first touch of a gesture acts; other events are still consumed so the rest of
		// the gesture keeps arriving.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		switch (state) {
			case STATE_LOAD:
				startShuffle();
				break;
				
			case STATE_SWEEP:
				// During the shuffle loop a tap shortens the remaining passes.
				shuffleAnim.advanceIfReady();
				break;

			// First touch picks the pile to lift
			case STATE_SELECT:
				// The tap's X picks a third of the table: with a width of 900 and x = 650, 3 * 650
				// / 900 is about 2.17, so pile 2, the right one. Step 7 of the cut starts no
				// animation, so calling onAnimationEnd here runs step 8.
				selection[0] = (int)(3 * ev.getX() / tableWidth);
				cutAnim.onAnimationEnd(null);
				break;
				
			// Second touch picks the next pile; the remaining one comes last
			case STATE_ORDER:
				// If the second tap hits the pile already taken, a random pile is drawn until it
				// differs.
				selection[1] = (int)(3 * ev.getX() / tableWidth);
				while (selection[0] == selection[1]) selection[1] = ViewUtils.randomInt(3);
				// selection[2] is whichever pile is left: first 2 and second 0 take the last
				// branch, where selection[1] is not 1, so the third is 1.
				if (selection[0] == 0) selection[2] = (selection[1] == 1) ? 2 : 1; 
				else if (selection[0] == 1) selection[2] = (selection[1] == 0) ? 2 : 0; 
				else selection[2] = (selection[1] == 1) ? 0 : 1;
				// Applies the cut to the reading in the picked order, before the reassembly
				// animation.
				reading.getShuffle().cut(selection[0], selection[1], selection[2]);
				// Step 9 also waits without an animation, so this call runs step 10.
				cutAnim.onAnimationEnd(null);
				break;
		}
		return true;
	}

	// - - - - - - - - - - - - - - - - - -
	// Methods
	// - - - - - - - - - - - - - - - - - -

	/**
	 * Starts the shuffle animation.
	 */
	private void startShuffle() {
		// A new animator per run starts its step at 0; calling onAnimationEnd(null) runs step 0
		// now, and the animations it starts drive the rest.
		shuffleAnim = new ShuffleAnimator();
		shuffleAnim.onAnimationEnd(null);
		state = STATE_SWEEP;
		setControlsActive(false);
	}

	/**
	 * Starts the spread animation.
	 */
	private void startSpread() {
		SpreadAnimator spreadAnim = new SpreadAnimator();
		// Runs step 0 right away; the animator lives on through the listeners it sets and needs no
		// field.
		spreadAnim.onAnimationEnd(null);
		state = STATE_SPREAD;
		setControlsActive(false);
	}

	/**
	 * Starts the cut animation.
	 */
	private void startCut() {
		// Holds the picked piles: first, second and the remaining one
		if (selection == null) selection = new int[3];
		// The selection array is made once and reused; each cut overwrites its slots before
		// reading them.
		cutAnim = new CutAnimator();
		cutAnim.onAnimationEnd(null);
		state = STATE_CUTTING;
		setControlsActive(false);
	}

	// - - - - - - - - - - - - - - - - - -
	// Utilities
	// - - - - - - - - - - - - - - - - - -

	/**
	 * Dims the control buttons while an animation runs and restores them afterwards.
	 */
	private void setControlsActive(boolean active) {
		// Alpha only shows that the controls are inactive; input is blocked by the state checks.
		float alpha = active ? 1.0f : 0.3f;
		findViewById(IdRes.menu_shuffle).setAlpha(alpha);
		findViewById(IdRes.menu_spread).setAlpha(alpha);
		findViewById(IdRes.menu_cut).setAlpha(alpha);
		findViewById(IdRes.menu_panel).setAlpha(alpha);
	}
	
	/**
	 * null hides the prompt; any other text replaces and shows it.
	 */
	private void showMessage(String text) {
		if (text == null) {
			messageView.setVisibility(View.INVISIBLE);
		} else {
			messageView.setText(text);
			messageView.setVisibility(View.VISIBLE);
		}
	}
	
	// - - - - - - - - - - - - - - - - - -
	// Animators
	// - - - - - - - - - - - - - - - - - -

	/**
	 * Animator that covers the shuffle animation.  Note that the shuffle animation can
	 * be looped to provide a multi-shuffle style animation.
	 */
	private class ShuffleAnimator implements Animator.AnimatorListener {
		/**
		 * Pass count for step 3, set to 40 in step 2; its parity picks which card the pass throws.
		 */
		public int repeats;
		/**
		 * Position of the thrown cards in px. Example: in portrait cardOffset - 200 is -50dp,
		 * 200dp above the deck's resting spot; on a small-screen landscape 40 - 120 gives -80dp,
		 * 120dp above it.
		 */
		private int offsetY, offsetX;
		/**
		 * Advanced after every end event; stays on 3 while step 3 returns early.
		 */
		private int step;

		// Cuts the shuffle loop short
		public void advanceIfReady() {
			// Acts only during the loop. An odd count is set to 1, so the next pass still throws
			// card 2 and then drops to 0. An even count jumps straight to step 4, so the very next
			// end event starts closing.
			if (step == 3) {
				if ((repeats & 1) == 1) {
					repeats = 1; // Odd count: finish after the next pass
				} else {
					step = 4; // Skip to the closing steps
				}
			}
		}

		public void onAnimationStart(Animator animation) {
		}

		public void onAnimationCancel(Animator animation) {
		}

		public void onAnimationRepeat(Animator animation) {
		}

		/**
		 * Every card's property animator reports to this listener, so each animation that ends
		 * runs one step. Two animations started in one step therefore drive two steps, as in step
		 * 0 where cards 4 and 3 each trigger one.
		 */
		public void onAnimationEnd(Animator animation) {
			switch (step) {
				// Card 4 is thrown right at 800ms and card 3 left 300ms later; cards 0 to 2 are
				// hidden until they are needed.
				case 0:
					// Body of animation
					for (int index = 0; index < 5; index++) {
						((ImageView) cards.get(index)).animate().setListener(this);
					}
					offsetY = ViewUtils.dpToPx(cardOffset - ((landscape && !ViewUtils.isLargeScreen) ? 120 : 200));
					offsetX = ViewUtils.dpToPx(100);
					((ImageView) cards.get(4)).animate().translationX(offsetX).translationY(offsetY).rotationY(60).setDuration(800);
					((ImageView) cards.get(3)).animate().translationX(-offsetX).translationY(offsetY).rotationY(-60).setDuration(800).setStartDelay(300);
					((ImageView) cards.get(2)).setVisibility(View.INVISIBLE);
					((ImageView) cards.get(1)).setVisibility(View.INVISIBLE);
					((ImageView) cards.get(0)).setVisibility(View.INVISIBLE);
					// The end of card 4's throw lands here; it only pins card 4 at its thrown pose
					// and starts nothing, leaving card 3's end to trigger step 2.
					break;
				case 1:
					ImageView iv = (ImageView) cards.get(4);
					iv.setTranslationX(offsetX);
					iv.setTranslationY(offsetY);
					iv.setRotationY(60);
					break;
				case 2:
					// Throw back the cards
					iv = (ImageView) cards.get(4);
					// Cards 4 and 3 swap sides. Cards 1 and 2 then appear at the thrown spots and
					// fly back to the deck, card 2 starting 200ms later; their two ends feed the
					// loop.
					iv.setTranslationX(-offsetX);
					iv.setTranslationY(offsetY);
					iv.setRotationY(-60);
					iv = (ImageView) cards.get(3);
					iv.setTranslationX(offsetX);
					iv.setTranslationY(offsetY);
					iv.setRotationY(60);
					iv = (ImageView) cards.get(1);
					iv.setTranslationX(offsetX);
					iv.setTranslationY(offsetY);
					iv.setRotationY(60);
					iv.setVisibility(View.VISIBLE);
					iv.animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400);
					iv = (ImageView) cards.get(2);
					iv.setTranslationX(-offsetX);
					iv.setTranslationY(offsetY);
					iv.setRotationY(-60);
					iv.setVisibility(View.VISIBLE);
					iv.animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400).setStartDelay(200);
					// Continue forward to implement the shuffle pattern
					repeats = 40;
					// Each loop pass begins when card 1 or card 2 lands.
					break;
				case 3:
					// Repeats this step, alternating sides, until the count runs out;
					// a touch shortens it through advanceIfReady()
					((ImageView) cards.get(0)).setVisibility(View.VISIBLE);
					// Odd counts re-throw card 2 from the left, even counts card 1 from the right,
					// so with 40 the passes alternate starting with card 1. Card 2's start delay
					// is reset to 0 because its property animator keeps the 200ms set in step 2.
					if ((repeats & 1) > 0) {
						iv = (ImageView) cards.get(2);
						iv.setTranslationX(-offsetX);
						iv.setTranslationY(offsetY);
						iv.setRotationY(-60);
						iv.animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400).setStartDelay(0);
					} else {
						iv = (ImageView) cards.get(1);
						iv.setTranslationX(offsetX);
						iv.setTranslationY(offsetY);
						iv.setRotationY(60);
						iv.animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400);
					}
					// Returning early skips step++, so the next landing runs step 3 again until
					// the count reaches 0.
					if (--repeats > 0) return;
					break;
				case 4:
					((ImageView) cards.get(3)).animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400);
					// Card 3 returns to the deck; whichever animation ends next then triggers step
					// 5 and card 4 returns too.
					break;
				case 5:
					((ImageView) cards.get(4)).animate().translationX(0).translationY(ViewUtils.dpToPx(cardOffset)).rotationY(0).setDuration(400);
					break;
				case 6:
					// Final step in the shuffle animation
					for (int index = 0; index < 5; index++) {
						// Clearing the listeners stops later animations on these views from
						// reaching this finished animator; the spread and cut set their own.
						iv = ((ImageView) cards.get(index));
						iv.animate().setListener(null);
					}
					// Dropping the reference means a tap in STATE_LOAD starts a new shuffle
					// instead of reaching this one.
					shuffleAnim = null;
					state = STATE_LOAD;
					setControlsActive(true);
					break;
			}
			step++;
		}
	}

	/**
	 * Animator that covers the card spread animation.
	 */
	private class SpreadAnimator implements Animator.AnimatorListener {
		public int step;
		/**
		 * Count of path animations still running in step 2; only the last one to end moves on to
		 * step 3.
		 */
		public int pending;

		public void onAnimationStart(Animator animation) {
		}

		public void onAnimationCancel(Animator animation) {
		}

		public void onAnimationRepeat(Animator animation) {
		}

		public void onAnimationEnd(Animator animation) {
			switch (step) {
				// Only card 4 moves, for 350ms, and its listener alone drives steps 1 to 5.
				case 0:
					// Hide all but the top card and move it up
					for (int index = 0; index < 4; index++) {
						((ImageView) cards.get(index)).setVisibility(View.INVISIBLE);
					}
					ImageView iv = (ImageView) cards.get(4);
					iv.animate().setListener(this);
					iv.animate().translationY(0).setDuration(350);
					break;
				case 1:
					// Tilt the card container 30 degrees
					cardContainer.setRotationX(30);
					// The container now gives the 30-degree tilt, so each card's own X tilt is
					// cleared to avoid doubling it.
					for (int index = 0; index < 5; index++) {
						iv = (ImageView) cards.get(index);
						iv.setRotationX(0);
						if (index < 4) {
							iv.setScaleX(0.1f);
							iv.setScaleY(0.1f);
						} else {
							iv.animate().setListener(this);
							// Scale and translation given to the same animate() call run as one
							// animation, so step 2 is reached once.
							iv.animate().scaleX(0.1f).scaleY(0.1f).translationY(ViewUtils.dpToPx(cardOffset / 2));
						}
					}
					break;
				case 2:
					// Spawn the bulk of the cards; each one follows its own random loop
					pending = 40;
					// The first spread creates views 5 to 39; later spreads find 40 views and only
					// reset and show them.
					for (int index = 0; index < 40; index++) {
						if (index >= cards.size()) {
							iv = new ImageView(ShuffleAct.this);
							iv.setImageBitmap(cardBack);
							iv.setCameraDistance(ViewUtils.density * 5000);
							iv.setScaleX(0.1f);
							iv.setScaleY(0.1f);
							iv.setTranslationY(ViewUtils.dpToPx(cardOffset / 2));
							cards.add(iv);
							cardContainer.addView(iv);
						} else {
							((ImageView) cards.get(index)).setTranslationY(ViewUtils.dpToPx(cardOffset / 2));
							((ImageView) cards.get(index)).setVisibility(View.VISIBLE);
						}
						// Loop size in px: with screenMinPx 1080 the radius is 972 and size 486,
						// and each coordinate is randomInt(radius) minus size.
						int radius = (int) (ViewUtils.screenMinPx * 0.90f);
						int size = radius / 2;
						// Each card gets its own closed loop from the origin through random points
						// and back to the origin, so it ends where it started.
						Path path = new Path();
						path.moveTo(0, 0);
						int startY = ViewUtils.randomInt(radius) - size;
						// A first control point of (0, -20) or (0, 20), on the same side as
						// startY, makes the card leave straight up or down.
						path.quadTo(0, startY < 0 ? -20 : 20, ViewUtils.randomInt(radius) - size, startY);
						path.quadTo(ViewUtils.randomInt(radius) - size, ViewUtils.randomInt(radius) - size, ViewUtils.randomInt(radius) - size, ViewUtils.randomInt(radius) - size);
						int endY = ViewUtils.randomInt(radius) - size;
						path.quadTo(ViewUtils.randomInt(radius) - size, ViewUtils.randomInt(radius) - size, ViewUtils.randomInt(radius) - size, endY);
						// The last segment comes back through (0, plus or minus 20) by the sign of
						// endY, so the card returns along a vertical line.
						path.quadTo(0, endY < 0 ? -20 : 20, 0, 0);
						path.close();
						// The pivot is the container's centre shifted down by half the offset, the
						// point the cards were moved to in step 1.
						PathAnimation anim = new PathAnimation(path, cardContainer.getWidth() / 2, cardContainer.getHeight() / 2 + ViewUtils.dpToPx(cardOffset / 2));
						// Durations differ by card, 5500ms plus randomInt(1500), so the cards do
						// not move in step.
						anim.setDuration(5500 + ViewUtils.randomInt(1500));
						anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								// These are view Animations rather than property animations, so
								// each ends here, and only the last of the 40 calls back into the
								// step chain.
								if (--pending > 0) return;
								SpreadAnimator.this.onAnimationEnd(null);
							}

							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}
						});
						((ImageView) cards.get(index)).startAnimation(anim);
					}
					break;
				case 3:
					// Fold back on the top card
					for (int index = 0; index < 40; index++) {
						// All views but card 4 are hidden; card 4 grows back and returns to the
						// top, and its end runs step 4.
						if (index != 4){
							((ImageView) cards.get(index)).setVisibility(View.INVISIBLE);
						}
					}
					ImageView card = (ImageView) cards.get(4);
					card.animate().scaleX(0.3f).scaleY(0.3f).translationY(0);
					break;
				case 4:
					// Tilt the deck back to normal
					cardContainer.setRotationX(0);
					// The tilt moves back from the container to card 4 before it drops to the
					// resting position.
					iv = (ImageView) cards.get(4);
					iv.setRotationX(30);
					iv.animate().translationY(ViewUtils.dpToPx(cardOffset));
					break;
				case 5:
					// Restores the five-card stack the shuffle and cut expect; views 5 to 39 stay
					// hidden.
					for (int index = 0; index < 5; index++) {
						iv = (ImageView) cards.get(index);
						iv.setScaleX(0.3f);
						iv.setScaleY(0.3f);
						iv.setTranslationY(ViewUtils.dpToPx(cardOffset));
						iv.setRotationX(30);
						iv.setVisibility(View.VISIBLE);
					}
					((ImageView) cards.get(4)).animate().setListener(null);
					// Card 4's listener is cleared just before this, so only the next animator's
					// listener receives its later ends.
					state = STATE_LOAD;
					setControlsActive(true);
					break;
			}
			step++;
		}
	}

	/**
	 * Animator that covers the cut animation: splitting the deck into three piles,
	 * waiting for the user to pick them and stacking them back together.
	 */
	private class CutAnimator implements Animator.AnimatorListener {
		/**
		 * Step of the cut, in the same chain style as the other animators.
		 */
		private int step;
		/**
		 * Offset in px, from cardSpacing, that a pile is moved by when taken off the deck.
		 */
		private int lift;
		/**
		 * 30% of the table width: with a table 1000px wide the piles sit at -300, 0 and 300.
		 */
		private int sideShift;
		private int baseY;

		public void onAnimationStart(Animator animation) {
		}

		public void onAnimationCancel(Animator animation) {
		}

		public void onAnimationRepeat(Animator animation) {
		}

		/**
		 * Piles map to views as 4 - pile number: card 4 is the left pile (0), card 3 the middle
		 * (1) and card 2 the right (2). Steps 7 and 9 start nothing and wait for a tap to run the
		 * next step.
		 */
		public void onAnimationEnd(Animator animation) {
			ImageView iv;
			switch (step) {
				case 0:
					// Action 1: Bring the deck to the top					
					for (int index = 0; index < 4; index++) {
						((ImageView) cards.get(index)).setVisibility(View.INVISIBLE);
					}
					iv = (ImageView) cards.get(4);
					iv.animate().setListener(this);
					// The deck's top position; steps 8, 10, 12 and 15 bring the deck back to it.
					baseY = 0;
					iv.animate().translationY(baseY).setDuration(350);
					break;
				case 1:
					// Move the deck to the right
					cardContainer.setRotationX(30);
					iv = (ImageView) cards.get(4);
					iv.setRotationX(0);
					sideShift = (int) (tableWidth * 0.30f);
					iv.animate().translationX(sideShift).setDuration(350);
					break;
				case 2:
					// Lift a pile off the deck on the right
					iv = (ImageView) cards.get(2);
					// Cards 2, 3 and 4 all report here, since each drives one or more steps.
					iv.animate().setListener(this);
					iv.setTranslationX(sideShift);
					iv.setTranslationY(baseY);
					iv.setRotationX(0);
					iv.setVisibility(View.VISIBLE);
					lift = ViewUtils.dpToPx(cardSpacing);
					iv.animate().scaleX(0.23f).scaleY(0.23f);
					iv.animate().translationY(lift).setDuration(350);
					break;
				case 3:
					// Move the deck back to the middle
					((ImageView) cards.get(4)).animate().translationX(0).setDuration(350);
					break;
				case 4:
					// Lift a pile off the deck in the middle
					iv = (ImageView) cards.get(3);
					iv.animate().setListener(this);
					iv.setTranslationX(0);
					iv.setTranslationY(baseY);
					iv.setRotationX(0);
					iv.setVisibility(View.VISIBLE);
					iv.animate().scaleX(0.23f).scaleY(0.23f);
					iv.animate().translationY(lift).setDuration(350);
					break;
				case 5:
					// Move the deck to the left
					((ImageView) cards.get(4)).animate().translationX(-sideShift).setDuration(350);
					break;
				case 6:
					// Raise the bottom portion of the deck up
					iv = (ImageView) cards.get(4);
					iv.animate().scaleX(0.23f).scaleY(0.23f);
					iv.animate().translationY(lift).setDuration(350);
					break;
				case 7:
					// Display a prompt to take a card
					state = STATE_SELECT;
					// The prompt appears together with STATE_SELECT, so the next tap runs step 8.
					showMessage(getString(ResourceIds.shuffle_prompt_cut));
					TarotApp.playSound("cut", 2);
					break;
				case 8:
					state = STATE_CUT;
					showMessage(null);
					// Drop the chosen pile back down
					iv = (ImageView) cards.get(4 - selection[0]);
					// The picked pile grows back to deck scale and returns to the top; its end
					// runs step 9.
					iv.animate().scaleX(0.3f).scaleY(0.3f);
					iv.animate().translationY(baseY).setDuration(350);
					break;
				case 9:
					// Display prompt to take a second card
					state = STATE_ORDER;
					// The chain stops here until the second tap fills selection[1] and
					// selection[2].
					showMessage(getString(ResourceIds.shuffle_prompt_order));
					break;
				case 10:
					// Place the piles in the picked order and move the first one over the second
					state = STATE_REASSEMBLE;
					showMessage(null);
					// If the first pick was not card 4's pile, card 4 takes over the raised deck
					// at the picked pile's X and the picked view returns to pile pose. Card 4
					// therefore always carries the growing stack, and because every view shows the
					// same back the swap cannot be seen.
					if (selection[0] != 0) {
						iv = (ImageView) cards.get(4 - selection[0]);
						iv.setScaleX(0.23f);
						iv.setScaleY(0.23f);
						iv.setTranslationY(lift);
						iv = (ImageView) cards.get(4);
						iv.setScaleX(0.3f);
						iv.setScaleY(0.3f);
						iv.setTranslationY(baseY);
						iv.setTranslationX((selection[0] * sideShift) - sideShift);
					}
					// Views 3 and 2 are placed at the second and third picks, whatever piles they
					// showed before.
					iv = (ImageView) cards.get(3);
					iv.setTranslationX((selection[1] * sideShift) - sideShift);
					iv = (ImageView) cards.get(2);
					iv.setTranslationX((selection[2] * sideShift) - sideShift);
					iv = (ImageView) cards.get(4);
					// The duration grows with distance: from pile 0 to pile 2 takes 2 * 350 =
					// 700ms. The two picks always differ, so it is never 0.
					iv.animate().translationX((selection[1] * sideShift) - sideShift).setDuration(350 * Math.abs(selection[0] - selection[1]));
					break;
				case 11:
					iv = (ImageView) cards.get(4);
					iv.animate().scaleX(0.23f).scaleY(0.23f);
					// Card 4 moves onto the second pile; the next step hides that pile and raises
					// the joined stack.
					iv.animate().translationY(lift).setDuration(350);
					break;
				case 12:
					((ImageView) cards.get(3)).setVisibility(View.INVISIBLE);
					// Card 3 is hidden because its pile is now part of the stack card 4 carries.
					iv = (ImageView) cards.get(4);
					iv.animate().scaleX(0.3f).scaleY(0.3f);
					iv.animate().translationY(baseY).setDuration(350);
					break;
				case 13:
					iv = (ImageView) cards.get(4);
					// Same distance rule: from pile 1 to pile 0 takes 350ms.
					iv.animate().translationX((selection[2] * sideShift) - sideShift).setDuration(350 * Math.abs(selection[1] - selection[2]));
					break;
				case 14:
					iv = (ImageView) cards.get(4);
					iv.animate().scaleX(0.23f).scaleY(0.23f);
					iv.animate().translationY(lift).setDuration(350);
					break;
				case 15:
					((ImageView) cards.get(2)).setVisibility(View.INVISIBLE);
					// The last pile joins the stack, and the whole deck returns to the centre top.
					iv = (ImageView) cards.get(4);
					iv.animate().scaleX(0.3f).scaleY(0.3f);
					iv.animate().translationX(0).translationY(0).setDuration(350);
					break;
				case 16:
					// The tilt moves from the container back onto card 4 before it drops to the
					// resting offset.
					cardContainer.setRotationX(0);
					iv = (ImageView) cards.get(4);
					iv.setRotationX(30);
					iv.animate().translationX(0);
					iv.animate().translationY(ViewUtils.dpToPx(cardOffset)).setDuration(350);
					break;
				case 17:
					// Restores the five-card stack and clears every listener so this finished
					// animator gets no more calls.
					for (int index = 0; index < 5; index++) {
						iv = (ImageView) cards.get(index);
						iv.setTranslationX(0);
						iv.setTranslationY(ViewUtils.dpToPx(cardOffset));
						iv.setRotationX(30);
						iv.setScaleX(0.3f);
						iv.setScaleY(0.3f);
						iv.setVisibility(View.VISIBLE);
						iv.animate().setListener(null);
					}
					// Back to STATE_LOAD, so buttons, taps and shakes work again and the next cut
					// builds a new animator.
					state = STATE_LOAD;
					setControlsActive(true);
					cutAnim = null;
					break;
			}
			step++;
		}
	}

	/**
	 * Animation that allows a view to follow the specified path.
	 */
	private static class PathAnimation extends Animation {
		private int pivotX, pivotY;
		private Path path;
		private PathMeasure measure;
		private float[] position;
		private float[] tangent;
		private float length;

		/**
		 * Measures the path once; forceClosed is false, but the paths built in the spread already
		 * return to their start.
		 */
		PathAnimation(Path path, int pivotX, int pivotY) {
			this.path = path;
			this.measure = new PathMeasure(this.path, false);
			this.length = measure.getLength();
			this.position = new float[2];
			this.tangent = new float[2];

			this.pivotX = pivotX;
			this.pivotY = pivotY;
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation transform) {
			// The matrix is rebuilt from scratch each frame, so the earlier frame's rotation and
			// translation do not build up.
			transform.getMatrix().reset();
			// interpolatedTime from 0 to 1 maps to the distance along the path, so the card covers
			// it at the rate set by the interpolator.
			measure.getPosTan(length * interpolatedTime, position, tangent);
			// Adding 90 degrees to the direction of travel turns the card so it lies along its
			// motion. Example: a start heading straight up has tangent (0, -1); atan2 gives -90,
			// plus 90 gives 0, so the card starts unrotated.
			float angle = (float) (Math.atan2(tangent[1], tangent[0]) * 180 / Math.PI + 90);
			// Brings angles above 180 into the range -180 to 180.
			if (angle > 180) angle -= 360;
			// The card is rotated about the pivot first, then shifted by the path point; at both
			// ends the point is (0, 0), so the card sits at its own spot.
			transform.getMatrix().preRotate(angle, pivotX, pivotY);
			transform.getMatrix().postTranslate(position[0], position[1]);
		}
	}
}
