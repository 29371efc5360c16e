/*
 * Lays an HTML string out as a StaticLayout and draws it itself, so links can be hit-tested
 * directly. setContent parses the HTML through HtmlColors with a Resolver for images.
 * getTextLayout rebuilds the layout lazily whenever it has been cleared or the width available
 * changes, resizing images first. The setters clear layout and invalidate, and onDraw,
 * getTotalHeight and the touch code all go through getTextLayout, so they agree on one layout.
 * pressedLink carries a touch from down to up.
 */
package book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;

import app.cards.Assets;
import app.cards.CardDeck;
import app.ui.RoundBarView;
import app.ui.ViewUtils;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

/**
 * Shows an HTML text with links and images, on rounded paper once a radius is set. Links go to
 * the listener; every other touch is left to the parents.
 */
public class CardTextView extends View {
    public interface CardTextListener {
        void onLinkClicked(String url);
    }

    private CardTextListener listener;
    private String basePath;
    private Spanned text = new SpannableString("");
    private StaticLayout layout;
    /**
     * The width layout was built at; any other width forces a rebuild.
     */
    private int layoutWidth;
    private int defaultWidth;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF paperRect = new RectF();
    private float radius;
    /**
     * The link under the current press; null when no link gesture is in progress.
     */
    private URLSpan pressedLink;

    /**
     * Resolves "CARDS/Cnn" to the current deck's card and any other name against the base path.
     */
    private class Resolver implements HtmlColors.ImageGetter {
        @Override
        public Drawable getDrawable(String imgName) {
            // Exactly 'CARDS/C' plus two digits: 'CARDS/C05' loads card 5 of the current deck at a
            // maximum height of 450 px.
            if (imgName.startsWith("CARDS/C") && (imgName.length() == 9)) {
                int card = Integer.parseInt(imgName.substring(7));
                Bitmap cardImg = CardDeck.getCurrentDeck().getCardBitmap(card, 450);
                return new BitmapDrawable(TarotApp.getAppResources(), cardImg);
            }
            return Assets.loadDrawable(basePath, imgName, false, 0);
        }
    }

    public CardTextView(Context context) {
        this(context, null);
    }

    public CardTextView(Context context, CardTextListener listener) {
        super(context);
        this.listener = listener;
        paperPaint.setColor(TarotApp.getColorSetting("paperColor"));
        setup();
    }

    /**
     * Takes the text style from the settings, as BookModel.applyTextStyle does.
     */
    public void setup() {
        // For example, a text scale of 1 at density 2 gives 36 px.
        textPaint.setTextSize(18f * BookModel.TEXT_SCALES[Prefs.fontSize] * ViewUtils.density);
        textPaint.setColor(ViewUtils.parseColor(TarotApp.getStringSetting("textColor")));
        textPaint.linkColor = ViewUtils.parseColor(TarotApp.getStringSetting("linkColor"));
        // Clearing layout makes the next getTextLayout rebuild with the new paint.
        layout = null;
        invalidate();
    }

    /**
     * Shows html; relative image names resolve against basePath.
     */
    public void setContent(String html, String basePath) {
        // Set before parsing, because the Resolver reads this field when images are fetched.
        this.basePath = basePath;
        text = HtmlColors.fromHtml(html, new Resolver(), null);
        layout = null;
        // A pending press refers to the old spans, so it is dropped.
        pressedLink = null;
        requestLayout();
        invalidate();
    }

    public void setHtml(String html, String basePath) {
        setContent(html, basePath);
    }

    public void loadHtml(String html, String basePath) {
        setContent(html, basePath);
    }

    /**
     * The width to lay the text out at while the view has none of its own.
     */
    public void setDefaultWidth(int width) {
        defaultWidth = width;
    }

    /**
     * Text height plus top and bottom padding.
     */
    public int getTotalHeight() {
        // Builds the layout if needed, so this works before the view has a width, using
        // defaultWidth.
        return getTextLayout().getHeight() + getPaddingTop() + getPaddingBottom();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setPaperColor(int color) {
        paperPaint.setColor(color);
        invalidate();
    }

    private StaticLayout getTextLayout() {
        // Width of the view, or defaultWidth while it has none, less horizontal padding; clamped
        // at 0 so StaticLayout never gets a negative width.
        int width = (getWidth() > 0 ? getWidth() : defaultWidth) - getPaddingLeft() - getPaddingRight();
        if (width < 0)
            width = 0;
        if ((layout == null) || (layoutWidth != width)) {
            // Images are shrunk to the text width, never enlarged. "@2x" images count at half
            // their pixel size, as in BookModel.
            for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
                Drawable img = span.getDrawable();
                String src = span.getSource();
                // An intrinsic width of 200 at density 2 gives 200 px with '@2x' in the source and
                // 400 px without it.
                float density = ((src != null) && src.contains("@2x") ? 0.5f : 1f) * ViewUtils.density;
                Point imgSize = new Point((int) (img.getIntrinsicWidth() * density),
                        (int) (img.getIntrinsicHeight() * density));
                float scale = ViewUtils.containScale(imgSize, new Point(width, imgSize.y));
                if (scale > 1f)
                    scale = 1f;
                // Adding 0.5 rounds to the nearest pixel. Bounds are set before the StaticLayout
                // is built so that it measures the resized images.
                img.setBounds(0, 0, (int) (imgSize.x * scale + 0.5), (int) (imgSize.y * scale + 0.5));
            }
            layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
            layoutWidth = width;
        }
        return layout;
    }

    /**
     * The link under a point in view coordinates, or null.
     */
    private URLSpan linkAt(float x, float y) {
        Layout textLayout = getTextLayout();
        // Moves the touch point into layout coordinates by removing the padding and adding the
        // scroll.
        int layoutY = (int) y - getPaddingTop() + getScrollY();
        float layoutX = x - getPaddingLeft() + getScrollX();
        if ((layoutY < 0) || (layoutY >= textLayout.getHeight()))
            return null;
        int line = textLayout.getLineForVertical(layoutY);
        // getOffsetForHorizontal snaps to the nearest character, so points left or right of the
        // line's text are rejected first; otherwise a link at a line's edge would catch them.
        if ((layoutX < textLayout.getLineLeft(line)) || (layoutX > textLayout.getLineRight(line)))
            return null;
        int offset = textLayout.getOffsetForHorizontal(line, layoutX);
        // A zero-length range finds spans that touch offset; the first one found wins.
        URLSpan[] links = text.getSpans(offset, offset, URLSpan.class);
        return links.length > 0 ? links[0] : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paper stays in place while the text scrolls under it.
        if (radius > 0) {
            canvas.save();
            // Translating by the scroll cancels the scroll on the canvas.
            canvas.translate(getScrollX(), getScrollY());
            RoundBarView.drawRoundBar(canvas, getWidth(), getHeight(), radius, paperPaint, paperRect);
            canvas.restore();
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The text is offset only by the padding, so it moves with the scroll.
        getTextLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forces a rebuild even when only the height changed.
        layout = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch that starts on a link is taken, so the parents' gesture listeners get
        // every other one.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            pressedLink = linkAt(event.getX(), event.getY());
            // A down off any link returns false, so this view gets no later events of that
            // gesture.
            return pressedLink != null;
        case MotionEvent.ACTION_UP:
            URLSpan link = pressedLink;
            pressedLink = null;
            // Fires only when the up lands on the same span as the down, so sliding off a link
            // cancels it.
            if ((link != null) && (link == linkAt(event.getX(), event.getY())) && (listener != null))
                listener.onLinkClicked(link.getURL());
            return link != null;
        case MotionEvent.ACTION_CANCEL:
            pressedLink = null;
            return false;
        default:
            // Moves and other actions keep the gesture only while a link is pressed.
            return pressedLink != null;
        }
    }
}
