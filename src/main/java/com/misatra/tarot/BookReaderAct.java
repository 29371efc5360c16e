/*
 * Pages through a book asset with a ViewPager that only ever holds three reusable BookView pages:
 * previous, current and next. When the user swipes to a neighbour, BookPagerAdapter rotates these
 * views and refills the one that wrapped around. It then recomputes how many pager items exist and
 * where the first one sits, so the current page is always the selected item. goToBookmark and the
 * page-change listener both re-center the pager under the pageChangeDepth guard, so their own
 * setCurrentItem calls are not taken as swipes. The reading position is read from preferences
 * keyed by the asset id in onCreate and written back in onPause.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cards.Assets;
import app.cards.IdRes;
import app.cards.MenuRes;
import app.ui.ViewUtils;

import book.BookModel;
import book.BookModel.Bookmark;
import book.BookView;

/**
 * Receives page-ready and pages-changed callbacks from the BookModel it creates in onCreate.
 */
public class BookReaderAct extends Activity implements BookModel.PageListener {
    private String assetId;
    private BookModel bookModel;
    /**
     * Shared with the adapter: advancePages copies the current view's bookmark into it, and
     * onPause persists it.
     */
    private Bookmark currentBookmark;
    private ViewPager pager;
    private BookPagerAdapter pagerAdapter;
    /**
     * Greater than zero while this class itself moves the pager; onPageSelected ignores any
     * selection made meanwhile.
     */
    private int pageChangeDepth;

    @Override
    public void onPageReady(int pageNo)
    {
        // Only the page being read triggers a refresh; pages laid out in the background are
        // skipped.
        if (currentBookmark.page == pageNo) {
            // The current page changed, refresh the page views.
            pagerAdapter.updatePageInfo();
        }
    }

    @Override
    public void onPagesChanged()
    {
        pagerAdapter.updatePageInfo();
    }

    public void goToBookmark(Bookmark bookmark)
    {
        // showBookmark fills all three views around the bookmark and returns the adapter offset;
        // selecting 1 - position then lands on the current view, which is item 1 mid-book or item
        // 0 when isAtStart holds.
        pageChangeDepth++;
        int position = pagerAdapter.showBookmark(bookmark);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(1 - position);
        pageChangeDepth--;
    }

    public void handleLink(String link)
    {
        // A link of # plus at least one more character jumps to that anchor; an anchor the model
        // cannot find does nothing.
        if (link != null && link.length() > 1 && link.charAt(0) == '#') {
            Bookmark bookmark = bookModel.findAnchor(link.substring(1));
            if (bookmark != null) goToBookmark(bookmark);

        } else if (link != null && link.startsWith("!")) {
            // !STOP closes the reader, !PREV selects item 0, and !NEXT selects item 1 at the start
            // of the book (no previous item exists there) or item 2 otherwise. At the start, !PREV
            // selects the current view, which onPageSelected treats as no move.
            if (link.equals("!STOP")) finish();
            if (link.equals("!PREV")) {
                pager.setCurrentItem(0);
            } else
            if (link.equals("!NEXT")) {
                pager.setCurrentItem(!bookModel.isAtStart(currentBookmark) ? 2 : 1);
            }

        } else if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browser);
        }
    }

    // Applies the preferences in the popup menu.
    public void applyMenuOption(int entry)
    {
        // setFontSize reports whether the new size needs fresh layout; only then is the book
        // relaid out and the same bookmark shown again, so the reader stays at the same spot.
        boolean relayout = Prefs.setFontSize(entry);
        if (relayout) {
            bookModel.relayout();
            goToBookmark(currentBookmark);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewUtils.initScreenSize(this);

        assetId = getIntent().getStringExtra("com.misatra.tarot.assetid");
        if (assetId == null) {
            assetId = Assets.getDefaultId("BOOK");
        }

        bookModel = new BookModel(this, assetId);
        bookModel.setListener(this);

        // Starts at 0,0,0, then is overwritten with the position saved for this asset.
        currentBookmark = new Bookmark(0, 0, 0);
        currentBookmark.unpack(Prefs.getLongPref(assetId));

        pageChangeDepth = 0;
        pager = new ViewPager(this);
        pagerAdapter = new BookPagerAdapter();
        // The views are built before setAdapter, so the pager has pages to instantiate right away.
        pagerAdapter.createPages(this);
        pager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three page views attached whichever item is selected.
        pager.setOffscreenPageLimit(2);        

        // Listen for page change events.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float pPos, int pOff) { }

            @Override
            public void onPageSelected(int position)
            {
                // Ignore page changes caused by our own setCurrentItem calls.
                if (pageChangeDepth > 0) return;

                // Nothing to do when the center page is selected.
                int offset = pagerAdapter.getPosition() + position;
                // Example: mid-book position is 0, so item 0 gives offset 0 (back) and item 2
                // gives offset 2 (forward); at the start position is 1, so item 0 is the current
                // view (offset 1) and item 1 is the next.
                if (offset == 1) return;

                // Now, it is clear that it is a real forward or
                // backward movement by page number.
                pageChangeDepth++;
                // Rotates the views; notifyDataSetChanged then makes the pager ask getItemPosition
                // for their new indices before the selection returns to the current view.
                position = pagerAdapter.advancePages(position);
                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(1 - position);
                pageChangeDepth--;
            }
        });


        setContentView(pager);

        // Properly position screens after layout is computed first time,
        // saved page has to be in the center.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() { // Executed just once after open.
                // Removing the listener first makes this body run once.
                pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Only a bookmark at the end of the book is re-centered here; other positions keep
                // the placement made at the end of onCreate.
                if (!bookModel.isAtEnd(currentBookmark))
                    return;

                // Properly position screens after layout, saved page
                // has to be in the center.
                goToBookmark(currentBookmark);
            }
        });

        // Display the text in the center, restoring saved position
        // will be done once the pager has the layout established.
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(bookModel.title);
        goToBookmark(currentBookmark);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(MenuRes.bookMenu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        bookModel.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle local menu items.
        int itemId = item.getItemId();
        // When the home button is pressed, exit the book reader.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // For the contents, go to the table of contents.
        if (itemId == IdRes.tocId) {
            // The contents item reuses the anchor path with the anchor TOC.
            handleLink("#TOC");
            return true;
        }
        if (itemId == IdRes.menuButtonId) {
            // When the menu button is pressed, show the popup menu.
            View menuItem = findViewById(IdRes.menuButtonId);
            PopupMenu popup = new PopupMenu(this, menuItem);
            popup.inflate(MenuRes.popupMenu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    int id = item.getItemId();
                    if (id == IdRes.optionZeroId) {
                        applyMenuOption(0);
                    } else if (id == IdRes.optionOneId) {
                        applyMenuOption(1);
                    } else if (id == IdRes.optionTwoId) {
                        applyMenuOption(2);
                    }
                    return true;
                }
            });
            popup.show();
            return true;
        }

        // All other menu options: submenus, action buttons.
        Toast.makeText(this, "Action " + item.getItemId(), Toast.LENGTH_SHORT).show();
        // Unhandled items show a short toast with their id and then fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Keyed by asset id, so each book reopens at its own last position.
        Prefs.putLongPref(assetId, currentBookmark.pack());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    // Manages previous page, current page and next page.
    private class BookPagerAdapter extends PagerAdapter {
        /**
         * Three views recycled in turn; none is recreated after createPages.
         */
        private BookView prevPage;
        private BookView currPage;
        private BookView nextPage;

        // Slot offset of the first pager item.
        private int position;
        // Number of real pages.
        private int count;

        /**
         * pageNo is the selected pager item. Swiping to the next slot rotates the views forward,
         * and swiping to the previous slot rotates them backward; the view that wraps around gets
         * the content beside the new current page. count and position are then recomputed: 3 and 0
         * mid-book, 2 and 1 when isAtStart holds, and one less count when isAtEnd holds, so a
         * one-page book ends at 1 and 1.
         */
        public int advancePages(int pageNo)
        {
            // Change the previous and current page contents.
            if (count == 3 && pageNo == 2 || count == 2 && pageNo == 1) {
                // Rotate the pages forward.
                BookView oldPrev = prevPage;
                prevPage = currPage;
                currPage = nextPage;
                nextPage = oldPrev;

                // Set the next page for visible content.
                nextPage.setBookmark(currPage.getBookmark(), 1);
            }

            if (position == 0 && pageNo == 0) {
                // Rotate the pages backward.
                BookView oldNext = nextPage;
                nextPage = currPage;
                currPage = prevPage;
                prevPage = oldNext;

                // Set the previous page for visible content.
                prevPage.setBookmark(currPage.getBookmark(), -1);
            }

            count = 3;
            position = 0;
            Bookmark bookmark = currPage.getBookmark();
            currentBookmark.copyFrom(bookmark);
            if (bookModel.isAtStart(bookmark)) {
                count = 2;
                position = 1;
            }
            if (bookModel.isAtEnd(bookmark)) {
                count--;
            }

            return position;
        }

        /**
         * count 3 with pageNo 1 matches neither rotation, so advancePages only recomputes count
         * and position for the new current page.
         */
        public int showBookmark(Bookmark bookmark)
        {
            prevPage.setBookmark(bookmark, -1);
            currPage.setBookmark(bookmark, 0);
            nextPage.setBookmark(bookmark, 1);
            count = 3;
            return advancePages(1);
        }

        public void updatePageInfo()
        {
            if (prevPage != null) prevPage.updatePageInfo();
            if (currPage != null) currPage.updatePageInfo();
            if (nextPage != null) nextPage.updatePageInfo();
        }

        public int getPosition()
        {
            return position;
        }

        public void createPages(BookReaderAct activity)
        {
            // Builds views for offsets -1, 0 and 1 around currentBookmark and assigns them to
            // previous, current and next.
            for (int i = -1; i < 2; ++i) {
                BookView pageView = new BookView(activity);
                pageView.setBookmark(currentBookmark, i);
                // Bottom padding is 12 dp larger than the other sides on both screen sizes.
                int pad = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 35 : 20);
                int bpad = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 47 : 32);
                pageView.setPadding(pad, pad, pad, bpad);
                pageView.setModel(bookModel);
                switch (i) {
                case -1:
                    prevPage = pageView;
                    break;
                case 0:
                    currPage = pageView;
                    break;
                case 1:
                    nextPage = pageView;
                    break;
                }
            }

            count = 3;
            advancePages(1);
        }

        @Override
        public int getCount()
        {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index)
        {
            BookView page;
            // index + position gives the slot: 0 is previous, 2 is next, anything else is current.
            // Example: at the start position is 1, so item 0 is current and item 1 is next.
            switch (index + position) { // Position in ViewPager.
            case 0:
                page = prevPage;
                break;
            case 2:
                page = nextPage;
                break;
            default:
                page = currPage;
                break;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int index, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Tells the pager where each page view now sits.
            BookView page = (BookView) object;
            // The previous view has an index only when position is 0, and the current view sits at
            // 1 - position. The next view is dropped when only one item exists or at the end
            // mid-book (count 2, position 0); otherwise it sits at 2 - position.
            if (page == prevPage) {
                return position == 0 ? 0 : POSITION_NONE;
            } else if (page == currPage) {
                return 1 - position;
            } else if (page == nextPage) {
                if (count == 1 || count == 2 && position == 0)
                    return POSITION_NONE;
                return 2 - position;
            } else {
                return 1 - position;
            }
        }

        @Override
        public void finishUpdate(View arg0) {}
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}
        @Override
        public Parcelable saveState()
        {
            // No pager state is saved; the reading position lives in preferences.
            return null;
        }
        @Override
        public void startUpdate(View arg0) {}
    }
}
