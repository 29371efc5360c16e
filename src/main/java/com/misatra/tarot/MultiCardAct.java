package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.cards.CardDeck;
import app.cards.ArrayIds;
import app.cards.DrawableIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.cards.DeckIds;

import java.util.Date;
import java.util.HashMap;

import app.ui.ViewUtils;

/**
 * Activity used to display multiple cards and handle scrolling/tapping to "flip" to the
 * next card in the deck.
 */
public class MultiCardAct extends Activity {
	/** Index of currently selected card (in multi-card mode, this is -1) */
	private int cardIndex;
	/** Array of all card IDs */
	private int cardIds[];
	/** Gesture recognizer to handle flings and tapping */
	private GestureDetector gestureDetector;
	/** Root container view */
	private FrameLayout container;
	/** Width of the container */
	private int width;
	/** Height of the container */
	private int height;
	/** Current spread of cards in container */
	private SpreadSession reading;
	/** Cloth view that displays background kit artwork in container */
	private ClothView cloth;
	/** Card deck to use in container (to get card art, etc.) */
	private CardDeck deck;
	/** Number of rows in the card grid */
	private int rows;
	/** Number of cards per row in the card grid */
	private int cardsPerRow;
	/** Width of cards in the current spread */
	private int cardWidth;
	/** Height of cards in the current spread */
	private int cardHeight;
	/** Number of extra button views in the container (0 in single-card mode) */
	private int slotBase;

	/** Builds a reading for the card of the day. */
	public static SpreadSession createReading() {
		// Set up card of the day reading
		int cardOfTheDay = TarotApp.getCardOfTheDay();
		// Bit 0x8000 marks a reversed card and the low 15 bits hold the card index; e.g. 0x8005 is
		// card 5 reversed.
		boolean isFlipped = (cardOfTheDay & 0x8000) != 0;
		// Only show the card reversed when reversals are enabled
		return buildReading(cardOfTheDay & 0x7fff, isFlipped && !Prefs.reversals ? false : isFlipped);
	}

	private static SpreadSession buildReading(int cardIndex, boolean isFlipped) {
		SpreadSession reading = new SpreadSession();

		// Set up the reading to hold a card of the day
		reading.settings.put("originalDate", new Date());
		String kitID = null;
		if (TarotApp.isMultiDeck)
			kitID = DeckIds.kitCardId(cardIndex);
		else
			kitID = DeckIds.availableCardId(cardIndex);
		reading.settings.put("deckID", kitID);
		reading.settings.put("descID", kitID);
		reading.settings.put("spreadID", TarotApp.isMultiDeck ? "FreeForm-SPREAD"
				: "MultiCOD-SPREAD");
		int total = reading.getDeck().getCardCount();
		// Fewer than 4 cards use one row, 4 to 10 use two, 11 or more use three.
		int rows = (total < 4) ? 1 : ((total < 11) ? 2 : 3);
		// Ceiling division; e.g. 11 cards in 3 rows give 4 per row, and the last row is cut to 11
		// - 8 = 3.
		int cardsInRow = (total + rows - 1) / rows;
		// Centres the rows on 0 with 1.2 spacing; e.g. 3 rows sit at -1.2, 0 and 1.2.
		float baseCY = (rows - 1) * -1.2f / 2;
		int index = 0;
		for (int n = 0; n < rows; n++) {
			if (n == rows - 1 && total < rows * cardsInRow)
				cardsInRow = total - cardsInRow * n;
			// Centres the row on 0 with 1.3 spacing; e.g. 3 cards sit at -1.3, 0 and 1.3.
			float cx = (cardsInRow - 1) * -1.3f / 2;
			PointF cardPos = new PointF();
			for (int i = 0; i < cardsInRow; i++) {
				if (reading.getSpread().getSlotCount() <= index)
					reading.getSpread().addSlot();
				reading.getSpread().setCardId(
						TarotApp.isMultiDeck ? index : reading.getShuffle().draw(), index);
				reading.getSpread().setReversed(isFlipped, index);
				reading.getSpread().setShowing(true, index);
				cardPos.x = cx;
				cardPos.y = baseCY;
				reading.getSpread().setPosition(cardPos, index);
				cx = (float) (cx + 1.3);
				index++;
			}
			baseCY = (float) (baseCY + 1.2);
		}

		return reading;
	}

	/** Shifts the displayed card by the given increment/decrement to the deck. */
	private void shiftCard(int step) {
		// Only single-card mode can shift, and a zero shift leaves the reading untouched.
		if (cardIndex >= 0 && step != 0) {
			// The wrap is correct only for a step no larger than the deck length; flings pass 1 or
			// -1.
			cardIndex += step;
			// Wrap around when finding non-valid card index
			if (cardIndex < 0)
				cardIndex += cardIds.length;
			else if (cardIndex >= cardIds.length)
				cardIndex -= cardIds.length;

			reading = buildReading(cardIds[cardIndex], false);
			reading.settings.put("explore", true);
			updateSlots();
			layoutCards();
			getActionBar().setTitle(deck.getCardName(cardIds[cardIndex]));
		}
	}

	/** Lays out the visible card slots in a grid that "aspect-fits" into the container */
	private void layoutCards() {
		int total = reading.getSpread().getSlotCount();
		rows = 1;
		float bestFitSq = 0.0f;
		float bestFit = 1.0f;
		int bestRows = 0;
		// Pick the row count that lets the cards grow largest
		for (; rows <= total; rows++) {
			int perRow = cardsPerRow = (int) Math.ceil((float) total / rows);
			float hFit = (float) width / (perRow * cardWidth + (perRow - 1) * ViewUtils.dpToPx(2));
			float vFit = (float) height
					/ (rows * cardHeight + (rows - 1) * ViewUtils.dpToPx(2));
			float goodFit = hFit < vFit ? hFit : vFit;
			// Fits are positive, so comparing squares orders them like the fits; the strict test
			// keeps fewer rows on a tie.
			if (goodFit * goodFit > bestFitSq) {
				bestRows = rows;
				bestFitSq = goodFit * goodFit;
				bestFit = goodFit;
			}
		}

		rows = bestRows;
		// Recomputed because the search loop leaves cardsPerRow set for its last candidate, not
		// the chosen one.
		cardsPerRow = (int) Math.ceil((float) total / bestRows);
		int imageWidth = Math.round(cardWidth * bestFit);
		int imageHeight = Math.round(cardHeight * bestFit);
		int top, topBottom = height - (imageHeight * rows);
		// Spread the leftover vertical space between the rows
		if (rows == 1)
			top = topBottom / 2;
		else if (rows == 2) {
			topBottom /= 3;
			top = topBottom;
		} else {
			topBottom /= rows - 1;
			top = 0;
		}
		float scale = ViewUtils.containScale(new Point(cardWidth, cardHeight), new Point(width,
				height));
		// scale fits the card into the whole container; dividing imageHeight by the height at that
		// scale gives the extra view scale that shrinks each slot to its grid cell.
		float scaleAdj = imageHeight / (cardHeight * scale);
		int slot = 0;
		for (int y = 0; y < rows; y++) {
			if (y == rows - 1 && total < rows * cardsPerRow)
				cardsPerRow = total - cardsPerRow * y;
			int rowCards = cardsPerRow;
			int base = width - (rowCards * imageWidth);
			int deltaX;
			if (rowCards == 1)
				deltaX = base / 2;
			else if (rowCards == 2) {
				base /= 3;
				deltaX = base;
			} else if (base / rowCards < 50) {
				// Too little room: leave no margin at the edges
				rowCards--;
				base /= rowCards;
				deltaX = 0;
			} else {
				base /= rowCards;
				deltaX = base / 2;
			}

			// Uses cardsPerRow, not rowCards, so every card is still placed after rowCards was
			// lowered.
			for (int x = 0; x < cardsPerRow; x++) {
				// Child 0 is the cloth, so card slots start at index 1; the journal buttons come
				// after the slots, never in this range.
				View child = container.getChildAt(++slot);
				// Fit cards as large as can be fit to grid slot
				child.setScaleX(scaleAdj);
				child.setScaleY(scaleAdj);
				// Translations are measured from the container centre, hence the minus width / 2
				// after finding the card's centre.
				child.setTranslationX(deltaX + (imageWidth + base) * x + imageWidth / 2 - width / 2);
				child.setTranslationY((imageHeight + topBottom) * y + top + imageHeight / 2
						- height / 2);
			}
		}
	}

	/** Updates the card information for the selected card with data from the reading */
	private void updateSlots() {
		for (int i = 0; i < reading.getSpread().getSlotCount(); i++) {
			// A slot needs the cloth, slotBase buttons and i earlier slots before it, so one is
			// created only when the container has no more than slotBase + i + 1 children.
			if (container.getChildCount() <= slotBase + i + 1) {
				ImageView slot = new ImageView(this);
				slot.setTag(i);
				slot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MultiCardAct.this, CardDetailAct.class);
						intent.putExtra("com.misatra.tarot.reading", reading.toMap());
						intent.putExtra("com.misatra.tarot.slot", (Integer) v.getTag());
						startActivityForResult(intent, 0);
					}
				});
				// Inserting at i + 1 keeps the slots between the cloth and the trailing journal
				// buttons.
				container.addView(slot, i + 1);
			}
			ImageView slot = (ImageView) container.getChildAt(i + 1);
			int cardId = reading.getSpread().getCardId(i);
			// Decks with several backs load at 400 px; a single card uses the container height, or 1000
			// before the first layout when height is still 0.
			int longestSide = reading.getDeck().getBackCount() > 1 ? 400 : height > 0 ? height
					: 1000;
			slot.setImageBitmap(reading.getDeck().getCardBitmap(cardId, longestSide));
			slot.setRotation(reading.getSpread().isReversed(i) ? 180.0f : 0.0f);
		}

		int keepChildren = slotBase + reading.getSpread().getSlotCount()
		// Account for cloth
				+ 1;
		// Remove leftover card slots, which sit right after the current ones
		for (; container.getChildCount() > keepChildren; container.removeViewAt(keepChildren
				- slotBase))
			;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			String key = data.getStringExtra("com.misatra.tarot.key");
			if (key.equals("journal")) {
				// Save response as journal entry
				String text = data.getStringExtra("com.misatra.tarot.text");
				if (text != null)
					reading.settings.put("journalText", text);
			}

			if (key.equals("question")) {
				// Save response as question
				String text = data.getStringExtra("com.misatra.tarot.text");
				if (text != null)
					reading.settings.put("question", text);
			}

			if (key.equals("both")) {
				// Save response as journal entry
				String text = data.getStringExtra("com.misatra.tarot.journal");
				if (text != null)
					reading.settings.put("journalText", text);
				// Save response as question
				text = data.getStringExtra("com.misatra.tarot.question");
				if (text != null)
					reading.settings.put("question", text);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize screen size
		ViewUtils.initScreenSize(this);

		Intent intent = getIntent();

		String mode = intent.getStringExtra("com.misatra.tarot.mode");
		// Handle single-card mode (clicking on a card to inspect it)
		if (!mode.equals("reading")) {
			// The extra holds a card ID; the loop turns it into its position in cardIds.
			cardIndex = intent.getIntExtra("com.misatra.tarot.card", 0);
			deck = CardDeck.getCurrentDeck();
			cardIds = deck.getAllIds();
			for (int c = 0; c < cardIds.length; c++)
				if (cardIds[c] == cardIndex) {
					cardIndex = c;
					break;
				}

			reading = buildReading(cardIds[cardIndex], false);
			reading.settings.put("explore", true);
			slotBase = 0;
		} else {
			// Handle multi-card mode (a complete reading)
			cardIndex = -1;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> serialMap = (HashMap<String, Object>) intent
					.getSerializableExtra("com.misatra.tarot.reading");
			if (serialMap != null)
				reading = new SpreadSession(serialMap);
			// Two extra children: the journal and journal edit buttons.
			slotBase = 2;
		}

		// Retrieve state saved by onSaveInstanceState
		if (savedInstanceState != null) {
			cardIndex = savedInstanceState.getInt("card");
			@SuppressWarnings("unchecked")
			HashMap<String, Object> savedReading = (HashMap<String, Object>) savedInstanceState
					.getSerializable("reading");
			if (savedReading != null)
				reading = new SpreadSession(savedReading);
			else if (cardIndex >= 0) {
				// Only multi-card mode saves a reading, so a single-card reading is rebuilt from
				// the saved position.
				reading = buildReading(cardIds[cardIndex], false);
				reading.settings.put("explore", true);
			}

		}

		Point cardSize = reading.getDeck()
				.getCardPoint(reading.getDeck().getBackCount() > 1 ? 400 : 800);
		cardWidth = cardSize.x;
		cardHeight = cardSize.y;
		// Create the gesture detector to handle flings and tapping
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Handle horizontal fling
				if (Math.abs(velocityX) > 300 && Math.abs(velocityX) > Math.abs(velocityY))
					shiftCard(velocityX < 0 ? 1 : -1);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// The buttons are 34dp corner squares at the bottom, matching the 17dp centre
				// offsets set after layout, and exist only in multi-card mode.
				if (cardIndex < 0 && y >= height - ViewUtils.dpToPx(34)
						&& (x < ViewUtils.dpToPx(34) || x >= width - ViewUtils.dpToPx(34))) {
					// Show journal detail view when the left button is tapped
					// Otherwise, edit the journal text
					Intent dlgIntent;
					if (x < ViewUtils.dpToPx(34)) {
						dlgIntent = new Intent(MultiCardAct.this, JournalDetailAct.class);
						dlgIntent.putExtra("com.misatra.tarot.reading", reading.toMap());
					} else {
						dlgIntent = new Intent(MultiCardAct.this, EditTextAct.class);
						dlgIntent.putExtra("com.misatra.tarot.key", "journal");
						dlgIntent.putExtra("com.misatra.tarot.title",
								getString(ResourceIds.journalTitle));
						String text = (String) reading.settings.get("journalText");
						if (text != null)
							dlgIntent.putExtra("com.misatra.tarot.text", text);
						Boolean locked = (Boolean) reading.settings.get("locked");
						if (locked != null && locked)
							dlgIntent.putExtra("com.misatra.tarot.locked", true);
					}
					startActivityForResult(dlgIntent, 0);
					return true;
				}
				return false;
			}
		};
		gestureDetector = new GestureDetector(this, listener);
		// Create the root container
		container = new FrameLayout(this) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent e) {
				// Returning true steals the gesture from the card slots, so flings and corner taps
				// never reach them.
				return gestureDetector.onTouchEvent(e);
			}
		};
		setContentView(container);
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed at once so the layout is computed only for the first measured size.
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				width = container.getWidth();
				height = container.getHeight();
				layoutCards();
				if (cardIndex < 0) {
					// Position journal button on the page
					View child = container.getChildAt(container.getChildCount() - 2);
					child.setTranslationX(ViewUtils.dpToPx(17) - width / 2);
					child.setTranslationY(height / 2 - ViewUtils.dpToPx(17));
					// Position journal edit button on the page
					child = container.getChildAt(container.getChildCount() - 1);
					child.setTranslationX(width / 2 - ViewUtils.dpToPx(17));
					child.setTranslationY(height / 2 - ViewUtils.dpToPx(17));
				}
			}
		});
		// Add a cloth view to the container
		cloth = new ClothView(this, (String) reading.settings.get("clothID"));
		// Consume touch events that are supposed to pass to non-existent subviews
		cloth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consume touch events that are supposed to pass to non-existent subviews
			}
		});
		container.addView(cloth);
		if (cardIndex < 0) {
			// Add journal shortcut button to container
			ImageView child = new ImageView(this);
			child.setImageResource(DrawableIds.journalButton);
			child.setScaleType(ImageView.ScaleType.CENTER);
			container.addView(child);
			// Add journal edit shortcut button to container
			child = new ImageView(this);
			child.setImageResource(DrawableIds.journalEditButton);
			child.setScaleType(ImageView.ScaleType.CENTER);
			container.addView(child);
		}

		updateSlots();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(cardIndex < 0 ? getResources().getStringArray(ArrayIds.readingTitles)[3]
				: deck.getCardName(cardIds[cardIndex]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.multiCard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// When in multi-card mode, save the reading and return
			if (cardIndex < 0) {
				reading.save();
				TarotBackupAgent.requestBackup(this);
			}

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Boolean locked = (Boolean) reading.settings.get("locked");
		Boolean explore;
		if (locked == null)
			locked = false;
		explore = (Boolean) reading.settings.get("explore");
		if (explore == null)
			explore = false;
		Boolean complete = (Boolean) reading.settings.get("complete");
		if (complete == null)
			complete = false;
		/*
		 * Mark an unlocked, unfinished reading that is not being explored as complete once its
		 * cards are shown
		 */
		if (!locked && !complete && !explore) {
			reading.settings.put("complete", true);
			reading.getSpread().playVoice(this, 0);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("card", cardIndex);
		// Single-card readings are not saved; they are rebuilt from the card position.
		if (cardIndex < 0)
			savedInstanceState.putSerializable("reading", reading.toMap());
	}
}
