/*
 * Runs the interactive table for one tarot reading: the spread and shuffle live in a
 * SpreadSession, and this activity turns them into a cloth, a layer of card ImageViews, a deck
 * image or a fan of card-back slots, and a flip handle. Slot positions are kept in card-size units
 * around the table centre; every view is placed at position times card size times scale plus a
 * pixel offset, so panning and zooming only change offset and scale. Sizes are unknown until the
 * first global layout, which fills them in, fits the table and sets layoutReady. Touches come back
 * through GestureCallback with an id from itemAt; dealing, revealing, dragging and child-activity
 * results all edit the session and then refresh the views.
 */
package com.misatra.tarot;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.cards.Assets;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LocaleUtil;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.ui.GestureTouchListener;
import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Gesture ids used throughout: 0 and up is a spread slot, -1 the deck or fan, -2 the bare table,
 * -6 the flip handle; -8 is given to the touch listener to drop the rest of a gesture, because no
 * handler here acts on it.
 */
public class ReadingTableAct extends Activity implements GestureTouchListener.GestureCallback
{
	/**
	 * offsetX/offsetY are pixel shifts of the table centre from the view centre, and scale
	 * multiplies card size; pinch zoom is held between minScale and maxScale, and initialScale is
	 * the zoom-out limit restored when a fixed spread is collapsed.
	 */
	private float offsetX, offsetY, scale, minScale, maxScale, initialScale;
	/**
	 * dragY is measured from the top of the fan row, as itemAt sets it, so it turns negative once
	 * the finger rises above the row.
	 */
	private float dragX, dragY;
	/**
	 * slotSpacing is the pixel step between fan slots that layoutFan last computed; fanSlotAt and
	 * fanCenterX depend on it matching the current fan.
	 */
	private float deckScale, slotSpacing;
	private int viewWidth, viewHeight;
	private boolean layoutReady;
	/**
	 * Half the table's extent in unscaled pixels; clampOffset multiplies by scale before comparing
	 * with offsets.
	 */
	private int maxOffsetX, maxOffsetY;
	/**
	 * cardWidth/cardHeight are the card bitmap's size when fitted into the whole view, which is
	 * how each full-size card ImageView draws it, so setScale(scale) yields a card of
	 * cardWidth*scale pixels.
	 */
	private int cardWidth, cardHeight, slotWidth, slotHeight;
	/**
	 * Ratios of card size to view size; the highlight image fills the layer, so multiplying its
	 * scale by these shrinks it to one card.
	 */
	private float highlightScaleX, highlightScaleY;
	private int selectedIndex;  // card currently shown in highlight box
	/**
	 * Remembered so the z-order is rebuilt only when the selected card changes.
	 */
	private int frontIndex;  // card currently bringChildToFront'ed
	private boolean flipAllEnabled;
	/**
	 * 4 when the reading's locked setting is set, 1 when the spread has no fixed slots, otherwise
	 * 2 if slots were added beyond the original count or 3 if not; onCreate sets it and the
	 * collapse action turns 3 into 2.
	 */
	private int mode;
	private Handler handler = new Handler();

	/**
	 * One card back drawn at 45 degrees, shared as the image of every fan child.
	 */
	private Bitmap slotBitmap;
	/**
	 * Index of the fan child raised above the row, or -1 when none is raised.
	 */
	private int highlightedSlot;

	private AbsoluteLayout fanLayout;
	private ImageView deckImage;
	private ImageView flipHandle;
	/**
	 * Card views indexed by spread slot, created on demand by getCardView.
	 */
	private ArrayList cardViews;
	private FrameLayout cardLayer;
	private ClothView clothView;
	private ImageView selectionHighlight;
	/**
	 * Deal animations still running; the highlight waits until this falls to zero.
	 */
	private int pendingAnimations;
	private boolean deckVisible;
	private SpreadSession readingState;
	/**
	 * Read from the launching intent; when true, leaving the table asks whether to save first.
	 */
	private boolean isOwner;
	private GestureTouchListener touchListener;

	/**
	 * A card id of -1 marks an empty slot, so only slots with an id of 0 or more and a face-up
	 * card count.
	 */
	private boolean hasRevealedCards()
	{
		for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
			if (readingState.getSpread().getCardId(i) >= 0) {
				if (readingState.getSpread().isShowing(i))
					return true;
			}
		}
		return false;
	}

	/**
	 * Empty slots (id -1) count too, so this is false only when every slot holds a face-up card or
	 * an id below -1.
	 */
	private boolean hasUnrevealedCards()
	{
		for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
			int cardId = readingState.getSpread().getCardId(i);
			if (cardId == -1 || (cardId >= 0 && !readingState.getSpread().isShowing(i)))
				return true;
		}
		return false;
	}

	private boolean hasEmptySlots()
	{
		for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
			if (readingState.getSpread().getCardId(i) == -1)
				return true;
		}
		return false;
	}

	/**
	 * Keeps a dragged card's centre, in card units, inside a square table 9.6 long card sides
	 * across minus half a card. Example: a 200 by 350 card gives maxX = 350*9.6/200/2 - 0.5 = 7.9
	 * widths (1580 px = 1680 - 100) and maxY = 4.3 heights (1505 px = 1680 - 175).
	 */
	private void clampToBounds(PointF point)
	{
		float maxX = cardHeight > cardWidth ? cardHeight * 9.6f / cardWidth / 2.0f - 0.5f : 4.3f;
		if (point.x < -maxX) point.x = -maxX;
		else if (point.x >  maxX) point.x =  maxX;

		float maxY = cardHeight < cardWidth ? cardWidth * 9.6f / cardHeight / 2.0f - 0.5f : 4.3f;
		if (point.y < -maxY) point.y = -maxY;
		else if (point.y >  maxY) point.y =  maxY;
	}

	/**
	 * Fills an empty slot with a shuffled card and flies its view from the deck, or from the
	 * raised fan slot, to the slot's place over 1.5 seconds.
	 */
	private void dealCard(final int slot)
	{
		if (readingState.getSpread().getCardId(slot) >= 0)
			return;  // already dealt

		// A hint of -1 leaves the card choice to the session's findMatch.
		fillSlot(readingState, slot, -1);
		final ImageView view = getCardView(slot);
		view.setVisibility(View.VISIBLE);
		view.setScaleX(scale);
		view.setScaleY(scale);

		// Start animation from the deck or fan position
		view.setRotation((readingState.getSpread().isReversed(slot) ? 180 : 0)
		                 + (highlightedSlot >= 0 ? 45 : 0));
		// Reads highlightedSlot before setFanHighlight(-2) below clears it; swapping these lines
		// would start the card from the wrong place.
		view.setTranslationX(highlightedSlot >= 0 ? fanCenterX() : 0);
		// Same formula as the deck image's translation in the layout listener, so the card starts
		// on the deck.
		view.setTranslationY(viewHeight/2 + cardHeight/2 * deckScale
		                     - ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 44));

		PointF position = new PointF();
		readingState.getSpread().getPosition(slot, position);
		// -2 drops the raised slot at once without animation, because layoutFan may be about to
		// remove that child.
		setFanHighlight(-2);
		// One more dealt slot changes the fan's slot count, so the fan is rebuilt and respaced.
		layoutFan();

		// Animate rotation and position
		++pendingAnimations;
		// The end rotation adds the slot's own angle to the reversal, and the end translation uses
		// the same placement as refreshCardViews.
		view.animate().rotation((readingState.getSpread().isReversed(slot) ? 180 : 0)
		                        + readingState.getSpread().getAngle(slot))
		       .translationX(position.x*cardWidth*scale + offsetX)
		       .translationY(position.y*cardHeight*scale + offsetY)
		       .setDuration(1500)
		       .setListener(new Animator.AnimatorListener()
		                {
			                public void onAnimationStart(Animator animation) { }

			                public void onAnimationEnd(Animator animation)
			                {
				                --pendingAnimations;
				                // Waiting for the last deal keeps the highlight from jumping onto
				                // a card still in flight.
				                if (pendingAnimations <= 0)
					                updateHighlight();
				                // The hint plays only with usage prompts on, every slot dealt
				                // (deck hidden) and nothing yet face up; the tap_to_flip setting
				                // then stops it repeating for this reading.
				                if (!Prefs.usagePrompts || deckVisible || hasRevealedCards())
					                return;
				                Boolean complete = (Boolean) readingState.settings.get("tap_to_flip");
				                if (complete == null || !complete) {
					                readingState.settings.put("tap_to_flip", true);
					                TarotApp.playSound("facedown",
					                                   readingState.getSpread().getSlotCount() <= 1 ? 3 : 4);
				                }
			                }

			                public void onAnimationCancel(Animator animation) { }

			                public void onAnimationRepeat(Animator animation) { }
		                });
		// false skips updateHighlight here; the animation end calls it once the card lands.
		updateControls(false);
	}

	/**
	 * Maps an x pixel to a fan child index using the same slot count and origin as layoutFan.
	 * Example: view 1080, slot 320, 3 slots gives slotSpacing 190 and origin 160 + 190 = 350, so x
	 * = 600 gives (250/190 + 0.5) = 1.82, child 1. With no slots the result is -1.
	 */
	private int fanSlotAt(int x)
	{
		int slotCount;
		for (slotCount = 0; slotCount < readingState.getSpread().getSlotCount() && readingState.getSpread().getCardId(slotCount) >= 0; ++slotCount);
		slotCount = readingState.countMatches(slotCount);
		float spacing = slotWidth/2;
		if (slotCount <= 1 || slotSpacing > 10.0f)
			spacing += slotSpacing;
		int index = (int)((x - spacing)/slotSpacing + 0.5f);
		if (index < 0) index = 0;
		return index >= slotCount ? slotCount-1 : index;
	}

	/**
	 * Returns the raised slot's centre as an offset from the view centre, ready for
	 * setTranslationX; it uses the same origin and +0.5 rounding as fanSlotAt.
	 */
	private int fanCenterX()
	{
		float centerX = slotWidth/2 + slotSpacing*highlightedSlot;
		int slotCount;
		for (slotCount = 0; slotCount < readingState.getSpread().getSlotCount() && readingState.getSpread().getCardId(slotCount) >= 0; ++slotCount);
		slotCount = readingState.countMatches(slotCount);
		if (slotCount <= 1 || slotSpacing > 10.0f)
			centerX += slotSpacing;
		centerX += 0.5f;
		return (int)centerX - viewWidth/2;
	}

	/**
	 * Flips a dealt face-down card in two 450 ms halves: it turns edge-on to -90 degrees, swaps to
	 * the face bitmap, jumps to +90 and turns back to 0.
	 */
	private void revealCard(final int slot)
	{
		if (readingState.getSpread().getCardId(slot) < 0 || readingState.getSpread().isShowing(slot))
			return;
		final ImageView view = getCardView(slot);
		// Marked face up before the animation so repeated taps return early above and
		// updateHighlight moves on to the next face-down card.
		readingState.getSpread().setShowing(true , slot);
		updateHighlight();

		view.animate().rotationY(-90)
				.setDuration(450)
				.setListener(new Animator.AnimatorListener()
				                 {
					                 public void onAnimationStart(Animator animation) { }

					                 public void onAnimationEnd(Animator animation)
					                 {
						                 // Jumping to +90 makes the second half turn in from the
						                 // opposite edge, so the face is never seen mirrored.
						                 view.setRotationY(90);
						                 view.setImageBitmap(readingState.getDeck().getCardBitmap(
								readingState.getSpread().getCardId(slot), ViewUtils.screenMaxPx/4));
						                 // The animator keeps its listener across animations;
						                 // clearing it stops this end handler running again after
						                 // the second half.
						                 view.animate().rotationY(0).setDuration(450).setListener(null);
						                 // The completion hint plays once per reading, after the
						                 // last card is face up.
						                 if (!Prefs.usagePrompts || hasUnrevealedCards())
							                 return;
						                 Boolean complete = (Boolean) readingState.settings.get("complete");
						                 if (complete == null || !complete) {
							                 readingState.settings.put("complete", true);
							                 TarotApp.playSound("revealed", 3);
						                 }
					                 }

					                 public void onAnimationCancel(Animator animation) { }

					                 public void onAnimationRepeat(Animator animation) { }
				                 });
	}

	/**
	 * Walks back to the first slot of a combined group, then forward while isCombine holds,
	 * scheduling reveals 500 ms apart for dealt face-down slots. Example: slots 2 to 4 combined,
	 * tap on 3: reveals of 2, 3 and 4 start at 0, 500 and 1000 ms.
	 */
	private void revealCardRun(int slot)
	{
		int delay = 0;
		for (; readingState.getSpread().isCombinedWithPrevious(slot); --slot);
		while (true) {
			if (readingState.getSpread().getCardId(slot) >= 0 && !readingState.getSpread().isShowing(slot)) {
				final int localSlot = slot;
				handler.postDelayed(new Runnable()
				                    {
					                    public void run()
					                    { revealCard(localSlot); }
				                    }, delay);
				// Only the first card actually revealed gets the spoken slot text.
				if (delay == 0)
					readingState.getSpread().playVoice(this, slot);
				delay += 500;
			}
			if (!readingState.getSpread().isCombine(slot))
				break;
			++slot;
		}
	}

	/**
	 * Grows cardViews until cardIndex exists; each new view is added on top of the layer. An empty
	 * slot gets a hidden view with no image, and a dealt slot with no image yet gets its face, or
	 * the back (id -1) while face down. An existing image is left in place, so callers that change
	 * a card set the bitmap themselves.
	 */
	private ImageView getCardView(int cardIndex)
	{
		if (cardViews == null)
			cardViews = new ArrayList();
		while (cardIndex >= cardViews.size()) {
			ImageView cardView = new ImageView(this);
			cardLayer.addView(cardView);
			cardViews.add(cardView);
			PointF position = new PointF();
			readingState.getSpread().getPosition(cardIndex, position);
			cardView.setTranslationX(position.x*cardWidth*scale + offsetX);
			cardView.setTranslationY(position.y*cardHeight*scale + offsetY);
			cardView.setScaleX(scale);
			cardView.setScaleY(scale);
			float rotation = readingState.getSpread().getAngle(cardIndex);
			if (readingState.getSpread().isReversed(cardIndex)) {
				rotation += 180;
				// Normalises into (-180, 180]; e.g. angle 10 reversed becomes 190, then -170.
				if (rotation > 180) rotation -= 360;
			}
			cardView.setRotation(rotation);
		}
		ImageView view = (ImageView)cardViews.get(cardIndex);
		int cardId = readingState.getSpread().getCardId(cardIndex);
		if (cardId < 0) {
			view.setVisibility(View.INVISIBLE);
			view.setImageDrawable(null);
		} else if (view.getDrawable() == null) {
			if (!readingState.getSpread().isShowing(cardIndex))
				cardId = -1;
			view.setImageBitmap(readingState.getDeck().getCardBitmap(cardId, ViewUtils.screenMaxPx/4));
		}
		return view;
	}

	/**
	 * The deck (or fan) shows only when unlocked, the shuffle has cards left, and either mode 3
	 * still has empty slots or another mode has fewer than 38 slots.
	 */
	private void updateControls(boolean refresh)
	{
		deckVisible = mode != 4 && readingState.getShuffle().hasRemaining() &&
		              (mode == 3 ? hasEmptySlots() : readingState.getSpread().getSlotCount() < 38);
		if (Prefs.drawFrom == 1)
			fanLayout.setVisibility(deckVisible ? View.VISIBLE : View.INVISIBLE);
		else
			deckImage.setVisibility(deckVisible ? View.VISIBLE : View.INVISIBLE);
		if (refresh)
			updateHighlight();
	}

	/**
	 * Selects the first dealt face-down slot, but only once the deck is hidden and the reading is
	 * not locked; the flip handle follows that choice.
	 */
	private void updateHighlight()
	{
		selectedIndex = -1;
		if (!deckVisible && mode < 4) {
			for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
				if (readingState.getSpread().getCardId(i) >= 0 && !readingState.getSpread().isShowing(i)) {
					selectedIndex = i;
					break;
				}
			}
		}
		flipAllEnabled = selectedIndex != -1;
		flipHandle.setVisibility(flipAllEnabled ? View.VISIBLE : View.INVISIBLE);
		updateSelectionHighlight();
	}

	/**
	 * Measures the spread in unscaled pixels, recentres it, and chooses scale and offset so the
	 * whole spread fits the view.
	 */
	private void fitTable()
	{
		RectF cardBounds;
		if (readingState.getSpread().getSlotCount() > 0) {
			cardBounds = readingState.getSpread().computeLayoutBounds(cardWidth, cardHeight);
			// Recentering edits the stored positions, so a locked reading is left as saved.
			if (mode < 4) {
				float shiftX = -(cardBounds.left + cardBounds.right)/2;
				float shiftY = -(cardBounds.top + cardBounds.bottom)/2;
				// Shifts within 0.4 px are ignored so rounding does not rewrite positions on every
				// fit.
				if (shiftX > 0.4 || shiftX < -0.4 || shiftY > 0.4 || shiftY < -0.4) {
					PointF position = new PointF();
					for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
						readingState.getSpread().getPosition(i, position);
						// Pixel shift divided by card size gives the shift in the card units
						// positions are stored in.
						position.x += shiftX/cardWidth;
						position.y += shiftY/cardHeight;
						readingState.getSpread().setPosition(position, i);
					}
					cardBounds.left += shiftX;
					cardBounds.right += shiftX;
					cardBounds.top += shiftY;
					cardBounds.bottom += shiftY;
				}
			}
		} else {
			// With no slots, a default table 7 card widths by 2.5 card heights is fitted.
			cardBounds = new RectF(-1.75f*cardWidth*2, -0.625f*cardHeight*2,
			                       1.75f*cardWidth*2,  0.625f*cardHeight*2);
		}

		// fit the card bounds into the view, using the smaller of both ratios
		scale = viewWidth/(cardBounds.right - cardBounds.left);
		// Example: view 1080 by 1920 and bounds 2000 by 1500 give 0.54 and 1.28; the smaller,
		// 0.54, is kept so the spread fits both ways.
		float scaleY = viewHeight/(cardBounds.bottom - cardBounds.top);
		if (scaleY < scale)
			scale = scaleY;
		// Lowering minScale keeps a fitted scale reachable by pinching; maxScale still caps it.
		if (scale < minScale)
			minScale = scale;
		if (scale > maxScale)
			scale = maxScale;

		// find view offset to center the scaled table
		offsetX = -(cardBounds.left + cardBounds.right)/2*scale;
		offsetY = -(cardBounds.top + cardBounds.bottom)/2*scale;

		refreshCardViews();
	}

	/**
	 * Rotates the touch point by minus the card's angle about its centre, then tests it against
	 * the scaled card rectangle. The extra 180 degrees of a reversed card leave the rectangle
	 * unchanged, so the slot angle is enough.
	 */
	private boolean hitTestCard(int x, int y, PointF center, float rotation)
	{
		float[] pt = new float[] { x - center.x, y - center.y };
		if (rotation != 0.0f) {
			Matrix transform = new Matrix();
			transform.setRotate(-rotation);
			transform.mapPoints(pt);
		}
		float width = cardWidth*scale;
		if (pt[0] < -width/2 || pt[0] > width/2.0f)
			return false;
		float height = cardHeight*scale;
		return !(pt[1] < -height/2 || pt[1] > height/2.0f);
	}

	/**
	 * Keeps one fan child per slot still to be drawn, counting leading dealt slots through
	 * countMatches, and spaces them along the bottom edge. Children are removed from the front
	 * when the count drops.
	 */
	private void layoutFan()
	{
		if (fanLayout == null)
			return;

		int slotCount;
		for (slotCount = 0; slotCount < readingState.getSpread().getSlotCount() && readingState.getSpread().getCardId(slotCount) >= 0; ++slotCount);
		slotCount = readingState.countMatches(slotCount);
		if (fanLayout.getChildCount() != slotCount)
		{
			while (fanLayout.getChildCount() < slotCount) {
				ImageView child = new ImageView(this);
				child.setImageBitmap(slotBitmap);
				fanLayout.addView(child);
			}
			while (fanLayout.getChildCount() > slotCount)
				fanLayout.removeViewAt(0);
		}

		// Calculate slot spacing
		slotSpacing = 1.0f;
		// Edge-to-edge step; it is kept only when it is 10 px or less, otherwise the width is
		// split into slotCount+1 cells with one cell as left margin. Example: 1080 wide, 320 slot,
		// 3 slots: 380 is replaced by 190, lefts 190, 380, 570; one slot lands centred at
		// (1080-320)/2.
		if (slotCount > 1)
			slotSpacing = (float)(viewWidth - slotWidth)/(float)(slotCount - 1);
		float spacing = 0.0f;
		if (slotCount <= 1 || slotSpacing > 10.0f) {
			float cellWidth = (float)(viewWidth - slotWidth)/(float)(slotCount + 1);
			slotSpacing = cellWidth;
			spacing = spacing + cellWidth;
		}

		// Position the slots
		int rowTop = viewHeight - ViewUtils.dpToPx(35);
		for (int i = 0; i < fanLayout.getChildCount(); i++) {
			int x = (int)(spacing + 0.5f);
			fanLayout.getChildAt(i).setLayoutParams(
					new AbsoluteLayout.LayoutParams(slotWidth, slotHeight, x, rowTop));
			spacing += slotSpacing;
		}
	}

	/**
	 * The largest offset is the scaled half-table minus half the view, floored at zero so a table
	 * smaller than the view stays centred. Example: maxOffsetX 1680, scale 0.5, view 1080: 840 -
	 * 540 = 300 px each way.
	 */
	private void clampOffset()
	{
		// limit dragging beyond horizontal bounds of table
		float maxX = maxOffsetX*scale - viewWidth/2;
		if (maxX < 0.0f) maxX = 0.0f;
		if (offsetX < -maxX) offsetX = -maxX;
		else if (offsetX > maxX) offsetX = maxX;

		// limit dragging beyond vertical bounds of table
		float maxY = maxOffsetY*scale - viewHeight/2;
		if (maxY < 0.0f) maxY = 0.0f;
		if (offsetY < -maxY) offsetY = -maxY;
		else if (offsetY > maxY) offsetY = maxY;
	}

	/**
	 * Puts a card in a slot of the given session without touching views, so it can run before any
	 * layout. The card-of-the-day slot takes the app's value, whose 0x8000 bit is the reversal and
	 * low 15 bits the card, and removes it from the shuffle. Reversal is kept only when the
	 * reversals setting is true, and the card starts face up only when faceUp is true.
	 */
	public static void fillSlot(SpreadSession readingState, int slot, int card)
	{
		boolean reversed = ViewUtils.randomInt(2) > 0;
		if (readingState.getSpread().isCardOfTheDay(slot)) {
			int cardOfDay = TarotApp.getCardOfTheDay();
			reversed = (cardOfDay & 0x8000) != 0;
			card = cardOfDay & 0x7fff;
			readingState.getShuffle().drawValue(card);
		} else {
			card = readingState.findMatch(slot, card);
		}
		readingState.getSpread().setCardId(card, slot);
		Boolean reverse = (Boolean) readingState.settings.get("reversals");
		readingState.getSpread().setReversed(reverse != null && reverse && reversed, slot);
		Boolean faceUp = (Boolean) readingState.settings.get("faceUp");
		readingState.getSpread().setShowing(faceUp != null && faceUp, slot);

		if (Prefs.initialized) {
			PointF position = new PointF();
			readingState.getSpread().getPosition(slot, position);
			// (randomInt(11) - 5)/1000 jitters the position by at most 0.005 card units for
			// results 0 to 10, and the angle by at most 0.8 degrees, so dealt cards do not look
			// machine-aligned.
			position.x += (float) (ViewUtils.randomInt(11) - 5)/1000.0f;
			position.y += (float) (ViewUtils.randomInt(11) - 5)/1000.0f;
			readingState.getSpread().setPosition(position, slot);
			readingState.getSpread().setAngle(
					readingState.getSpread().getAngle(slot) + (float) (ViewUtils.randomInt(17) - 8)/10.0f, slot);
		}
	}

	/**
	 * Reapplies only translation and scale after a pan, zoom or refit; rotation and images are
	 * left as they are.
	 */
	private void refreshCardViews()
	{
		PointF position = new PointF();
		for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
			readingState.getSpread().getPosition(i, position);
			ImageView view = getCardView(i);
			view.setTranslationX(position.x*cardWidth*scale + offsetX);
			view.setTranslationY(position.y*cardHeight*scale + offsetY);
			view.setScaleX(scale);
			view.setScaleY(scale);
		}
		updateSelectionHighlight();
	}

	/**
	 * Appends a slot and returns its index. A negative card draws from the shuffle; a given card
	 * is taken out of it and laid face up. The card appears at the fan slot or beside the deck: -2
	 * (a drag) puts it on the deck, other values 60dp right and up of it.
	 */
	private int drawNewCard(int card, boolean flip)
	{
		PointF position = new PointF();
		int slot = readingState.getSpread().addSlot();
		if (card < 0) {
			fillSlot(readingState, slot, 0);
		} else {
			readingState.getShuffle().drawValue(card);
			readingState.getSpread().setCardId(card, slot);
			readingState.getSpread().setReversed(flip, slot);
			readingState.getSpread().setShowing(true, slot);
		}
		if (Prefs.drawFrom == 1) {
			position.x = (fanCenterX() - offsetX)/(cardWidth*scale);
			position.y = viewHeight/2 -
			             ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 44);
		} else {
			// x becomes card units here, while y stays in pixels until the next statement converts
			// it.
			position.x = ((card < -1 ? 0 : ViewUtils.dpToPx(60)) - offsetX)/(cardWidth*scale);
			position.y = deckImage.getTranslationY();
		}
		// Adding half the scaled card height minus half the deck height lines the card's top up
		// with the deck's top before converting to card units.
		position.y = (position.y - offsetY - (card < -1 ? 0 : ViewUtils.dpToPx(60))
		             + (cardHeight*scale/2 - cardHeight*deckScale/2))/(cardHeight*scale);
		readingState.getSpread().setPosition(position, slot);
		ImageView view = getCardView(slot);
		view.setVisibility(View.VISIBLE);
		view.setScaleX(scale);
		view.setScaleY(scale);
		float rotation = readingState.getSpread().getAngle(slot);
		if (readingState.getSpread().isReversed(slot)) {
			rotation += 180;
			if (rotation > 180) rotation -= 360;
		}
		view.setRotation(rotation);
		view.setTranslationX(position.x*cardWidth*scale + offsetX);
		view.setTranslationY(position.y*cardHeight*scale + offsetY);
		// The new slot is no longer drawable from the fan, so the raised slot is dropped and the
		// fan rebuilt.
		setFanHighlight(-2);
		layoutFan();
		return slot;
	}

	/**
	 * Draws the box 1.2 times the card size under the selected card. On a selection change the box
	 * is brought forward, then every card view from the selected one upward, leaving the box above
	 * earlier cards but below the selected card.
	 */
	private void updateSelectionHighlight()
	{
		// layoutReady guards against using card sizes before the first layout.
		if (selectedIndex >= 0 && layoutReady) {
			selectionHighlight.setVisibility(View.VISIBLE);
			if (selectedIndex != frontIndex) {
				frontIndex = selectedIndex;
				cardLayer.bringChildToFront(selectionHighlight);
				for (int i = selectedIndex; i < cardViews.size(); ++i)
					cardLayer.bringChildToFront((View)cardViews.get(i));
			}
			PointF position = new PointF();
			readingState.getSpread().getPosition(selectedIndex, position);
			selectionHighlight.setTranslationX(position.x*cardWidth*scale + offsetX);
			selectionHighlight.setTranslationY(position.y*cardHeight*scale + offsetY);
			selectionHighlight.setScaleX(scale * highlightScaleX*1.2f);
			selectionHighlight.setScaleY(scale * highlightScaleY*1.2f);
			// The slot angle without the reversal is enough, since the box looks the same turned
			// 180 degrees.
			selectionHighlight.setRotation(readingState.getSpread().getAngle(selectedIndex));
		} else {
			selectionHighlight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Full rebuild of visibility, placement, rotation and image for every slot; used after layout
	 * and on resume, when images may be stale.
	 */
	private void refreshAllCards()
	{
		PointF position = new PointF();
		for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
			ImageView view = getCardView(i);
			int cardId = readingState.getSpread().getCardId(i);
			if (cardId < 0) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
				readingState.getSpread().getPosition(i, position);
				view.setTranslationX(position.x*cardWidth*scale + offsetX);
				view.setTranslationY(position.y*cardHeight*scale + offsetY);
				float rotation = readingState.getSpread().getAngle(i);
				if (readingState.getSpread().isReversed(i)) {
					rotation += 180;
					if (rotation > 180) rotation -= 360;
				}
				view.setRotation(rotation);
				if (!readingState.getSpread().isShowing(i))
					cardId = -1;
				view.setImageBitmap(readingState.getDeck().getCardBitmap(cardId, ViewUtils.screenMaxPx/4));
			}
		}
	}

	/**
	 * Raises one fan slot 45dp over 150 ms. -1 lowers the current one with animation, -2 cancels
	 * its animation and drops it at once; the same slot or an index past the children is ignored.
	 */
	private void setFanHighlight(int slot)
	{
		if (fanLayout == null || slot == highlightedSlot || slot >= fanLayout.getChildCount()) return;
		if (highlightedSlot >= 0) {
			View child = fanLayout.getChildAt(highlightedSlot);
			if (slot < -1) {
				child.animate().cancel();
				child.setTranslationY(0);
			} else {
				child.animate().translationY(0).setDuration(150);
			}
		}
		if (slot < 0)
			highlightedSlot = -1;
		else
			highlightedSlot = slot;
		if (highlightedSlot >= 0)
			fanLayout.getChildAt(highlightedSlot).animate()
			         .translationY(ViewUtils.dpToPx(-45))
			         .setDuration(150);
	}

	/**
	 * Only cards can be twisted; deck, handle and table ids are negative.
	 */
	@Override
	public boolean canRotate(int id)
	{ return id >= 0; }

	/**
	 * Hit order is flip handle, then deck or fan, then cards from the highest slot down (later
	 * views lie on top), else the table (-2).
	 */
	@Override
	public int itemAt(int x, int y)
	{
		int hotRadius = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 45);
		if (flipAllEnabled && ViewUtils.withinRadius(x, y, viewWidth/2, viewHeight - ViewUtils.dpToPx(17), hotRadius))
			return -6;

		if (deckVisible) {
			if (Prefs.drawFrom == 1) {
				if (y >= viewHeight - slotHeight) {
					dragX = x;
					// Stores the touch relative to the visible top of the fan row for onSingleTap
					// and onPan.
					dragY = y - viewHeight + ViewUtils.dpToPx(35);
					return -1;
				}
			} else {
				int deckHeight = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 44);
				int deckWidth = (int)(cardWidth*deckScale/2.0f);
				if (y >= viewHeight - deckHeight && Math.abs(viewWidth/2 - x) <= deckWidth)
					return -1;
			}
		}

		// About 0.7 card heights, a cheap box test that rejects distant cards before the exact
		// rotated test.
		int radius = (int)(0.5 + cardHeight*scale/2 * 1.4);
		PointF position = new PointF();
		for (int i = readingState.getSpread().getSlotCount() - 1; i >= 0; --i) {
			if (readingState.getSpread().getCardId(i) >= 0) {
				readingState.getSpread().getPosition(i, position);
				// Translations are relative to the view centre, so the centre is added to get
				// touch coordinates.
				position.x = cardWidth*position.x*scale + offsetX + viewWidth/2;
				position.y = cardHeight*position.y*scale + offsetY + viewHeight/2;
				if (Math.abs((int)(position.x + 0.5) - x) < radius
					&& Math.abs((int)(position.y + 0.5) - y) < radius
					&& hitTestCard(x, y, position, readingState.getSpread().getAngle(i)))
					return i;
			}
		}
		return -2;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSwipe(int id, int direction) {}

	/**
	 * Face-up cards, or any card when locked, open the detail screen; face-down cards reveal their
	 * group. The deck deals the next empty slot and any combined followers, or appends a card in
	 * modes 1 and 2; the handle reveals the first face-down group.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onSingleTap(final int targetId)
	{
		int slot;
		if (targetId >= 0) {
			if (readingState.getSpread().isShowing(targetId) || mode >= 4) {
				Intent intent = new Intent(this, CardDetailAct.class);
				intent.putExtra("com.misatra.tarot.reading", readingState.toMap());
				intent.putExtra("com.misatra.tarot.slot", targetId);
				startActivityForResult(intent, 0);
			} else {
				revealCardRun(targetId);
			}
		} else if (targetId == -1) {
			if (Prefs.drawFrom == 1) {
				slot = fanSlotAt((int)(dragX + 0.5f));
				// A tap on the visible fan row first raises the touched slot; only a tap on the
				// already raised slot goes on to deal.
				if (slot != highlightedSlot && dragY >= 0) {
					setFanHighlight(slot);
					return;
				}
			}
			// First empty slot, or the slot count when every slot is filled.
			for (slot = 0; slot < readingState.getSpread().getSlotCount() && readingState.getSpread().getCardId(slot) != -1; ++slot) {}
			// pickFrom 2 lets the user choose the card in the explorer; the result comes back
			// through onActivityResult.
			int draw = (Integer)readingState.settings.get("pickFrom");
			if (draw == 2) {
				Intent intent = new Intent(this, ExploreAct.class);
				intent.putExtra("com.misatra.tarot.mode", "pick-card");
				intent.putExtra("com.misatra.tarot.slot", slot);
				intent.putExtra("com.misatra.tarot.reading", readingState.toMap());
				startActivityForResult(intent, 0);
			} else if (slot < readingState.getSpread().getSlotCount()) {
				dealCard(slot);
				Boolean faceUp = (Boolean) readingState.settings.get("faceUp");
				if (faceUp != null && faceUp)
					readingState.getSpread().playVoice(this, slot);
				int advance = 500;
				// Combined slots after it are dealt 500 ms apart so their flights do not overlap.
				while (slot < readingState.getSpread().getSlotCount() - 1 && readingState.getSpread().isCombine(slot)) {
					++slot;
					if (readingState.getSpread().getCardId(slot) < 0) {
						final int localSlot = slot;
						handler.postDelayed(new Runnable()
						                    {
							                    public void run()
							                    { dealCard(localSlot); }
						                    }, advance);
						advance += 500;
					}
				}
			} else if (mode < 3) {
				drawNewCard(-1, false);
			}
		} else if (targetId == -6) {
			for (slot = 0; slot < readingState.getSpread().getSlotCount() && (readingState.getSpread().getCardId(slot) < 0 || readingState.getSpread().isShowing(slot)) ; ++slot) {}
			if (slot < readingState.getSpread().getSlotCount())
				revealCardRun(slot);
		}
	}

	/**
	 * Pinching the table zooms and pans together within the scale and offset limits; a pinch on
	 * anything else is treated as a pan of it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onScale(int id, float deltaX, float deltaY, float scale)
	{
		if (id == -2) {
			offsetX += deltaX;
			offsetY += deltaY;
			this.scale *= scale;
			if (this.scale < minScale)
				this.scale = minScale;
			else if (this.scale > maxScale)
				this.scale = maxScale;
			clampOffset();
			refreshCardViews();
		} else {
			onPan(id, deltaX, deltaY);
		}
	}

	/**
	 * Stores the new angle without the reversal, then adds 180 for the view only, as getCardView
	 * does. Locked and fixed-only readings ignore twisting.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onRotate(int id, float rotation)
	{
		if (id >= 0 && mode < 3) {
			ImageView view = getCardView(id);
			rotation += readingState.getSpread().getAngle(id);
			readingState.getSpread().setAngle(rotation, id);
			if (id == selectedIndex)
				selectionHighlight.setRotation(rotation);
			if (readingState.getSpread().isReversed(id)) {
				rotation += 180;
				if (rotation > 180) rotation -= 360;
			}
			view.setRotation(rotation);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onScaleEnd(int id) { }

	/**
	 * Pans the table, moves a card, or pulls a card from the deck. Cards in mode 3, and original
	 * slots in mode 2, cannot move, so a drag on them acts as a tap and the rest of the gesture is
	 * dropped.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onPan(int id, float deltaX, float deltaY)
	{
		PointF position = new PointF();
		if (id == -2) {
			offsetX += deltaX;
			offsetY += deltaY;
			clampOffset();
			refreshCardViews();
		} else if (id >= 0) {
			if (mode >= 3 || (mode == 2 && id < readingState.getSpread().getOriginalSlotCount())) {
				onSingleTap(id);
				touchListener.setTargetId(-8);
			} else {
				readingState.getSpread().getPosition(id, position);
				// Pixel deltas divided by scaled card size give the move in card units before
				// clamping.
				position.x += deltaX/(cardWidth*scale);
				position.y += deltaY/(cardHeight*scale);
				clampToBounds(position);
				readingState.getSpread().setPosition(position, id);
				ImageView view = getCardView(id);
				view.setTranslationX(position.x*cardWidth*scale + offsetX);
				view.setTranslationY(position.y*cardHeight*scale + offsetY);
				if (id == selectedIndex) {
					selectionHighlight.setTranslationX(position.x*cardWidth*scale + offsetX);
					selectionHighlight.setTranslationY(position.y*cardHeight*scale + offsetY);
				}
			}
		} else if (id == -1) {
			// Dragging along the fan raises the slot under the finger; nothing is drawn until the
			// finger is 45dp above the row top.
			if (Prefs.drawFrom == 1) {
				dragX += deltaX;
				dragY += deltaY;
				int slot = fanSlotAt((int)(dragX + 0.5f));
				if (slot != highlightedSlot)
					setFanHighlight(slot);
				if (dragY >= ViewUtils.dpToPx(-45))
					return;
			}
			if (mode == 3 || (mode < 3 && (Integer) readingState.settings.get("pickFrom") == 2)) {
				touchListener.setTargetId(-8);
				onSingleTap(-1);
			} else if (mode < 3) {
				// The drawn card takes over the gesture, so the same drag goes on to move it via
				// the card branch above.
				int slot = drawNewCard(-2, false);
				updateControls(true);
				touchListener.setTargetId(slot);
			}
		}
	}

	/**
	 * A double tap on the table refits it; on the deck it deals every empty slot 500 ms apart; on
	 * the handle it reveals every face-down card 500 ms apart.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onDoubleTap(int id)
	{
		if (id == -2) {
			fitTable();
		} else if (id == -1) {
			if ((Integer)readingState.settings.get("pickFrom") == 2)
				return;
			int delay = 0;
			for (int slot = 0; slot < readingState.getSpread().getSlotCount(); ++slot) {
				if (readingState.getSpread().getCardId(slot) != -1)
					continue;
				final int localSlot = slot;
				handler.postDelayed(new Runnable()
				                    {
					                    public void run()
					                    { dealCard(localSlot); }
				                    }, delay);
				delay += 500;
			}
		} else if (id == -6) {
			int delay = 0;
			for (int slot = 0; slot < readingState.getSpread().getSlotCount(); ++slot) {
				if (readingState.getSpread().getCardId(slot) < 0 || readingState.getSpread().isShowing(slot))
					continue;
				final int localSlot = slot;
				handler.postDelayed(new Runnable()
				                    {
					                    public void run()
					                    { revealCard(localSlot); }
				                    }, delay);
				delay += 500;
			}
		}
	}

	/**
	 * Results carrying a key come from the text editor or pick-by-slot screen; others carry one
	 * slot and card from the detail or explorer screens.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		String key = data.getStringExtra("com.misatra.tarot.key");
		if (key != null)
		{
			if (key.equals("journal")) {
				String journal = data.getStringExtra("com.misatra.tarot.text");
				if (journal != null)
					readingState.settings.put("journalText", journal);
			}
			if (key.equals("question")) {
				String question = data.getStringExtra("com.misatra.tarot.text");
				if (question != null)
					readingState.settings.put("question", question);
			}
			if (key.equals("both")) {
				String text = data.getStringExtra("com.misatra.tarot.journal");
				if (text != null)
					readingState.settings.put("journalText", text);
				String question = data.getStringExtra("com.misatra.tarot.question");
				if (question != null)
					readingState.settings.put("question", question);
			}
			if (key.equals("pick_slots")) {
				int[] cards = data.getIntArrayExtra("com.misatra.tarot.cards");
				boolean[] reversed = data.getBooleanArrayExtra("com.misatra.tarot.reversed");
				int slotCount = readingState.getSpread().getSlotCount();
				if (cards != null && reversed != null && cards.length == slotCount && reversed.length == slotCount) {
					// Replaced cards go back to the shuffle before the new ones are taken out of it.
					for (int i = 0; i < slotCount; i++)
						if (readingState.getSpread().getCardId(i) >= 0 && readingState.getSpread().getCardId(i) != cards[i])
							readingState.getShuffle().putBack(readingState.getSpread().getCardId(i));
					for (int i = 0; i < slotCount; i++) {
						if (cards[i] >= 0 && readingState.getSpread().getCardId(i) != cards[i])
							readingState.getShuffle().drawValue(cards[i]);
						readingState.getSpread().setCardId(cards[i], i);
						readingState.getSpread().setReversed(reversed[i], i);
						readingState.getSpread().setShowing(cards[i] >= 0, i);
					}
				}
			}
			updateControls(true);
			return;
		}
		// A missing card extra or any negative card becomes -1, an empty slot.
		int slot = data.getIntExtra("com.misatra.tarot.slot", -1);
		int card = data.getIntExtra("com.misatra.tarot.card", -1);
		boolean reversed = data.getBooleanExtra("com.misatra.tarot.reversed", false);
		if (card < 0) card = -1;
		if (slot < 0 || slot >= readingState.getSpread().getSlotCount())
		{
			// An out-of-range slot is accepted only as an append: slot equal to the slot count, a
			// real card, and a mode that allows extra slots.
			if (card < 0 || slot != readingState.getSpread().getSlotCount() || mode >= 3)
				return;
			drawNewCard(card, reversed);
		}
		else
		{
			// Replacing a card returns the old one to the shuffle before taking the new one; an
			// unchanged card and reversal needs no update.
			int oldCard = readingState.getSpread().getCardId(slot);
			boolean flip = readingState.getSpread().isReversed(slot);
			if (oldCard == card && flip == reversed)
				return;
			if (oldCard >= 0)
				readingState.getShuffle().putBack(oldCard);
			readingState.getSpread().setCardId(card, slot);
			if (card >= 0)
				readingState.getShuffle().drawValue(card);
			readingState.getSpread().setShowing(card >= 0, slot);
			readingState.getSpread().setReversed(reversed, slot);
		}
		updateControls(true);
	}

	/**
	 * An owner is asked whether to save; otherwise the session is closed and the activity leaves.
	 */
	@Override
	public void onBackPressed()
	{
		if (isOwner) {
			ExitConfirmDialog dialog = new ExitConfirmDialog();
			dialog.show(getFragmentManager(), "TAG");
		}
		else
		{
			readingState.close();
			super.onBackPressed();
		}
	}

	/**
	 * Builds the reading from saved state if any, else from the intent, else a fresh logged
	 * session, then stacks cloth, card layer, deck or fan, and flip handle. Everything
	 * size-dependent waits for the layout listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ViewUtils.initScreenSize(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final Intent intent = getIntent();
		isOwner = intent.getBooleanExtra("com.misatra.tarot.owner", false);
		HashMap readingData = (HashMap)(savedInstanceState != null
		                                ? savedInstanceState.getSerializable("reading")
		                                : intent.getSerializableExtra("com.misatra.tarot.reading"));
		if (readingData != null) {
			readingState = new SpreadSession(readingData);
		} else {
			readingState = new SpreadSession();
			readingState.enableLogging();
			readingState.settings.put("originalDate", new Date());
		}
		// open is paired with close on every exit path: back, home and the save dialog.
		readingState.open();

		Boolean completed = (Boolean)readingState.settings.get("locked");
		if (completed != null && completed)
			mode = 4;
		else if (!readingState.getSpread().hasFixedSlots())
			mode = 1;
		else
			mode = readingState.getSpread().getSlotCount() > readingState.getSpread().getOriginalSlotCount() ? 2 : 3;
		final Point cardSize = readingState.getDeck().getCardPoint(300);

		final FrameLayout root = new FrameLayout(this);
		setContentView(root);
		root.addView(clothView = new ClothView(this, Assets.getDefaultId("CLOTH")));

		cardLayer = new FrameLayout(this);
		root.addView(cardLayer);

		// This ImageView is a highlight box drawn behind the selected card.
		selectionHighlight = new ImageView(this);
		selectionHighlight.setImageResource(DrawableIds.selection_box);
		selectionHighlight.setScaleType(ImageView.ScaleType.FIT_XY);
		cardLayer.addView(selectionHighlight);
		selectedIndex = -1;

		// The fan slot bitmap holds the card back fitted into a 100dp square, rotated 45 degrees
		// about the slot's top centre, so only a corner of each card shows in the row.
		if (Prefs.drawFrom == 1) {
			fanLayout = new AbsoluteLayout(this);
			root.addView(fanLayout);
			slotHeight = ViewUtils.dpToPx(80);
			slotWidth = slotHeight*2;

			Bitmap cardBack = readingState.getDeck().getCardBitmap(-1, ViewUtils.dpToPx(100));
			Point srcSize = new Point(cardBack.getWidth(), cardBack.getHeight());
			Point dstSize = new Point(ViewUtils.dpToPx(100), ViewUtils.dpToPx(100));
			float ratio = ViewUtils.containScale(srcSize, dstSize);
			dstSize.x = (int)(srcSize.x*ratio + 0.5f);
			dstSize.y = (int)(srcSize.y*ratio + 0.5f);
			slotBitmap = Bitmap.createBitmap(slotWidth, slotHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(slotBitmap);
			canvas.translate(slotWidth/2, 0);
			canvas.scale(ratio, ratio);
			canvas.rotate(45);
			canvas.drawBitmap(cardBack, 0, 0, null);
		} else {
			deckImage = new ImageView(this);
			deckImage.setImageBitmap(readingState.getDeck().getCardBitmap(-1, ViewUtils.screenMaxPx/4));
			root.addView(deckImage);
		}

		highlightedSlot = -1;
		flipHandle = new ImageView(this);
		flipHandle.setImageResource(DrawableIds.flip_handle);
		root.addView(flipHandle);
		updateControls(true);

		root.setOnTouchListener(touchListener = new GestureTouchListener(this));

		// Runs once, since it removes itself, as soon as the root has a size.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			public void onGlobalLayout()
			{
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				viewWidth = root.getWidth(); viewHeight = root.getHeight();
				Point viewSize = new Point(viewWidth, viewHeight);
				float containScale = ViewUtils.containScale(cardSize, viewSize);
				cardWidth = (int)(cardSize.x*containScale + 0.5);
				cardHeight = (int)(cardSize.y*containScale + 0.5);
				highlightScaleX = (float)cardWidth / viewWidth;
				highlightScaleY = (float)cardHeight / viewHeight;
				// 4.8 long card sides is half the 9.6-side table that clampToBounds keeps cards
				// inside.
				maxOffsetX = maxOffsetY = (int)((cardHeight > cardWidth ? cardHeight : cardWidth)*4.8f);
				// maxScale makes a card at most 1/3.5 of the screen's shorter side wide; minScale
				// fits about 9.755 long card sides in the view's shorter side.
				maxScale = ViewUtils.screenMinPx/(cardWidth*3.5f);
				minScale = initialScale = (viewWidth > viewHeight ? viewHeight : viewWidth)
							/ (9.755f*(cardWidth > cardHeight ? cardWidth : cardHeight));
				fitTable();
				// Fixed spreads cannot zoom out past the fitted view, and their offset limit
				// becomes vw/2/scale*scale - vw/2, about zero, so the table stays put until zoomed
				// in.
				if (mode >= 3) {
					minScale = scale;
					maxOffsetX = (int)(viewWidth/2/scale);
					maxOffsetY = (int)(viewHeight/2/scale);
				}
				// The deck is drawn 30% of the screen's shorter side wide.
				deckScale = 0.3f*ViewUtils.screenMinPx/cardWidth;
				if (Prefs.drawFrom == 1) {
					layoutFan();
				} else {
					deckImage.setScaleX(deckScale);
					deckImage.setScaleY(deckScale);
					deckImage.setTranslationY(viewHeight/2 + cardHeight/2*deckScale
					                           - ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 44));
				}

				// The handle image fills the root, so both axes use one ratio based on view
				// height, and its centre sits 24dp above the bottom.
				flipHandle.setScaleX((float)ViewUtils.dpToPx(23) / viewHeight);
				flipHandle.setScaleY((float)ViewUtils.dpToPx(23) / viewHeight);
				flipHandle.setTranslationY(viewHeight / 2 - ViewUtils.dpToPx(24));

				// Set only after sizes exist, since updateSelectionHighlight places the box from
				// them.
				layoutReady = true;
				refreshAllCards();
				updateSelectionHighlight();
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(ResourceIds.menu_title_table));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuRes.menu_table, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (isOwner) {
				ExitConfirmDialog dialog = new ExitConfirmDialog();
				dialog.show(getFragmentManager(), "TAG");
			} else {
				readingState.close();
				finish();
			}
			return true;
		} else if (id == IdRes.action_notes) {
			Intent intent = new Intent(this, JournalDetailAct.class);
			intent.putExtra("com.misatra.tarot.reading", readingState.toMap());
			startActivityForResult(intent, 0);
			return true;
		} else if (id == IdRes.action_journal) {
			Intent intent = new Intent(this, EditTextAct.class);
			intent.putExtra("com.misatra.tarot.key", "journal");
			intent.putExtra("com.misatra.tarot.title", getString(ResourceIds.journal));
			String text = (String) readingState.settings.get("journalText");
			if (text != null)
				intent.putExtra("com.misatra.tarot.text", text);
			if (mode == 4)
				intent.putExtra("com.misatra.tarot.locked", true);
			startActivityForResult(intent, 0);
			return true;
		} else if (id == IdRes.action_prompt || id == IdRes.action_hide_prompt) {
			Prefs.setCardPrompts(!Prefs.cardPrompts);
			return true;
		} else if (id == IdRes.action_question) {
			Intent intent = new Intent(this, EditTextAct.class);
			intent.putExtra("com.misatra.tarot.key", "question");
			intent.putExtra("com.misatra.tarot.title", getString(ResourceIds.question));
			String text = (String) readingState.settings.get("question");
			if (text != null)
				intent.putExtra("com.misatra.tarot.text", text);
			if (mode == 4)
				intent.putExtra("com.misatra.tarot.locked", true);
			startActivityForResult(intent, 0);
			return true;
		} else if (id == IdRes.action_add) {
			Intent intent = new Intent(this, ExploreAct.class);
			intent.putExtra("com.misatra.tarot.mode", "pick-card");
			intent.putExtra("com.misatra.tarot.slot", readingState.getSpread().getSlotCount());
			intent.putExtra("com.misatra.tarot.reading", readingState.toMap());
			startActivityForResult(intent, 0);
			return true;
		} else if (id == IdRes.action_collapse) {
			// Switching mode 3 to 2 allows extra cards beyond the fixed slots and restores the
			// fitted zoom-out limit.
			if (mode == 3) {
				mode = 2;
				minScale = initialScale;
				updateControls(true);
			}
			return true;
		} else if (id == IdRes.action_pick_by_slot) {
			Intent intent = new Intent(this, PickBySlotAct.class);
			intent.putExtra("com.misatra.tarot.mode", "update");
			intent.putExtra("com.misatra.tarot.reading", readingState.toMap());
			startActivityForResult(intent, 0);
			return true;
		} else if (id == IdRes.action_change_cloth) {
			Intent intent = new Intent(this, PickAClothAct.class);
			intent.putExtra("com.misatra.tarot.mode", "pick");
			startActivity(intent);
			return true;
		} else if (id == IdRes.action_print_notes) {
			JournalDetailAct.shareAsEmail(this, null, readingState);
			return true;
		} else if (id == IdRes.action_print_card_key) {
			JournalDetailAct.shareAsText(this, null, readingState);
			return true;
		} else if (id == IdRes.action_print_meanings) {
			JournalDetailAct.shareAsImage(this, null, readingState);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Yes closes and saves the session, asks for a backup, stops sound and finishes the table; No
	 * only dismisses.
	 */
	public static class ExitConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setCancelable(true);
			setStyle(DialogFragment.STYLE_NORMAL, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(ResourceIds.menu_item_save));
			builder.setMessage(getString(ResourceIds.confirm_save_reading));
			builder.setPositiveButton(getString(ResourceIds.yes), this);
			builder.setNegativeButton(getString(ResourceIds.no), this);
			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ReadingTableAct activity = (ReadingTableAct)getActivity();
				// close comes before save, matching the order on the other exits.
				activity.readingState.close();
				activity.readingState.save();
				TarotBackupAgent.requestBackup(getActivity());
				SoundPlayer.stop();
				activity.finish();
			}
			dismiss();
		}
	}

	@Override
	public void onPause()
	{
		SoundPlayer.scheduleStop();
		super.onPause();
	}

	/**
	 * Prompt toggles show only when no language is set or it resolves to English. Pick-by-slot
	 * shows for an unlocked reading with pickFrom 2 and at least one slot not face up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// prompt toggles are only offered for English
		String langSpec = TarotApp.getStringSetting("langSpec");
		if (langSpec != null && !"en".equals(LocaleUtil.resolveLanguage(langSpec))) {
			menu.findItem(IdRes.action_hide_prompt).setVisible(false);
			menu.findItem(IdRes.action_prompt).setVisible(false);
		} else {
			menu.findItem(IdRes.action_hide_prompt).setVisible(Prefs.cardPrompts);
			menu.findItem(IdRes.action_prompt).setVisible(!Prefs.cardPrompts);
		}
		menu.findItem(IdRes.action_question).setVisible(mode < 4);
		menu.findItem(IdRes.action_add).setVisible(mode == 1);
		menu.findItem(IdRes.action_collapse).setVisible(mode < 4 && !deckVisible && !flipAllEnabled
				&& !TarotApp.restricted && readingState.getSpread().getSlotCount() < 38
				&& readingState.getShuffle().hasRemaining());
		boolean canPickBySlot = false;
		if (mode > 0 && mode < 4 && (Integer) readingState.settings.get("pickFrom") == 2) {
			int unpicked = 0;
			for (int i = 0; i < readingState.getSpread().getSlotCount(); i++) {
				if (!readingState.getSpread().isShowing(i))
					unpicked++;
			}
			canPickBySlot = unpicked > 0;
		}
		menu.findItem(IdRes.action_pick_by_slot).setVisible(canPickBySlot);
		menu.findItem(IdRes.action_change_cloth).setVisible(mode < 4);
		menu.findItem(IdRes.action_print_notes).setVisible(false);
		menu.findItem(IdRes.action_print_card_key).setVisible(!TarotApp.restricted);
		menu.findItem(IdRes.action_print_meanings).setVisible(false);
		menu.findItem(IdRes.action_journal).setVisible(!TarotApp.restricted);
		return true;
	}

	/**
	 * Card images are rebuilt after layout, the cloth follows the app default, and the owner gets
	 * a one-time announcement per reading.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		SoundPlayer.hold();
		if (layoutReady)
			refreshAllCards();
		// Stores the default cloth in the reading so a changed choice is noticed once and saved
		// with it.
		if (!Assets.getDefaultId("CLOTH").equals(readingState.settings.get("clothID"))) {
			readingState.settings.put("clothID", Assets.getDefaultId("CLOTH"));
			clothView.setAssetID(Assets.getDefaultId("CLOTH"));
		}

		Boolean announced = (Boolean) readingState.settings.get("announced");
		if (isOwner && (announced == null || !announced)) {
			if (mode == 3 && hasEmptySlots()) {
				// Marked announced even when prompts are off, so it is not retried on later
				// resumes.
				readingState.settings.put("announced", true);
				if (!Prefs.usagePrompts)
					return;
				switch (Prefs.drawFrom) {
					case 0:
						// In multi-slot spreads a randomInt(6) result of 0 or less picks sound
						// variant 1.
						boolean multi = readingState.getSpread().getSlotCount() > 1 && ViewUtils.randomInt(6) <= 0;
						TarotApp.playSound("deckReading", multi ? 1 : 0);
						break;
					case 1:
						TarotApp.playSound("fanReading", -1);
						break;
					default:
						TarotApp.playSound("deckReading", 0);
						break;
				}
			} else if (mode == 1 && readingState.getSpread().getSlotCount() < 1) {
				readingState.settings.put("announced", true);
				TarotApp.playSound("freeform", -1);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The same map format that onCreate reads back.
		outState.putSerializable("reading", readingState.toMap());
	}
}
