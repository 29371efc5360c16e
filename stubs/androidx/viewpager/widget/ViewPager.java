/*
 * Unlike androidx's ViewPager, this stub ignores padding, page margins and page widths, has no
 * edge effects, lets only the first pointer drive a drag, and does not save the current item in
 * the view's instance state.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import compat.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for androidx.viewpager.widget.ViewPager (androidx.viewpager:viewpager is served only
 * as an AAR from Google's Maven repository, which cannot be reached here). Only the members the
 * app uses: pages come from the adapter and lie side by side, one pager width each; a horizontal
 * swipe or setCurrentItem turns the page and tells the OnPageChangeListener.
 */
public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;
    private static final int SETTLE_DURATION = 300;
    private static final int MIN_FLING_DISTANCE_DP = 25;

    /** A page that the adapter has instantiated: its key and its position. */
    private static class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    private int curItem;
    private int offscreenPageLimit = 1;
    private OnPageChangeListener listener;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int minFlingDistance;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean dragging;
    /** The item being scrolled to after a swipe, or -1. */
    private int settleTarget = -1;

    private final Runnable settleStep = new Runnable() {
        public void run() {
            if (settleTarget < 0)
                return;
            scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), 0);
            if (scroller.isFinished())
                completeSettle();
            else
                ViewUtils.postOnAnimation(ViewPager.this, this);
        }
    };

    public ViewPager(Context context) {
        super(context);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledPagingTouchSlop();
        // androidx uses its own, higher minimum fling velocity rather than the system one, so
        // slower swipes count as flings here.
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        minFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setViewPager(null);
            this.adapter.startUpdate(this);
            for (ItemInfo ii : items)
                this.adapter.destroyItem(this, ii.position, ii.object);
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        curItem = 0;
        settleTarget = -1;
        if (adapter != null) {
            adapter.setViewPager(this);
            populate();
        }
        scrollTo(0, 0);
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Keeps the pages within limit of the current one instantiated (at least 1). */
    public void setOffscreenPageLimit(int limit) {
        if (limit < 1)
            limit = 1;
        if (limit != offscreenPageLimit) {
            offscreenPageLimit = limit;
            populate();
        }
    }

    /**
     * Turns to item at once and tells the listener. The item is clamped to the adapter's pages;
     * the current item does nothing.
     */
    public void setCurrentItem(int item) {
        // Once the pager has been laid out, androidx scrolls smoothly to the item; this stub
        // always jumps there.
        if ((adapter == null) || (adapter.getCount() <= 0))
            return;
        if (item < 0)
            item = 0;
        if (item >= adapter.getCount())
            item = adapter.getCount() - 1;
        if (item == curItem)
            return;
        settleTarget = -1;
        scroller.abortAnimation();
        curItem = item;
        populate();
        scrollTo(curItem * getWidth(), 0);
        setScrollState(SCROLL_STATE_IDLE);
        if (listener != null)
            listener.onPageSelected(item);
    }

    /**
     * Asks the adapter where each page now is: pages that are gone are destroyed, moved pages
     * keep their view, and the current item follows the current page.
     */
    void dataSetChanged() {
        int count = adapter.getCount();
        int newCurItem = curItem;
        boolean updating = false;
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED)
                continue;
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                if (!updating) {
                    adapter.startUpdate(this);
                    updating = true;
                }
                adapter.destroyItem(this, ii.position, ii.object);
                if (ii.position == curItem)
                    newCurItem = Math.max(0, Math.min(curItem, count - 1));
            } else if (ii.position != newPos) {
                if (ii.position == curItem)
                    newCurItem = newPos;
                ii.position = newPos;
            }
        }
        if (updating)
            adapter.finishUpdate(this);
        // When a data change moves the current item, androidx calls onPageSelected; this stub does
        // not.
        curItem = Math.max(0, Math.min(newCurItem, count - 1));
        populate();
        if (settleTarget < 0)
            scrollTo(curItem * getWidth(), 0);
        requestLayout();
    }

    /** Instantiates the pages within the limit around the current one and destroys the rest. */
    private void populate() {
        if (adapter == null)
            return;
        int first = Math.max(0, curItem - offscreenPageLimit);
        // androidx throws IllegalStateException when the adapter's count has changed without
        // notifyDataSetChanged; this stub does not check the count.
        int last = Math.min(adapter.getCount() - 1, curItem + offscreenPageLimit);
        adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if ((ii.position < first) || (ii.position > last)) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = first; pos <= last; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
        adapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items)
            if (ii.position == position)
                return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items)
            if (adapter.isViewFromObject(child, ii.object))
                return ii;
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null)
                child.layout(ii.position * width, 0, (ii.position + 1) * width, b - t);
        }
        if (!dragging && (settleTarget < 0))
            scrollTo(curItem * width, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if ((listener != null) && (width > 0))
            listener.onPageScrolled(l / width, (float) (l % width) / width, l % width);
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (listener != null)
                listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            // A touch during the settle animation catches the page where it is.
            if (settleTarget >= 0) {
                settleTarget = -1;
                scroller.abortAnimation();
                startDrag();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging)
                startDragPastSlop(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!dragging)
                stopTracking();
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((adapter == null) || (adapter.getCount() == 0))
            return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging)
                startDragPastSlop(ev);
            if (dragging) {
                int maxX = (adapter.getCount() - 1) * getWidth();
                int x = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                lastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getXVelocity();
                float pageOffset = (float) getScrollX() / getWidth();
                int target;
                // Without a fling, androidx turns the page only after a drag of more than 0.6 of a
                // page; this stub rounds at half a page.
                if ((Math.abs(velocity) > minFlingVelocity) && (Math.abs(ev.getX() - downX) > minFlingDistance))
                    target = (int) (velocity > 0 ? Math.floor(pageOffset) : Math.ceil(pageOffset));
                else
                    target = Math.round(pageOffset);
                // One page at a time, and never past the ends.
                target = Math.max(curItem - 1, Math.min(target, curItem + 1));
                target = Math.max(0, Math.min(target, adapter.getCount() - 1));
                dragging = false;
                stopTracking();
                settleTo(target);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                stopTracking();
                settleTo(curItem);
            }
            break;
        }
        return true;
    }

    /** Starts a drag once the finger has moved past the touch slop, more across than down. */
    private void startDragPastSlop(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // androidx starts a drag only when the move across is more than twice the move down and no
        // child can scroll that way; this stub needs only more across than down and checks no
        // children.
        if ((dx > touchSlop) && (dx > Math.abs(ev.getY() - downY))) {
            lastX = ev.getX();
            startDrag();
        }
    }

    private void startDrag() {
        dragging = true;
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void stopTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Scrolls to the target item; completeSettle makes it current when the scroll ends. */
    private void settleTo(int target) {
        settleTarget = target;
        int dx = target * getWidth() - getScrollX();
        if (dx == 0) {
            completeSettle();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // androidx scales the settle time with distance and fling velocity and uses its own
        // interpolator; this stub always takes the fixed duration with deceleration.
        scroller.startScroll(getScrollX(), 0, dx, 0, SETTLE_DURATION);
        ViewUtils.postOnAnimation(this, settleStep);
    }

    private void completeSettle() {
        int target = settleTarget;
        settleTarget = -1;
        scrollTo(target * getWidth(), 0);
        setScrollState(SCROLL_STATE_IDLE);
        // androidx calls onPageSelected when the settle starts; this stub calls it only when the
        // scroll has finished.
        if (target != curItem) {
            curItem = target;
            populate();
            // Last, since the listener may change the data set and the current item.
            if (listener != null)
                listener.onPageSelected(target);
        }
    }
}
