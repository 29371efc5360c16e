/*
 * Draws one screen of a BookModel page and turns taps into navigation commands for the reader
 * activity. A size change hands the text field size to the model. relayoutPage then advances the
 * bookmark by any pending screen count, lays out from the bookmark's offset and refreshes the
 * footer numbers. setModel has to come before the view is sized, since onSizeChanged calls the
 * model.
 */
package book;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;

import book.BookModel.Bookmark;
import app.ui.ViewUtils;

import com.misatra.tarot.BookReaderAct;

import java.lang.ref.WeakReference;

public class BookView extends View {
    private BookModel model;
    private WeakReference<BookReaderAct> activityRef;
    private int textWidth;
    private int textHeight;
    private Bookmark bookmark;
    /**
     * Screens to move at the next relayout; it keeps a request that arrives before the view has a
     * size.
     */
    private int pendingLines;
    private Spanned text;
    private TextLayout layout;
    private int pageNumber;
    private int pageCount;
    private Paint pagePaint;

    public BookView(BookReaderAct ctx) {
        super(ctx);
        activityRef = new WeakReference<BookReaderAct>(ctx);
        bookmark = new Bookmark(0, 0, 0);
        pagePaint = new Paint();
        pagePaint.setTextSize(ViewUtils.dpToPx(11));
        pagePaint.setColor(0xFF8B4513);
    }

    /**
     * Skipped until the view has width. The layout starts at the bookmark's screen offset and runs
     * to the page end, with the text field height.
     */
    private void relayoutPage() {
        if (textWidth <= 0)
            return;
        TextPaint textPaint = new TextPaint();
        model.applyTextStyle(textPaint);
        model.advance(bookmark, pendingLines);
        pendingLines = 0;
        setBackgroundColor(model.getPageColor(bookmark.page));
        text = model.getPageText(bookmark.page);
        layout = new TextLayout(text, bookmark.offset, text.length(),
                textPaint, textWidth, textHeight, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        updatePageInfo();
    }

    public void updatePageInfo() {
        pageNumber = model.getPageNumber(bookmark);
        pageCount = model.getTotalPages();
        invalidate();
    }

    public int charAtPoint(float x, float y) {
        if (layout == null)
            return -1;
        // Touch coordinates are shifted into layout space by removing padding and adding scroll.
        int line = layout.getLineForVertical((int) (y - getPaddingTop() + getScrollY()));
        if ((line < 0) || (line >= layout.getLineCount()))
            return -1;
        else
            return layout.getOffsetForHorizontal(line, x - getPaddingLeft() + getScrollX());
    }

    public void setBookmark(Bookmark bookmark, int lines) {
        this.bookmark.copyFrom(bookmark);
        pendingLines = lines;
        if (textWidth > 0) {
            relayoutPage();
            invalidate();
        }
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String msg;
        // Shows "--" while no number is known, and only the number while the total is unknown;
        // otherwise something like "8 of 42".
        if (pageNumber < 0)
            msg = "--";
        else
            msg = (pageCount < 0 ? ""+pageNumber : "" + pageNumber+" of "+pageCount);
        canvas.drawText(msg, (getWidth() - pagePaint.measureText(msg))/2f,
                getHeight() - ViewUtils.dpToPx(10), pagePaint);

        canvas.translate(getPaddingLeft(), getPaddingTop());
        // No layout exists while the view leaves no room for text.
        if (layout != null)
            layout.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        textWidth = w - getPaddingLeft() - getPaddingRight();
        textHeight = h - getPaddingTop() - getPaddingBottom();
        model.setViewSize(textWidth, textHeight);
        relayoutPage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int offset = charAtPoint(event.getX(), event.getY());
            if (offset >= 0) {
                // A link under the tap wins over the edge zones.
                URLSpan[] linkSpans = text.getSpans(offset, offset, URLSpan.class);
                if (linkSpans.length > 0) {
                    activityRef.get().handleLink(linkSpans[0].getURL());
                    return true;
                }
            }
            // The zone is 60 dp on large screens and 40 otherwise. Top left stops, top right opens
            // the contents, and other taps in the top band do nothing. The left and right edges
            // page back and forward.
            int edgeZone = ViewUtils.dpToPx((ViewUtils.isLargeScreen) ? 60 : 40);
            if (event.getY() < edgeZone) {
                if (event.getX() < edgeZone)
                    activityRef.get().handleLink("!STOP");
                if (event.getX() >= textWidth + getPaddingLeft() + getPaddingRight() - edgeZone)
                    activityRef.get().handleLink("#TOC");
                return true;
            }
            if (event.getX() < edgeZone)
                activityRef.get().handleLink("!PREV");
            else if (event.getX() + edgeZone >= getWidth())
                activityRef.get().handleLink("!NEXT");
        }
        // Every event is consumed, so the gesture's up event reaches this view.
        return true;
    }

    public void setModel(BookModel model) {
        this.model = model;
    }
}
