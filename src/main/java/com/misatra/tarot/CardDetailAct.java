/*
 * Shows one card at a time, either from a spread's slots or from a list of deck cards, as a
 * zoomable image, a scrollable pane of meanings, or both side by side. onCreate builds the views
 * in code and waits for the first layout pass to learn the stage size. layoutCard then computes
 * the image and pane geometry, and showCard loads the titles, the text and the bitmap. Later
 * touches arrive through the GestureCallback methods as item numbers from itemAt. The showing
 * field (0 image, 1 text, 2 both) drives layout, flipping, hit testing and button visibility. A
 * negative slot selects deck browsing, where indices and offset pick the card.
 */
package com.misatra.tarot;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cards.Assets;
import app.cards.CardMeanings;
import app.cards.DeckInfo;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;

import app.ui.GestureTouchListener;
import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import book.CardTextView;

import java.util.HashMap;

/**
 * The activity serves as its own gesture callback through the GestureTouchListener on the root
 * layout, and as the link listener for both CardTextView panes.
 */
public class CardDetailAct extends Activity implements
		GestureTouchListener.GestureCallback, CardTextView.CardTextListener {

	/**
	 * rowIds, iconIds and labelIds are parallel: index i in each names the same button of the
	 * inflated bar, and itemAt reports button i as item 3 + i. onCreate reads exactly five of
	 * each, so all three arrays must keep length five and the same order.
	 */
	private static final int[] rowIds =
			new int[] {IdRes.row0, IdRes.row1, IdRes.row2, IdRes.row3, IdRes.row4};

	/**
	 * updateButtons swaps the images at index 1 (upright or reversed) and index 2 (flip
	 * direction); the other icons stay as inflated.
	 */
	private static final int[] iconIds =
			new int[] {IdRes.icon0, IdRes.icon1, IdRes.icon2, IdRes.icon3, IdRes.icon4};

	/**
	 * Only labels[2] is rewritten at run time, to name the side the flip leads to.
	 */
	private static final int[] labelIds =
			new int[] {IdRes.label0, IdRes.label1, IdRes.label2, IdRes.label3, IdRes.label4};

	/**
	 * Taken from the intent. When true, the reading is saved on exit, written into the saved
	 * instance state, and a new single-card reading is marked complete in onResume.
	 */
	private boolean isOwner;
    /**
     * Built from a serialized map or created empty in onCreate, opened there, and closed on back
     * or up navigation.
     */
    private SpreadSession reading;
    /**
     * Card ids in browsing order. Left unset in spread mode, so it is only read when slot is
     * negative.
     */
    private int[] indices;
    /**
     * Position within indices, kept between 0 and length - 1 by the wrap in showCard.
     */
    private int offset;
    /**
     * 0 shows only the image, 1 only the text pane, 2 both side by side.
     */
    private int showing;
    /**
     * The single-view mode (0 or 1) to return to when leaving side-by-side mode. onCreate forces
     * it to 0 when the preference starts in mode 2.
     */
    private int wasShowing;
    /**
     * True while the body shows the full description instead of the short text. It is set by the
     * #FULL link and cleared whenever the card changes.
     */
    private boolean showFull;
    /**
     * Null means nothing was edited this session. onActivityResult fills it, and for detailOnly
     * readings moves it into the settings and clears it again.
     */
    String journalText;
    String questionText;
    // Text fields copied to the outgoing result intent.

    private int viewWidth, viewHeight;
    /**
     * Index of the spread slot shown, or -1 for deck browsing. The sign is fixed in onCreate and
     * decides whether the slot text views exist at all.
     */
    private int slot;
    /**
     * In spread mode this is -2 for a slot with no card and -1 for a slot whose card is not
     * showing yet.
     */
    private int cardId;
    /**
     * The orientation currently drawn. It can differ from the spread's stored orientation after
     * toggleReversed.
     */
    private boolean reversed;

    /**
     * True while a slide runs. Further animateCard calls during that time only update
     * pendingDirection.
     */
    private boolean transitioning;
    /**
     * Direction of the latest slide request, used for the follow-up slide chained when the running
     * one ends.
     */
    private int pendingDirection;
    /**
     * Negative offset that puts a centred card just past the left edge. For example, a 1080 px
     * stage and a 900 px drawn card give -(990 + 0.5) truncated, so -990.
     */
    private int slideX;

    /**
     * frontImage holds the shown card. backImage stays invisible except as the sliding layer
     * during a transition.
     */
    private ImageView frontImage;
    private ImageView backImage;
    /**
     * cardSize is the card bitmap's size at screenMaxPx; imageSize is the box the image is laid
     * out in, set by layoutCard.
     */
    private Point cardSize, imageSize;

    private float zoom, panX, panY;
    /**
     * Pixel scroll of the text pane, clamped to 0 through contentHeight - paneHeight in onPan.
     */
    private float scrollOffset;
    /**
     * Zoom captured at the first onScale call of a pinch. onScaleEnd resets it to zero, which
     * marks that no pinch is under way.
     */
    private float startZoom;

    // Zoom and pan state (only used when larger than 1.0).

    private LinearLayout cardLayout;
    /**
     * slotTitle, topDivider, slotText and slotDivider are created only when slot >= 0, so every
     * use of them must sit behind that check.
     */
    private TextView slotTitle;
    private View topDivider;
    private CardTextView slotText;
    private View slotDivider;
    private TextView cardTitle;
    private View bodyDivider;
    private CardTextView bodyText;
    /**
     * Total pixel height of the pane's content from layoutText. It is compared with paneHeight to
     * decide whether the pane scrolls and whether vertical swipes on it scroll instead of
     * switching modes.
     */
    private int contentHeight;

    // Scrollable pane holding the slot and card text elements.

    private int imageWidth, imageHeight;
    private int paneWidth, paneHeight;
    /**
     * Top-left corner of the pane inside the stage; nonzero only in side-by-side mode.
     */
    private int paneX, paneY;

    // These cache the geometry computed by layoutCard().

    private Paint measurePaint;
    /**
     * Pane width relative to 1024 dp, capped at 400/1024. It scales the title rows and the
     * starting title font.
     */
    private float textScale;
    /**
     * Pixel height of each title row: 120 dp times textScale, rounded.
     */
    private int lineHeight;

    // Used to automatically scale text to fit available space.

    private LinearLayout[] rows;
    /**
     * Filled in onCreate from the button bar; index i matches rowIds[i], iconIds[i] and
     * labelIds[i].
     */
    private ImageView[] icons;
    private TextView[] labels;

    /**
     * Reports every item as non-rotatable, and onRotate below does nothing.
     */
    @Override
    public boolean canRotate(int item) {

        return false;
    }

    private void animateCard(final int direction) {

        // Animate a sliding card transition between the old and new card.
        // Can be requested to stack two transitions if the user swipes
        // repeatedly rather than pausing to let each one finish.

        pendingDirection = direction;

        // A request during a running slide only records its direction. That slide's end handler
        // sees that cardId has moved and starts one more slide with the latest direction, so quick
        // swipes collapse into at most one queued transition.
        if (transitioning) {
            return;
        }

        transitioning = true;

        // Captured so the end handlers can tell whether showCard moved to another card while the
        // slide ran.
        final int startCardId = cardId;

        backImage.setImageBitmap(null);

        // Loads the bitmap at one and a half times screenMaxPx in integer arithmetic; for example,
        // 1920 gives 2880.
        final Bitmap bitmap = reading.getDeck().getCardBitmap(cardId, ViewUtils.screenMaxPx * 3 / 2);

        // Slides only after the first layout has measured the stage, for a real move, and while
        // the image is not hidden in text-only mode. Otherwise the bitmap is swapped at once.
        if (viewWidth > 0 && direction != 0 && showing != 1) {

            // Previous card: the new card slides in from slideX on the back layer, which draws
            // above the front layer, while the old card stays underneath. At the end the new
            // bitmap and rotation move to frontImage and the back layer hides again.
            if (direction < 0) {

                backImage.setImageBitmap(bitmap);
                backImage.setRotation(reversed ? 180 : 0);
                backImage.setVisibility(View.VISIBLE);
                backImage.setTranslationX(slideX);
                backImage.animate().translationX(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        frontImage.setImageBitmap(bitmap);
                        // Copies the back layer's rotation so the front card keeps the orientation
                        // the incoming card was shown with.
                        frontImage.setRotation(backImage.getRotation());
                        backImage.setVisibility(View.INVISIBLE);
                        transitioning = false;

                        // showCard ran again during the slide, so one more transition starts in
                        // the latest requested direction.
                        if (cardId != startCardId) {
                            animateCard(pendingDirection);
                        }
                    }
                });

            } else {

                // Next card: the old bitmap and rotation move to the back layer on top, the front
                // gets the new card at once, and the back layer slides out left to uncover it. The
                // cast relies on frontImage already holding a bitmap, which the first showCard(0)
                // sets through the immediate branch below.
                backImage.setImageBitmap(((BitmapDrawable)frontImage.getDrawable()).getBitmap());
                backImage.setRotation(frontImage.getRotation());
                backImage.setVisibility(View.VISIBLE);
                frontImage.setImageBitmap(bitmap);
                frontImage.setRotation(reversed ? 180 : 0);
                backImage.setTranslationX(0.0f);
                backImage.animate().translationX(slideX).setDuration(500).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        backImage.setVisibility(View.INVISIBLE);
                        transitioning = false;

                        if (cardId != startCardId) {
                            animateCard(pendingDirection);
                        }
                    }
                });
            }

        } else {

            // Immediate swap with no slide, used before layout, for direction 0, or while only the
            // text pane is visible.
            frontImage.setImageBitmap(bitmap);
            frontImage.setRotation(reversed ? 180 : 0);
            transitioning = false;

            if (cardId != startCardId) {
                animateCard(pendingDirection);
            }
        }
    }

    private void showCard(int direction) {

        // Change now to show the next or previous slot or deck card.

        if (direction != 0) {
            // Any move drops back to the short text; a redraw with direction 0 keeps the full-text
            // choice.
            showFull = false;
        }

        ActionBar actionBar = getActionBar();

        if (slot < 0) {

            // With fewer than two cards, a move returns before anything changes, not even the
            // title.
            if (direction != 0 && indices.length < 2) {
                return;
            }

            // A single add or subtract is enough to wrap because every caller passes -1, 0 or 1.
            // For example, with 78 cards, offset 0 and direction -1 gives -1 and then 77.
            offset += direction;

            if (offset < 0) {
                offset += indices.length;
            } else if (offset >= indices.length) {
                offset -= indices.length;
            }

            cardId = indices[offset];
            // Cards in deck browsing are always drawn upright.
            reversed = false;
            actionBar.setTitle(reading.getDeck().getCardName(cardId));

        } else {

            // Same early return for a spread with fewer than two slots.
            if (direction != 0 && reading.getSpread().getSlotCount() < 2) {
                return;
            }

            // Wraps like offset: with three slots, slot 2 plus 1 gives 3 and then 0.
            slot += direction;

            if (slot < 0) {
                slot += reading.getSpread().getSlotCount();
            }

            if (slot >= reading.getSpread().getSlotCount()) {
                slot -= reading.getSpread().getSlotCount();
            }

            cardId = reading.getSpread().getCardId(slot);
            reversed = reading.getSpread().isReversed(slot);

            // Both negative ids flow on into getCardName, getCardBitmap and the description
            // lookups below. A slot whose card is hidden is also drawn upright.
            if (cardId < 0) {
                cardId = -2;
            } else if (!reading.getSpread().isShowing(slot)) {
                cardId = -1;
                reversed = false;
            }

            // Called here because the toggle row and its icon depend on the new slot's stored
            // orientation.
            updateButtons();

            String label = reading.getSpread().getSlotTitle(slot);
            actionBar.setTitle(label);
            slotTitle.setText(label);

            String text = reading.getSpread().getSlotHtml(slot);
            slotText.setContent(text, reading.getDescription().getSlotSource());
        }

        // Each new card starts unzoomed and unpanned, with its text at the top; this pairs with
        // setScrollY(0) further down.
        zoom = 1.0f;
        panX = panY = scrollOffset = 0.0f;
        frontImage.setScaleX(1.0f);
        frontImage.setScaleY(1.0f);
        frontImage.setTranslationX(panX);
        frontImage.setTranslationY(panY);

        cardTitle.setText(reading.getDeck().getCardName(cardId));

        String bodyTxt;

        if (showFull) {
            bodyTxt = reading.getDescription().getCardDescription(cardId);
        } else {
            // The short text gets the #FULL link appended below, when it applies.
            bodyTxt = reading.getDescription().getShortText(cardId);
            // The #FULL link is added only for a real card (cardId not negative) that has fuller
            // text, and not when whichMeaning is 5. onLinkClicked catches the link and redraws with
            // showFull set.
            if (cardId >= 0 && Prefs.whichMeaning != 5 &&
                    reading.getDescription().hasFullText(cardId)) {
                bodyTxt += "<a href=\"#FULL\"><font color=\"blue\">" +
                        getString(ResourceIds.fullLink) + "</font></a><br><br>";
            }
        }

        // Placeholders are expanded after the link is appended, and the paper-colour search below
        // reads the expanded text.
        bodyTxt = DeckInfo.expandPlaceholders(bodyTxt, this);
        bodyText.setContent(bodyTxt, reading.getDescription().getCardSource(cardId));

        // Determine the paper color (default or per-card) and apply it.

        int c = TarotApp.getColorSetting("paperColor");

        // A per-card colour is taken from the six characters after the marker's '#'. For example,
        // if the 21-character marker starts at index 10, the digits are substring(31, 37). At
        // least one more character must follow them, such as the tag's closing bracket; otherwise
        // the default paper colour stays.
        final String key = "<chapter paperColor=#";

        int index = bodyTxt.indexOf(key);

        if (index >= 0) {

            int n = index + key.length();

            if (n + 6 < bodyTxt.length()) {
                c = ViewUtils.parseHexColor(bodyTxt.substring(n, n + 6));
            }
        }

        // Same rounded 20 dp background as onCreate uses. The text views are painted the same
        // colour, and slotText exists only in spread mode.
        PaintDrawable pd = new PaintDrawable();
        pd.getPaint().setColor(c);
        pd.setCornerRadius(ViewUtils.dpToPx(20));
        cardLayout.setBackgroundDrawable(pd);
        bodyText.setBackgroundColor(c);
        if (slot >= 0) {
            slotText.setBackgroundColor(c);
        }
        cardLayout.setScrollY(0);

        // Before the first layout pass the pane width is unknown. onGlobalLayout then runs
        // layoutCard and this method in that order.
        if (viewWidth > 0) {
            layoutText();
        }

        // The image changes last, after the text and colours are ready, in the direction of the
        // move.
        animateCard(direction);
    }

    private void flipCard() {

        // Run a flip animation to alternate between the card image
        // and the description text.

        if (showing == 2) {
            // In side-by-side mode both faces are visible, and the flip row is hidden too.
            return;
        }

        // Image to text: the image turns edge-on (-90° about Y) in 300 ms, then the pane starts at
        // 90° and turns flat, so the whole flip takes 600 ms. Each end handler clears its listener
        // because a ViewPropertyAnimator keeps it for later animations on the same view, such as
        // the rotation in toggleReversed.
        if (showing == 0) {

            ViewPropertyAnimator anim = frontImage.animate().rotationY(-90.0f).
                    setDuration(300);

            anim.setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {

                    frontImage.animate().setListener(null);
                    frontImage.setRotationY(0);
                    frontImage.setVisibility(View.INVISIBLE);
                    cardLayout.setVisibility(View.VISIBLE);
                    cardLayout.setRotationY(90);
                    cardLayout.animate().rotationY(0).setDuration(300);
                }
            });

            // showing changes at once, so updateButtons and itemAt already reflect the target face
            // during the animation.
            showing = 1;

        } else {

            // Text to image: the mirror sequence, with the pane turning out and the image turning
            // back in.
            ViewPropertyAnimator anim = cardLayout.animate().rotationY(90.0f).
                    setDuration(300);

            anim.setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {

                    cardLayout.animate().setListener(null);
                    cardLayout.setRotationY(0);
                    cardLayout.setVisibility(View.INVISIBLE);
                    frontImage.setVisibility(View.VISIBLE);
                    frontImage.setRotationY(-90);
                    frontImage.animate().rotationY(0).setDuration(300);
                }
            });

            showing = 0;
        }

        updateButtons();
    }

    private void layoutText() {

        // Apply lineHeight, paneWidth, and textScale to the slot and body
        // text views to determine the height of each and calculate the total
        // content height as well.

        contentHeight = 0;

        // The slot part is measured only when its views exist.
        if (slot >= 0) {

            CharSequence text = slotTitle.getText();

            // Starts at 70 dp times textScale (truncated in dp) and shrinks one pixel at a time
            // until the title fits the pane width less 20 dp. The loop stops at 16 px even if the
            // title is still too wide. For example, textScale 0.35 gives 24 dp, which is 48 px at
            // density 2.
            int size = ViewUtils.dpToPx((int)(70 * textScale));

            while (text != null && size > 16) {

                measurePaint.setTextSize(size);

                if (measurePaint.measureText(text, 0, text.length()) <=
                        paneWidth - ViewUtils.dpToPx(20)) {
                    break;
                }

                --size;
            }

            slotTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            // The title row adds lineHeight plus 1 px for the divider under it.
            contentHeight += lineHeight + 1;

            // The height comes from slotText's own text layout at the width set by setDefaultWidth
            // in layoutCard, and is pinned as the view's exact height.
            int height = slotText.getTotalHeight();

            slotText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));

            contentHeight += height + 1;
        }

        CharSequence ctitle = cardTitle.getText();

        int csize = ViewUtils.dpToPx((int)(70 * textScale));

        while (ctitle != null && csize > 16) {

            measurePaint.setTextSize(csize);

            if (measurePaint.measureText(ctitle, 0, ctitle.length()) <=
                    paneWidth - ViewUtils.dpToPx(20)) {
                break;
            }

            --csize;
        }

        cardTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, csize);

        contentHeight += lineHeight + 1;

        int height = bodyText.getTotalHeight();

        bodyText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));

        // The body has no divider after it, but 20 dp of bottom space is added. For example,
        // titles of 94 px, slot text of 300, a body of 800 and 40 px of spacing give 95 + 301 + 95
        // + 800 + 40 = 1331.
        contentHeight += height;
        contentHeight += ViewUtils.dpToPx(20);
    }

    private void layoutCard() {

        // Arrange the card image and the text pane.

        if        (showing == 2) {
            // Landscape, side by side: the image sits at left, as wide as the card at full height,
            // capped at half the width (two thirds on large screens) less 10 dp. The pane takes
            // the rest after a 4 dp gap. For example, a 1920×1000 stage, a 600×1000 card and
            // density 2 give image 600, pane 1920 - 600 - 8 = 1312, and paneX 608.
            if        (viewWidth > viewHeight) {
                imageWidth = cardSize.x * viewHeight / cardSize.y;
                paneWidth = (int)(ViewUtils.isLargeScreen ? viewWidth * 2 / 3.0f : viewWidth / 2.0f) -
                        ViewUtils.dpToPx(10);
                if (imageWidth > paneWidth) {
                    imageWidth = paneWidth;
                }
                paneWidth = viewWidth - imageWidth - ViewUtils.dpToPx(4);
                paneHeight = imageHeight = viewHeight;
                paneX = viewWidth - paneWidth;
                paneY = 0;
            } else {
                // Portrait, stacked: the image spans the width and is capped at half the height
                // (0.6 on large screens), with the pane below. For example, 1080×1800 with a
                // 600×1000 card gives 1800, capped to 900, then pane 892 at paneY 908.
                imageHeight = cardSize.y * viewWidth / cardSize.x;
                paneHeight = (int)(viewHeight * (ViewUtils.isLargeScreen ? 0.6f : 0.5f));
                if (imageHeight > paneHeight) {
                    imageHeight = paneHeight;
                }
                paneHeight = viewHeight - imageHeight - ViewUtils.dpToPx(4);
                paneWidth = imageWidth = viewWidth;
                paneX = 0;
                paneY = imageHeight + ViewUtils.dpToPx(4);
            }

            frontImage.setVisibility(View.VISIBLE);
            cardLayout.setVisibility(View.VISIBLE);
        } else {
            // Single view: image and pane both fill the stage, and visibility alone picks the
            // face.
            paneWidth = imageWidth = viewWidth;
            paneHeight = imageHeight = viewHeight;
            paneX = paneY = 0;

            if (showing == 0) {
                frontImage.setVisibility(View.VISIBLE);
                cardLayout.setVisibility(View.INVISIBLE);
            } else {
                frontImage.setVisibility(View.INVISIBLE);
                cardLayout.setVisibility(View.VISIBLE);
            }
        }

        imageSize = new Point(imageWidth, imageHeight);

        // slideX must clear half the stage plus half the drawn card width, because the default
        // ImageView scaling centres the card in its box.
        float scale = ViewUtils.containScale(cardSize, imageSize);
        slideX = -(int)((viewWidth + cardSize.x * scale) / 2 + 0.5f);

        // Both image layers share the same box at the stage's corner, so the back layer exactly
        // covers the front during a slide.
        frontImage.setLayoutParams(new AbsoluteLayout.LayoutParams(
                imageWidth, imageHeight, 0, 0));
        backImage.setLayoutParams(new AbsoluteLayout.LayoutParams(
                imageWidth, imageHeight, 0, 0));
        cardLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                paneWidth, paneHeight, paneX, paneY));

        // The scale grows with pane width up to 400 dp and stays at 400/1024 above that. For
        // example, a 320 dp pane gives 0.3125, and at density 2 lineHeight is 240 × 0.3125 + 0.5,
        // so 75 px.
        if (paneWidth <= ViewUtils.dpToPx(400)) {
            textScale = (float)paneWidth / ViewUtils.dpToPx(1024);
        } else {
            textScale = 0.390625f;
        }

        lineHeight = (int)(ViewUtils.dpToPx(120) * textScale + 0.5);

        if (slot >= 0) {
            slotTitle.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));
            topDivider.setLayoutParams(new LinearLayout.LayoutParams(
                    paneWidth - ViewUtils.dpToPx(20), 1));
            // The default widths must be set before layoutText reads each view's total height.
            slotText.setDefaultWidth(paneWidth);
            slotDivider.setLayoutParams(new LinearLayout.LayoutParams(
                    paneWidth - ViewUtils.dpToPx(20), 1));
        }

        cardTitle.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));
        bodyText.setDefaultWidth(paneWidth);
        bodyDivider.setLayoutParams(new LinearLayout.LayoutParams(
                paneWidth - ViewUtils.dpToPx(20), 1));

        layoutText();
        updateButtons();
    }

    private void toggleReversed() {

        // Only a slot whose card is stored reversed can be turned. Only the displayed orientation
        // changes, never the spread's record, with the rotation animated at the default duration.
        if (slot >= 0 && reading.getSpread().isReversed(slot)) {

            reversed = !reversed;

            frontImage.animate().rotation(reversed ? 180 : 0);

            updateButtons();
        }
    }

    private void updateButtons() {

        // Whether there is more than one card or slot to move between. It governs the previous and
        // next rows 0 and 4.
        boolean hasSlots = (slot < 0 ? indices.length > 1 :
                reading.getSpread().getSlotCount() > 1);

        rows[0].setVisibility(hasSlots ? View.VISIBLE : View.INVISIBLE);

        // The toggle row appears only for a reversed slot, and not while only the text pane is
        // visible.
        rows[1].setVisibility(slot >= 0 && showing != 1 &&
                reading.getSpread().isReversed(slot) ? View.VISIBLE : View.INVISIBLE);

        // The reversed icon shows only while such a card is actually drawn reversed.
        icons[1].setImageResource(slot >= 0 && reading.getSpread().isReversed(slot) &&
                reversed ? DrawableIds.reversedIcon : DrawableIds.uprightIcon);

        // The flip row is hidden side by side, where flipCard does nothing.
        rows[2].setVisibility(showing == 2 ? View.INVISIBLE : View.VISIBLE);

        icons[2].setImageResource(showing == 0 ? DrawableIds.flipFromCardIcon : DrawableIds.flipFromTextIcon);

        labels[2].setText(getString(showing == 0 ? ResourceIds.flipFromCard : ResourceIds.flipFromText));

        // The journal row applies only to spreads outside catalog mode, matching the check in
        // onSingleTap.
        rows[3].setVisibility(slot >= 0 && !TarotApp.isCatalog ?
                View.VISIBLE : View.INVISIBLE);

        rows[4].setVisibility(!hasSlots ? View.INVISIBLE : View.VISIBLE);
    }

	@Override
	public int itemAt(int x, int y) {

        // Item 1 is the card image, 2 the text pane, 3 to 7 the side
        // edges and the button bar.

        int padding = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 60 : 44);

        // Edge strips 44 dp wide (60 on large screens) act as previous and next. They are tested
        // first, so they win even over the button bar.
        if (x < padding) {
            return 3;
        }

        if (x >= viewWidth - padding) {
            return 7;
        }

        // Above a band half the padding tall at the bottom, side-by-side mode compares x with
        // imageWidth in landscape and y with imageHeight in portrait.
        if (y < viewHeight - padding / 2) {
            return (showing == 0 ? 1 :
                    showing == 1 ? 2 :
                            viewHeight < viewWidth ? x <= imageWidth ? 1 : 2 :
                                    y < imageHeight ? 1 : 2);
        }

        // The bar is treated as five 44 dp buttons with equal gaps. For example, viewWidth 1080 at
        // density 2 gives buttons of 88, gaps of 128, and x = 540 gives (540 + 64) / 216 = 2,
        // which is item 5 (flip).
        int buttonWidth = ViewUtils.dpToPx(44);
        int whitespace = viewWidth - buttonWidth * 5;
        int spacing = whitespace / 5;

        return 3 + (x + spacing / 2) / (buttonWidth + spacing);
	}

	@Override
	public void onSwipe(int item, int direction) {

        // Horizontal swipes change the card, vertical ones toggle the
        // side-by-side view.

        if (item != 1 && item != 2 && item != 3 && item != 7) {
            // Bar items 4 to 6 ignore swipes.
            return;
        }

        // On a zoomed image the drag belongs to panning instead.
        if (item == 1 && zoom != 1.0f) {
            return;
        }

        // On a scrollable pane, vertical swipes are scroll gestures, not mode switches.
        if (item == 2 && contentHeight > paneHeight &&
                (direction == 2 || direction == 4)) {
            return;
        }

        switch (direction) {

        case 1:
            showCard(1);
            break;

        case 3:
            showCard(-1);
            break;

        case 2:
        case 4:

            // Remembers the single view so the next vertical swipe restores it.
            if (showing == 2) {
                showing = wasShowing;
            } else {
                wasShowing = showing;
                showing = 2;
            }

            layoutCard();
            break;
        }
	}

	@Override
	public void onLinkClicked(String url) {

        // #FULL is handled in place. Only http and https links go to an ACTION_VIEW intent, and
        // other schemes are ignored.
        if (url.equals("#FULL")) {
            showFull = true;
            showCard(0);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
		    Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
	}

	@Override
	public void onPan(int item, float dx, float dy) {

        // A drag up (negative dy) raises scrollOffset. For example, contentHeight 1331 and
        // paneHeight 892 cap it at 439.
        if (item == 2 && contentHeight > paneHeight) {

            scrollOffset -= dy;

            if (scrollOffset < 0.0f) {
                scrollOffset = 0.0f;
            }

            if (scrollOffset > contentHeight - paneHeight) {
                scrollOffset = contentHeight - paneHeight;
            }

            cardLayout.setScrollY((int)(scrollOffset + 0.5f));

        } else if (item == 1 && zoom > 1) {
            // Pan on a zoomed image reuses onScale with scale 1, so it shares the same clamping.
            onScale(item, dx, dy, 1);
        }
	}

	@Override
	public void onScale(int item, float mx, float my, float scale) {

        if (item == 1) {

            if (startZoom == 0.0f) {
                startZoom = zoom;
            }

            // Each pinch step multiplies the zoom, which is then held between 1 and 2.
            zoom *= scale;

            if (zoom < 1.0f) {
                zoom = 1.0f;
            }

            if (zoom > 2.0f) {
                zoom = 2.0f;
            }

            frontImage.setScaleX(zoom);
            frontImage.setScaleY(zoom);

            float containScale = ViewUtils.containScale(cardSize, imageSize);

            // Size of the card as drawn in its box before zoom, using the containScale factor also
            // used by layoutCard.
            float drawnWidth = cardSize.x * containScale;
            float drawnHeight = cardSize.y * containScale;

            int zoomed = (int)(drawnWidth * zoom + 0.5f);

            panX += mx;
            panY += my;

            // Scaling pivots on the view's centre by default, so the pan may reach half the
            // overflow each way. The integer division truncates. For example, a drawn width of
            // 1080 at zoom 1.5 gives 1620 and maxX (1620 - 1080) / 2 = 270. When the card does not
            // overflow, the limit is 0 and the pan is pinned there.
            float maxX = (zoomed - imageWidth) / 2;

            if (maxX < 0.0f) {
                maxX = 0.0f;
            }

            if (panX > maxX) {
                panX = maxX;
            } else if (panX < -maxX) {
                panX = -maxX;
            }

            zoomed = (int)(drawnHeight * zoom + 0.5f);

            float maxY = (zoomed - imageHeight) / 2;

            if (maxY < 0.0f) {
                maxY = 0.0f;
            }

            if (panY > maxY) {
                panY = maxY;
            } else if (panY < -maxY) {
                panY = -maxY;
            }

            frontImage.setTranslationX(panX);
            frontImage.setTranslationY(panY);
        }
	}

	@Override
	public void onScaleEnd(int item) {

        if (item == 1) {
            startZoom = 0.0f;
        }
	}

	@Override
	public void onRotate(int item, float radians) { }

	@Override
	public void onSingleTap(int item) {

        switch (item) {

        case 1:
        case 2:
        case 5:
            flipCard();
            break;

        case 3:
            showCard(-1);
            break;

        case 4:
            toggleReversed();
            break;

        case 6:

            // Journal editing applies only to spreads outside catalog mode. Text edited this
            // session is preferred over the copy stored in the settings.
            if (slot >= 0 && !TarotApp.isCatalog) {

                Intent intent = new Intent(this, EditTextAct.class);
                intent.putExtra("com.misatra.tarot.key", "journal");

                intent.putExtra("com.misatra.tarot.title", getString(ResourceIds.journalTitle));

                String existing = journalText;

                if (existing == null) {
                    existing = (String)reading.settings.get("journalText");
                }

                if (existing != null) {
                    intent.putExtra("com.misatra.tarot.text", existing);
                }

                Boolean locked = (Boolean)reading.settings.get("locked");

                if (locked != null && locked) {
                    intent.putExtra("com.misatra.tarot.locked", true);
                }

                // Every editor uses request code 0; onActivityResult tells them apart by the
                // returned key extra.
                startActivityForResult(intent, 0);
            }

            break;

        case 7:
            showCard(1);
            break;
        }
	}

	@Override
	public void onDoubleTap(int item) {

        switch (item) {

        case 1:
            // A factor of 0.01 drops the zoom to its floor of 1, and the pan is re-clamped to the
            // unzoomed limits.
            onScale(item, 0.0f, 0.0f, 0.01f);
            break;

        case 2:
            // Subtracting a huge dy drives scrollOffset below zero, so the clamp returns a
            // scrollable pane to its top.
            onPan(item, 0.0f, 100000.0f);
            break;

        default:
            // A double tap elsewhere acts as one single tap, so it advances once, flips or toggles
            // once.
            onSingleTap(item);
            break;
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled edits and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        String key = data.getStringExtra("com.misatra.tarot.key");

        // A null text keeps the previous value. For detailOnly readings the text goes straight
        // into the settings and the field is cleared, so nothing is handed back to the caller.
        if (key.equals("journal")) {

            String text = data.getStringExtra("com.misatra.tarot.text");

            if (text != null) {
                journalText = text;
            }

            Boolean detailOnly = (Boolean)reading.settings.get("detailOnly");

            if (detailOnly != null && detailOnly && journalText != null) {
                reading.settings.put("journalText", journalText);
                journalText = null;
            }
        }

        if (key.equals("question")) {

            String text = data.getStringExtra("com.misatra.tarot.text");

            if (text != null) {
                questionText = text;
            }

            Boolean detailOnly = (Boolean)reading.settings.get("detailOnly");

            if (detailOnly != null && detailOnly && questionText != null) {
                reading.settings.put("question", questionText);
                questionText = null;
            }
        }

        // A user meaning is saved at once and the current card is redrawn with showCard(0) so the
        // new text shows.
        if (key.equals("user-meaning")) {

            int cardNumber = data.getIntExtra("com.misatra.tarot.card", -1);

            if (cardNumber >= 0) {

                String text = data.getStringExtra("com.misatra.tarot.text");

                if (text != null) {
                    CardMeanings.setUserMeaning(text, cardNumber);
                    CardMeanings.save();
                    showCard(0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The reading is closed before saving, for owners only, and edited texts go back under key
        // "both". Each text is added only when it was edited and not already moved into the
        // settings.
        reading.close();

        if (isOwner) {
            reading.save();
        }

        if (journalText == null && questionText == null) {

            setResult(RESULT_OK);

        } else {

            Intent intent = new Intent();
            intent.putExtra("com.misatra.tarot.key", "both");

            if (journalText != null) {
                intent.putExtra("com.misatra.tarot.journal", journalText);
            }

            if (questionText != null) {
                intent.putExtra("com.misatra.tarot.question", questionText);
            }

            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        isOwner = intent.getBooleanExtra("com.misatra.tarot.owner", false);

        HashMap map;
        // A serialized reading means spread mode; an out-of-range slot extra falls back to 0.
        map = (HashMap)intent.getSerializableExtra("com.misatra.tarot.reading");

        if (map != null) {

            reading = new SpreadSession(map);

            slot = intent.getIntExtra("com.misatra.tarot.slot", 0);

            if (slot < 0 || slot >= reading.getSpread().getSlotCount()) {
                slot = 0;
            }

        } else {

            // Otherwise deck browsing: a deck id extra sets both the deck and the description ids,
            // the list defaults to the deck's sort keys, and an out-of-range offset falls back to
            // 0.
            reading = new SpreadSession();

            String deckID = intent.getStringExtra("com.misatra.tarot.deckid");

            if (deckID != null) {
                reading.settings.put("deckID", deckID);
                reading.settings.put("descID", deckID);
            }

            slot = -1;
            offset = intent.getIntExtra("com.misatra.tarot.offset", 0);
            indices = intent.getIntArrayExtra("com.misatra.tarot.index");

            if (indices == null) {
                indices = reading.getDeck().getAllSortKeys();
            }

            if (offset < 0 || offset >= indices.length) {
                offset = 0;
            }
        }

        // The start mode comes from Prefs.detailShows. wasShowing is never 2, so leaving
        // side-by-side mode returns to a single view.
        showing = wasShowing = Prefs.detailShows;

        if (showing == 2) {
            wasShowing = 0;
        }

        // After recreation, saved fields override the intent. A reading map is present only when
        // an owner saved one.
        if (savedInstanceState != null) {

            slot = savedInstanceState.getInt("slot", slot);
            offset = savedInstanceState.getInt("offset", offset);
            showing = savedInstanceState.getInt("showing", showing);
            wasShowing = savedInstanceState.getInt("wasShowing", wasShowing);
            journalText = savedInstanceState.getString("journalText");
            questionText = savedInstanceState.getString("questionText");
            showFull = savedInstanceState.getBoolean("full", false);

            map = (HashMap)savedInstanceState.getSerializable("reading");

            if (map != null) {
                reading = new SpreadSession(map);
            }
        }

        // True when the card was shown upright although stored reversed. It is applied after the
        // first showCard, which reloads the stored orientation.
        final boolean startFlipped = (savedInstanceState != null &&
                savedInstanceState.getBoolean("flipped", false));

        // The session is opened before the deck is asked for card sizes or bitmaps.
        reading.open();

        zoom = 1.0f;
        panX = panY = 0.0f;

        cardSize = reading.getDeck().getCardPoint(ViewUtils.screenMaxPx);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The listener sits on the root, so touches on the stage and on the button bar both reach
        // itemAt in root coordinates.
        layout.setOnTouchListener(new GestureTouchListener(this));
        setContentView(layout);

        final AbsoluteLayout stage = new AbsoluteLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        // Height 1 with weight 1 gives the stage all the height left after the button bar is
        // inflated below it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        p.weight = 1.0f;
        stage.setLayoutParams(p);
        layout.addView(stage);

        frontImage = new ImageView(this);
        // A camera distance of 4000 × density softens the perspective of the rotationY flips.
        frontImage.setCameraDistance(ViewUtils.density * 4000);
        stage.addView(frontImage);

        // Added after frontImage, so the back layer draws on top during slides.
        backImage = new ImageView(this);
        backImage.setVisibility(View.INVISIBLE);
        stage.addView(backImage);

        cardLayout = new LinearLayout(this);
        cardLayout.setCameraDistance(ViewUtils.density * 4000);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        PaintDrawable pd = new PaintDrawable();
        pd.getPaint().setColor(TarotApp.getColorSetting("paperColor"));
        pd.setCornerRadius(ViewUtils.dpToPx(20));
        cardLayout.setBackgroundDrawable(pd);
        stage.addView(cardLayout);

        // The slot views exist only in spread mode; every later use of them checks slot >= 0.
        if (slot >= 0) {

            slotTitle = new TextView(this);
            slotTitle.setGravity(Gravity.CENTER);
            cardLayout.addView(slotTitle);

            topDivider = new View(this);
            topDivider.setBackgroundColor(0xFF000000);
            cardLayout.addView(topDivider);

            slotText = new CardTextView(this, this);
            slotText.setup();

            slotText.setPadding(
                    ViewUtils.dpToPx(10),
                    ViewUtils.dpToPx(5),
                    ViewUtils.dpToPx(10),
                    ViewUtils.dpToPx(5));

            cardLayout.addView(slotText);

            slotDivider = new View(this);
            slotDivider.setBackgroundColor(0xFF000000);
            cardLayout.addView(slotDivider);
        }

        cardTitle = new TextView(this);
        cardTitle.setGravity(Gravity.CENTER);
        cardLayout.addView(cardTitle);

        bodyDivider = new View(this);
        bodyDivider.setBackgroundColor(0xFF000000);
        cardLayout.addView(bodyDivider);

        bodyText = new CardTextView(this, this);
        bodyText.setup();

        bodyText.setPadding(
                ViewUtils.dpToPx(10),
                ViewUtils.dpToPx(5),
                ViewUtils.dpToPx(10),
                ViewUtils.dpToPx(5));

        cardLayout.addView(bodyText);

        LayoutInflater inflate = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a root attaches the bar to it and returns that root, so the lookups below
        // search the whole layout.
        LinearLayout items = (LinearLayout)inflate.inflate(
                LayoutIds.hori_icons, layout);

        rows = new LinearLayout[5];
        icons = new ImageView[5];
        labels = new TextView[5];

        for (int i = 0; i < 5; ++i) {
            rows[i] = (LinearLayout)items.findViewById(rowIds[i]);
            icons[i] = (ImageView)items.findViewById(iconIds[i]);
            labels[i] = (TextView)items.findViewById(labelIds[i]);
        }

        measurePaint = new Paint();

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Sizes the stage from the first layout pass, then lays out and shows the card in
                // that order.
                stage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                viewWidth = stage.getWidth();
                viewHeight = stage.getHeight();

                layoutCard();
                showCard(0);

                // Restores the upright display of a reversed card after showCard has applied the
                // stored orientation.
                if (startFlipped) {
                    reversed = false;
                    frontImage.setRotation(0);
                    updateButtons();
                }
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A placeholder; showCard replaces it with the card or slot title.
        actionBar.setTitle("Card Detail");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    getMenuInflater().inflate(MenuRes.card_detail, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

	    int id = menuItem.getItemId();

	    if (id == android.R.id.home) {

            // Up navigation follows the same close, save and result steps as onBackPressed, and
            // also asks for a backup when the user owns the reading.
            reading.close();

            if (isOwner) {
                reading.save();
                TarotBackupAgent.requestBackup(this);
            }

            if (journalText == null && questionText == null) {

                setResult(RESULT_OK);

            } else {

                Intent intent = new Intent();
                intent.putExtra("com.misatra.tarot.key", "both");

                if (journalText != null) {
                    intent.putExtra("com.misatra.tarot.journal", journalText);
                }

                if (questionText != null) {
                    intent.putExtra("com.misatra.tarot.question", questionText);
                }

                setResult(RESULT_OK, intent);
            }

            finish();
            return true;
        }

	    if (id == IdRes.action_bookmark) {

	        Toast.makeText(this, "Under Construction", Toast.LENGTH_LONG).show();
	        return true;
	    }

	    if (id == IdRes.action_meaning) {

	        Intent intent = new Intent(this, EditTextAct.class);
	        // Opens the editor for this card's own meaning. The result returns through
	        // onActivityResult under key "user-meaning".
	        intent.putExtra("com.misatra.tarot.key", "user-meaning");

	        intent.putExtra("com.misatra.tarot.title", reading.getDeck().getCardName(cardId));
	        intent.putExtra("com.misatra.tarot.card", cardId);

	        String existing = CardMeanings.getUserMeaning(cardId);

	        if (existing != null) {
                intent.putExtra("com.misatra.tarot.text", existing);
	        }

            Boolean locked = (Boolean)reading.settings.get("locked");

            if (locked != null && locked) {
                intent.putExtra("com.misatra.tarot.locked", true);
            }

	        startActivityForResult(intent, 0);
	        return true;
	    }

        if (id == IdRes.action_question) {

            final Intent intent = new Intent(this, EditTextAct.class);
            intent.putExtra("com.misatra.tarot.key", "question");

            intent.putExtra("com.misatra.tarot.title", getString(ResourceIds.questionTitle));

            // Like the journal editor: text edited this session wins over the copy stored in the
            // settings, and the locked flag is passed along.
            String existing = questionText;

            if (existing == null) {
                existing = (String)reading.settings.get("question");
            }

            if (existing != null) {
                intent.putExtra("com.misatra.tarot.text", existing);
            }

            Boolean locked = (Boolean)reading.settings.get("locked");

            if (locked != null && locked) {
                intent.putExtra("com.misatra.tarot.locked", true);
            }

            startActivityForResult(intent, 0);
            return true;
        }

	    if (id == IdRes.action_wisdom) {

            Intent intent = new Intent(this, ExploreAct.class);
            intent.putExtra("com.misatra.tarot.mode", "wisdom");
            startActivity(intent);
            return true;
	    }

	    if (id == IdRes.action_email) {

            JournalDetailAct.shareAsEmail(this, null, reading);
            return true;
        }

        if (id == IdRes.action_text) {

            JournalDetailAct.shareAsText(this, null, reading);
            return true;
        }

        if (id == IdRes.action_image) {

            JournalDetailAct.shareAsImage(this, null, reading);
            return true;
        }

        if (id == IdRes.action_all_meanings || id == IdRes.action_key_meanings) {

            // Key meanings store 2 and all meanings store 0. The description is reloaded before
            // the current card is redrawn.
            Prefs.setGenericMeanings(id == IdRes.action_key_meanings ? 2 : 0);

            reading.getDescription().ensureLoaded();

            showCard(0);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
	}

    @Override
    public void onPause() {

        // Sound stops are scheduled on pause, and SoundPlayer.hold in onResume pairs with it.
        SoundPlayer.scheduleStop();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Boolean locked = (Boolean)reading.settings.get("locked");

        if (locked == null) {
            locked = false;
        }

        Boolean explore = (Boolean)reading.settings.get("explore");

        if (explore == null) {
            explore = false;
        }

        MenuItem item;

        item = menu.findItem(IdRes.action_bookmark);
        item.setVisible(false);

        item = menu.findItem(IdRes.action_meaning);
        // Editing a meaning needs a real card and a whichMeaning setting other than 0.
        item.setVisible(Prefs.whichMeaning != 0 &&
                cardId >= 0);

        item = menu.findItem(IdRes.action_question);

        // The spreadID lookup runs only in spread mode because the slot check short-circuits
        // first.
        item.setVisible(slot >= 0 && !locked && !explore &&
                !reading.settings.get("spreadID").
                equals("CardOfTheDay-SPREAD"));

        // When a Generic-DESC asset exists, the two meanings items toggle each other and the
        // wisdom item is hidden. Otherwise the reverse holds.
        boolean hasGeneric = (Assets.getEntry("Generic-DESC") != null);

        if (hasGeneric) {

            menu.findItem(IdRes.action_wisdom).setVisible(false);

            menu.findItem(IdRes.action_all_meanings).setVisible(
                    Prefs.genericMeanings == 2 &&
                    !TarotApp.isCatalog);

            menu.findItem(IdRes.action_key_meanings).setVisible(
                    Prefs.genericMeanings != 2);

        } else {

            item = menu.findItem(IdRes.action_wisdom);

            item.setVisible(!locked && Assets.listOfType("DESC").size() > 1 &&
                    !TarotApp.isSampler && !TarotApp.isStore &&
                    !TarotApp.isCatalog);

            menu.findItem(IdRes.action_all_meanings).setVisible(false);
            menu.findItem(IdRes.action_key_meanings).setVisible(false);
        }

        menu.findItem(IdRes.action_email).setVisible(false);
        item = menu.findItem(IdRes.action_text);
        // Text sharing applies only to spreads that are not in explore or catalog mode.
        item.setVisible(slot >= 0 && !explore && !TarotApp.isCatalog);

        menu.findItem(IdRes.action_image).setVisible(false);

        return true;
    }

	@Override
	protected void onResume() {

		super.onResume();
	    SoundPlayer.hold();

	    // Use a synthetic deck's own card descriptions, otherwise
	    // switch back to the default card descriptions.

	    String descID;

	    // This needs deckID in the settings, which both SpreadSession paths in onCreate are
	    // expected to provide.
	    if (((String)reading.settings.get("deckID")).startsWith("SYNTH-")) {
	        descID = (String)reading.settings.get("deckID");
	    } else {
	        descID = Assets.getDefaultId("DESC");
	    }

	    String previousID = (String)reading.settings.get("descID");

	    // A change of descriptions clears the session caches. The card is redrawn only once the
	    // first layout has run.
	    if (!previousID.equals(descID)) {

	        reading.settings.put("descID", descID);
	        reading.invalidateCaches();

		    if (viewWidth > 0) {
		        showCard(0);
		    }
	    }

	    // Record a single-card reading as complete if it's new.

        if (isOwner && slot >= 0 && reading.getSpread().getSlotCount() == 1) {

            Boolean locked = (Boolean)reading.settings.get("locked");
            Boolean complete = (Boolean)reading.settings.get("complete");

            if ((locked == null || !locked) &&
                    (complete == null || !complete)) {

                // Marking the reading complete makes this run at most once per unlocked
                // single-card reading, playing the voice for slot 0.
                reading.settings.put("complete", true);
                reading.getSpread().playVoice(this, 0);
            }
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("slot", slot);
        outState.putInt("offset", offset);
        outState.putInt("showing", showing);
        outState.putInt("wasShowing", wasShowing);
        outState.putString("journalText", journalText);
        outState.putString("questionText", questionText);
        outState.putBoolean("full", showFull);
        // Records a reversed card currently shown upright, so onCreate can restore that display
        // after recreation.
        outState.putBoolean("flipped", slot >= 0 && !reversed &&
                reading.getSpread().isReversed(slot));

        // Only owners save the reading map; other instances rebuild it from the intent.
        if (isOwner) {
            outState.putSerializable("reading", reading.toMap());
        }
    }
}
