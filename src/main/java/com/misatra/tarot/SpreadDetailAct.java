package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.DrawableIds;
import app.cards.ResourceIds;
import app.cards.Spread;

import book.CardTextView;

import app.ui.GestureTouchListener;
import app.ui.ViewUtils;

/**
 * Activity displaying the details of a tarot card spread:
 * a pane with the card slots, the selected slot highlighted,
 * and a text pane with the page of the selected slot or the
 * description of the whole spread.
 */
public class SpreadDetailAct extends Activity
            implements GestureTouchListener.GestureCallback, CardTextView.CardTextListener
{
	private int slot;
	private AbsoluteLayout cardLayout;
	private CardTextView contentView;
	private Spread spread;
	/** Layout width is needed for centering page numbers. */
	private int layoutWidth;
	/** Whether to place text below cards or beside. */
	private boolean textBelow;
	/** Saved layout dimensions when fixed for relayout. */
	private int layoutHeight;
	private int viewportHeight;
	/** Total scrollable height of text content. */
	private int totalHeight;
	/** Scrolling position of the text content. */
	private float scrollOffset;
	/** Card dimensions for displayed spread. */
	private Point cardSize;
	/** Factors to adjust position. */
	private float offsetX, offsetY;
	/**
	 * Returns true if the point lies within the card placed
	 * at the given position and rotated by the given angle.
	 */
	private boolean isPointInCard(int x, int y, PointF pos, float angle)
	{
		// Move the touch point into the card's own frame; rotating by the negative angle undoes
		// the card's rotation, so the plain half-width and half-height checks below apply.
		float[] pt = { x - pos.x, y - pos.y };
		if (angle != 0)
		{	// Move to origin and rotate to align.
			Matrix matrix = new Matrix();
			matrix.setRotate(-angle);
			matrix.mapPoints(pt);
		}
		// Bounds are inclusive, so a point exactly on the card's edge counts as a hit.
		int edge = cardSize.x / 2;
		if (pt[0] < -edge || pt[0] > edge) return false;
		edge = cardSize.y / 2;
		if (pt[1] < -edge || pt[1] > edge) return false;
		return true;
	}
	/**
	 * Builds one framed TextView per slot inside cardLayout. The spread's bounding box is centered
	 * and scaled to fit width by height. Adds views each time it runs, so it must run only once
	 * per activity.
	 */
	private void layoutCards(int width, int height)
	{
    	// Size the cards as if this was actual size. If the
    	// area is constrained, shrink down.
		float cornerRadius = ViewUtils.dpToPx(20);
		float[] outerR = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		ShapeDrawable rounded = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		rounded.getPaint().setColor(Color.DKGRAY);
		cardLayout.setBackgroundDrawable(rounded);
		Point p = CardDeck.getCurrentDeck().getCardPoint(100);
		cardSize = new Point(p.x, p.y);
		float ratio = ViewUtils.containScale(cardSize, new Point(100, 100));
		// Adding 0.5 rounds to the nearest pixel instead of truncating.
		cardSize = new Point((int) (cardSize.x * ratio + 0.5f), (int) (cardSize.y * ratio + 0.5f));
		// Now we're at 100% size. Compute the position of each one.
		RectF bbox = spread.computeLayoutBounds(cardSize.x, cardSize.y);
		// Adjust bounding box to be centered at origin:
		offsetX = -(bbox.left + bbox.right)/2;
		// These offsets shift every slot position later, both here and in itemAt. Both places must
		// use the same formula, or hits land on the wrong card.
		offsetY = -(bbox.top + bbox.bottom)/2;
		bbox.left += offsetX;
		bbox.right += offsetX;
		bbox.top += offsetY;
		bbox.bottom += offsetY;
		// Project into the dimensions of the card pane.
		ratio = ViewUtils.containScale(new Point((int) (bbox.right - bbox.left), (int) (bbox.bottom - bbox.top)), new Point(width, height));
		// Compound assignment on int truncates toward zero. The offsets are scaled by the same
		// ratio, so positions and card sizes stay in proportion.
		cardSize.x *= ratio;
		cardSize.y *= ratio;
		offsetX *= ratio;
		offsetY *= ratio;
		// Get positions of each slot.
		PointF pt = new PointF();
		// The inner corner radius scales with the cards, so small layouts get small corners.
		cornerRadius = 15 * ratio;
		float[] innerR = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		// labelNumber is the running label. It carries across slots and can be reset by a slot's
		// own number.
		int i, labelNumber = 1;
		for (i = 0; i < spread.getSlotCount(); ++i)
		{
			spread.getPosition(i, pt);
			// Spread positions are in card units; multiplying by card size gives pixels from the
			// pane center.
			pt.x = pt.x * cardSize.x + offsetX;
			pt.y = pt.y * cardSize.y + offsetY;
			float angle = spread.getAngle(i);
			if (spread.isReversed(i))
			{
				// A reversed card is turned by 180 and kept in (-180, 180]. For example, 90
				// becomes 270 and then -90, while 0 becomes 180 and stays.
				angle += 180;
				if (angle > 180) angle -= 360;
			}
			TextView tv = new TextView(this);
			// highlightCard looks views up by this same id, so the two must stay in step.
			tv.setId(i + 100); // For finding the view later when highlighting.
			tv.setGravity(Gravity.CENTER);
			// Half the card height for one-digit labels, a third once the number shown (the slot's
			// own, or else the running one) passes 9.
			float textSize = cardSize.y / ((spread.hasNumber(i) ? spread.getNumber(i) : labelNumber) > 9? 3 : 2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			final String text;
			if (spread.isFixedSlot(i))
			{
				text = "*";
			}
			else if (spread.isSignificator(i))
			{
				text = "S";
			}
			else
			{
				// An explicit slot number replaces the counter, and counting continues from it.
				if (spread.hasNumber(i))
					labelNumber = spread.getNumber(i);
				text = "" + labelNumber;
			}
			tv.setText(text);
			// Layer 0 must be the fill; highlightCard recolors layer 0 by index. Layer 1 is the
			// outline.
			Drawable[] layers = new Drawable[2];
			ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(innerR, null, null));
			rect.getPaint().setColor(Color.WHITE);
			layers[0] = rect;
			rect = new ShapeDrawable(new RoundRectShape(innerR, null, null));
			rect.getPaint().setStrokeWidth(ViewUtils.dpToPx(2));
			rect.getPaint().setColor(Color.BLACK);
			rect.getPaint().setStyle(Paint.Style.STROKE);
			layers[1] = rect;
			LayerDrawable frameLayer = new LayerDrawable(layers);
			tv.setBackgroundDrawable(frameLayer);
			
			tv.setRotation(angle);
			tv.setLayoutParams(new AbsoluteLayout.LayoutParams(cardSize.x, cardSize.y,
					width / 2 + (int) pt.x - cardSize.x / 2, height / 2 + (int) pt.y - cardSize.y / 2));
			cardLayout.addView(tv);
			
			// Combined, significator and fixed slots don't use up a number.
			if (!spread.isCombine(i) && !spread.isSignificator(i) && !spread.isFixedSlot(i))
				++labelNumber;
		}
		// Show initial card/page.
		showCard(slot);
	}
	/**
	 * Skips past any combined run starting at the current slot, then moves one further. After the
	 * last slot it wraps to -1, the spread description. From -1 the loop doesn't run and the
	 * result is slot 0.
	 */
	private void showNextCard()
	{
		int i = slot;
		while (i >= 0 && i < spread.getSlotCount() && spread.isCombine(i))
			++i;
		showCard(++i >= spread.getSlotCount()? -1 : i);
	}
	/**
	 * From 0 this goes to -1, the description. From -1 it wraps to the last slot, then walks back
	 * to the first slot of a combined group.
	 */
	private void showPreviousCard()
	{
		int i = slot - 1;
		if (i < -1) i = spread.getSlotCount() - 1;
		while (i > 0 && spread.isCombinedWithPrevious(i))
			--i;
		showCard(i);
	}
	/**
	 * Draws the current base slot, plus all that follow that
	 * are combined with the previous one, with a highlight color.
	 * To unhighlight just call with highlight=false.
	 * @param highlight true for the highlight color, false for white.
	 */
	private void highlightCard(boolean highlight)
	{
		// Slot -1 is the description and has no card to color. The loop also returns early when
		// views haven't been created yet.
		if (slot < 0) return;
		int i = slot;
		View tv;
		do
		{
			tv = cardLayout.findViewById(i + 100);
			if (tv == null) return;
			LayerDrawable lay = (LayerDrawable) tv.getBackground();
			ShapeDrawable front = (ShapeDrawable) lay.getDrawable(0);
			front.getPaint().setColor(highlight? 0xFFAC4FC6 : Color.WHITE);
			tv.invalidate();
			++i;
		}
		while (i < spread.getSlotCount() && spread.isCombinedWithPrevious(i));
	}
	/**
	 * Out-of-range values leave slot unchanged but still reload the text. Unhighlighting must come
	 * first, because highlightCard works on the current slot.
	 */
	private void showCard(int newSlot)
	{
		highlightCard(false);
    	if (newSlot >= -1 && newSlot < spread.getSlotCount())
    		slot = newSlot;
    	highlightCard(true);
    	String content;
    	if (slot >= 0 && slot < spread.getSlotCount())
    	{
    		content = spread.getSlotPageHtml(slot);
    	}
    	else
    	{
    		content = spread.getDescription();
    		// The slot list is shown only for spreads with more than one slot. Slots combined with
    		// the previous one get no line of their own.
    		if (spread.getSlotCount() > 1)
    		{
    			content += "<p>";
    			int labelNumber = 1;
    			for (int i = 0; i < spread.getSlotCount(); ++i)
    			{
    				if (spread.isCombinedWithPrevious(i))
    					continue;
    				final String num;
    				if (spread.isFixedSlot(i))
    					num = "*:";
    				else if (spread.isSignificator(i))
    					num = "S.";
    				else
    				{
    					if (spread.hasNumber(i))
    						labelNumber = spread.getNumber(i);
    					num = labelNumber + ".";
    					++labelNumber;
    				}
    				content += num + " " + spread.getSlotTitle(i) + "<br>\n";
    			}
    			content += "</p>\n";
    		}
    	}
    	content = DeckInfo.expandPlaceholders(content, SpreadDetailAct.this);
    	HashMap<String, Object> sheet = Assets.getEntry(spread.getId());
		contentView.setHtml(content, (String) sheet.get("path"));
		// Each new page starts scrolled to the top, with its height read fresh for scroll
		// clamping.
		scrollOffset = 0;
		contentView.setScrollY(0);
		totalHeight = contentView.getTotalHeight();
	}
	/**
	 * Return item id for touch point (similar to view id):
	 * 1 - text pane.
	 * 6 - card pane.
	 * Near the left edge of the screen 1 is added, near the
	 * right edge 2 is added.
	 * 9+ - card slot index + 9 for a touch on a card.
	 */
	@Override public int itemAt(int x, int y)
	{
		// The card pane center is (layoutWidth/2, 118dp) or (118dp, layoutHeight/2). 118dp is half
		// the 236dp passed to layoutCards, so these must change together.
		int deltaX = 0, deltaY = 0;
		int result = 0;
		if (textBelow)
		{
			if (y >= ViewUtils.dpToPx(240))
			{	// In lower pane.
				result = 1;
			}
			else
			{	// In upper pane.
				result=6;
				deltaX = x - layoutWidth/2;
				deltaY = y - ViewUtils.dpToPx(118);
			}
		}
		else
		{
			if (x >= ViewUtils.dpToPx(240))
			{	// In right pane.
				result = 1;
			}
			else
			{	// In left pane.
				result=6;
				deltaX = x - ViewUtils.dpToPx(118);
				deltaY = y - layoutHeight/2;
			}
		}
		// Test for hit on a card:
		if (result == 6)
		{
			// Quick distance check before the exact test.
			int radius = (int) (cardSize.y/2 * 1.4 + 0.5);
			PointF pos = new PointF();
			// Walks from the last slot, because later-added views draw on top; the topmost
			// overlapping card wins.
			for (int i = spread.getSlotCount()-1; i >= 0; --i)
			{
				spread.getPosition(i, pos);
				pos.x = pos.x * cardSize.x + offsetX;
				pos.y = pos.y * cardSize.y + offsetY;
				// The reversal's extra 180 degrees is left out here, since a rectangle turned 180
				// covers the same area.
				if (Math.abs((int) (pos.x + .5) - deltaX) < radius
				&&  Math.abs((int) (pos.y + .5) - deltaY) < radius
				&&  isPointInCard(deltaX, deltaY, pos, spread.getAngle(i)))
					return 9 + i;
			}
		}
		// Card hits have already returned, so edge zones never override a card. A touch within
		// 60dp of the left edge gives 2 or 7; one near the right edge gives 3 or 8.
		if (result == 1 || result == 6)
		{
			if (x < ViewUtils.dpToPx(60))
				++result;
			else if (x >= layoutWidth - ViewUtils.dpToPx(60))
				result += 2;
		}
		return result;
	}
	/**
	 * A swipe event occurred.
	 * @param itemId item where the swipe started.
	 * @param direction 1 - next slot, 3 - previous slot.
	 */
	@Override
	public void onSwipe(int itemId, int direction)
	{
		if (direction == 3)
			showPreviousCard();
		else if (direction == 1)
			showNextCard();
	}
	/**
	 * Handles a tap on an item returned by itemAt.
	 */
	@Override public void onSingleTap(int itemId)
	{
		switch (itemId)
		{
			case 0: break;
			case 2: case 5: case 7:
				// Left edge: previous slot.
				showPreviousCard();
				break;
			case 3: case 4: case 8:
				// Right edge: next slot.
				showNextCard();
				break;
			default:
				// Tapping any card of a combined group selects the group's first slot.
				if (itemId >= 9)
				{
					int i = itemId - 9;
					while (i > 0 && spread.isCombinedWithPrevious(i))
						--i;
					showCard(i);
				}
				break;
		}
	}
	@Override public void onDoubleTap(int itemId)
	{
	}
	/**
	 * Scrolls the text pane for touch types 1 to 3.
	 * @param type touch type
	 * @param deltaX horizontal distance
	 * @param deltaY vertical distance
	 * @param scale unused here
	 */
	@Override public void onScale(int type, float deltaX, float deltaY, float scale)
	{
		// The scroll offset stays within [0, totalHeight - viewportHeight]. For example, a total
		// of 1500 and a viewport of 600 give a maximum of 900.
		if ((type < 1) || (type > 3))
			return; // No pinch-zoom support for now, scrolling only.
		// Scroll the text by the vertical distance.
		if (totalHeight > viewportHeight)
		{
			scrollOffset -= deltaY;
			if (scrollOffset < 0) scrollOffset = 0;
			int maxScroll = totalHeight - viewportHeight;
			if (scrollOffset > maxScroll) scrollOffset = maxScroll;
			contentView.setScrollY((int) (scrollOffset + 0.5f));
		}
	}
	/**
	 * Scrolls the text pane like onScale.
	 */
	@Override public void onPan(int type, float deltaX, float deltaY)
	{
		onScale(type, deltaX, deltaY, 0);
	}
	@Override public void onRotate(int type, float deltaRadians)
	{
		// Not used in this card view.
	}
	@Override public void onScaleEnd(int type)
	{
		// Not used in this card view.
	}
	/**
	 * Rotation is not supported in this card view; two fingers scroll through onScale.
	 */
	@Override public boolean canRotate(int itemId)
	{
		return false;
	}
	/** 
	 * Called if a link in the content text is clicked.
	 * Launches http and https links as a browser intent,
	 * otherwise does nothing.
	 */
	@Override public void onLinkClicked(String url)
	{
		// Links with any other scheme are ignored.
		if (url.startsWith("http://") || url.startsWith("https://"))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
    /** This is the main entrance for the activity. */
    @SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	ViewUtils.initScreenSize(this);
		String id = getIntent().getStringExtra("com.misatra.tarot.spread");
    	spread = Spread.fromId(id);
    	// -1 means the spread description rather than a slot.
    	if (savedInstanceState != null)
    		slot = savedInstanceState.getInt("slot", -1);
    	else
    		slot = -1;
    	
    	final LinearLayout view = new LinearLayout(this);
    	view.setBackgroundColor(Color.BLACK);
    	GestureTouchListener gest = new GestureTouchListener(this);
		view.setOnTouchListener(gest);
		setContentView(view);
		cardLayout = new AbsoluteLayout(this);
		view.addView(cardLayout);

        contentView = new CardTextView(this, this);
        int padding = ViewUtils.dpToPx(10);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setRadius(ViewUtils.dpToPx(20));
		// Text height depends on the view's size, so it is re-read after every layout change.
		View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				totalHeight = contentView.getTotalHeight();
			}
		};
		contentView.addOnLayoutChangeListener(listener);
		
		int paperColor = TarotApp.getColorSetting("paperColor");
		String desc = spread.getDescription();
		int idx = desc.indexOf("<chapter paperColor=#");
		if (idx >= 0)
		{
			// 21 is the length of "<chapter paperColor=#". The six hex digits are used only when
			// at least one more character follows them.
			idx = idx + 21;
			if ((idx + 6) < desc.length())
				paperColor = ViewUtils.parseHexColor(desc.substring(idx, idx+6));
		}
		contentView.setPaperColor(paperColor);
		
		view.addView(contentView);
		// Large screen: add a button bar.
		if (ViewUtils.isLargeScreen)
		{
			LinearLayout.LayoutParams lp;
	        final LinearLayout btns = new LinearLayout(this);
	        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(44));
			btns.setLayoutParams(lp);
			btns.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView ib = new ImageView(this);
			ib.setImageResource(DrawableIds.leftIcon);
			ib.setScaleType(ImageView.ScaleType.CENTER);
			lp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(44), ViewUtils.dpToPx(44));
			ib.setLayoutParams(lp);
			btns.addView(ib);
			
			View sp = new View(this);
			lp = new LinearLayout.LayoutParams(0, 0);
			lp.weight = 1;
			sp.setLayoutParams(lp);
			btns.addView(sp);
			
			ib = new ImageView(this);
			ib.setImageResource(DrawableIds.rightIcon);
			ib.setScaleType(ImageView.ScaleType.CENTER);
			lp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(44), ViewUtils.dpToPx(44));
			ib.setLayoutParams(lp);
			btns.addView(ib);

			view.addView(btns);
		}
		
    	// Use this listener to set up the layout *after* display bounds are set.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			@SuppressWarnings("deprecation")
			@Override public void onGlobalLayout()
			{
				// Removed on the first call, so the layout and layoutCards run only once.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				layoutWidth = view.getWidth();
				layoutHeight = view.getHeight();
				// The text goes below the cards on large screens or when the view is
				// taller than wide.
				if (ViewUtils.isLargeScreen || layoutHeight > layoutWidth)
		    	{	// Put text below cards.
					textBelow = true;
					view.setOrientation(LinearLayout.VERTICAL);
					cardLayout.setPadding(0, 0, 0, ViewUtils.dpToPx(4));
					LinearLayout.LayoutParams lp;
			        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(240));
					cardLayout.setLayoutParams(lp);
					// The viewport excludes the 240dp card pane and, on large screens, the 44dp
					// button bar.
					viewportHeight = layoutHeight - ViewUtils.dpToPx(240);
					if (ViewUtils.isLargeScreen) viewportHeight -= ViewUtils.dpToPx(44);
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							0 /*ignored*/);
					lp.weight = 1;
					contentView.setLayoutParams(lp);
		        	// 236dp is the 240dp pane less its 4dp padding.
		        	layoutCards(layoutWidth, ViewUtils.dpToPx(236)); // Use nearly full width.
		    	}
		    	else
		    	{	// Put text beside cards.
					textBelow = false;
		    		view.setOrientation(LinearLayout.HORIZONTAL);
		    		cardLayout.setPadding(0, 0, ViewUtils.dpToPx(4), 0);
		    		LinearLayout.LayoutParams lp;
			        lp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(240), LinearLayout.LayoutParams.MATCH_PARENT);
					cardLayout.setLayoutParams(lp);
					viewportHeight = layoutHeight;
		        	lp = new LinearLayout.LayoutParams(layoutWidth - ViewUtils.dpToPx(240), LinearLayout.LayoutParams.MATCH_PARENT);
					contentView.setLayoutParams(lp);
		        	layoutCards(ViewUtils.dpToPx(236), layoutHeight); // Use nearly full width.
		    	}
			}
        });
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = Assets.getLocalizedValue(Assets.getEntry(id), "shortTitle");
        if (title != null && !ViewUtils.isLargeScreen)
        	actionBar.setTitle(title);
        else
        	actionBar.setTitle(Assets.getTitle(Assets.getEntry(id)));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Id 9000 is the description and 9001+i is slot i; orders 10*(1+i) keep slots after the
        // description.
        menu.add(Menu.NONE,9000, 0, getString(ResourceIds.description));
        for (int i = 0; i < spread.getSlotCount(); ++i)
        {
        	if (spread.isCombinedWithPrevious(i)) continue;
        	String title = spread.getSlotTitle(i);
        	menu.add(Menu.NONE, 9001 + i, 10 * (1 + i), title);
        }
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
    	int index = item.getItemId();
    	// Only ids for the first 100 slots are accepted here.
    	if (index >= 9001 && index < 9101)
    	{
    		showCard(index - 9001);
    		return true;
    	}
        switch(index)
        {
        	case 9000:
        		showCard(-1);
        		return true;
        	case android.R.id.home:
            	finish();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Stored as a boxed Integer, which getInt in onCreate reads back.
    	outState.putSerializable("slot", slot);
    }
}
