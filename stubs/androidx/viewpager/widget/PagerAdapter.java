/*
 * androidx passes this on to a deprecated instantiateItem(View, int), which throws; this stub has
 * no such overload and throws at once.
 */
package androidx.viewpager.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.viewpager.widget.PagerAdapter (androidx.viewpager:viewpager is served
 * only as an AAR from Google's Maven repository, which cannot be reached here). Only the members
 * the app uses: the pager asks it for its pages and is told of changes by notifyDataSetChanged.
 */
public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private ViewPager viewPager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Called before a batch of instantiateItem and destroyItem calls. */
    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }

    /** Creates the page for position, adds its view to the container and returns its key. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    /** Removes the page with this key from the container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    /** Called after a batch of instantiateItem and destroyItem calls. */
    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }

    @Deprecated
    public void startUpdate(View container) {
    }

    @Deprecated
    public void finishUpdate(View container) {
    }

    /**
     * The new position of the page with this key after a data change, POSITION_UNCHANGED if it
     * has not moved, or POSITION_NONE if it is gone.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Makes the attached pager update its pages at once. */
    public void notifyDataSetChanged() {
        // androidx also notifies its registered DataSetObservers; this stub tells only the one
        // attached pager.
        if (viewPager != null)
            viewPager.dataSetChanged();
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
