package com.misatra.tarot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import book.BookView;

import org.junit.Test;

public class BookTest extends AppTestBase {
    private static ViewPager pager(BookReaderAct act) {
        return (ViewPager) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void dump(BookReaderAct act) {
        ViewPager p = pager(act);
        System.out.println("pager " + p.getWidth() + "x" + p.getHeight() + " scrollX=" + p.getScrollX() + " count=" + p.getAdapter().getCount());
        for (int i = 0; i < p.getChildCount(); i++) {
            BookView v = (BookView) p.getChildAt(i);
            System.out.println(" child " + i + " left=" + v.getLeft() + " page=" + v.getBookmark().page + " off=" + v.getBookmark().offset + " line=" + v.getBookmark().line);
        }
    }

    @Test
    public void manual() {
        Intent about = openFromMenu("About");
        System.out.println("about " + about + about.getExtras());
        AboutAct a = launch(about);
        System.out.println("about texts " + texts(a.getWindow().getDecorView()));
        Intent intent = tap(a, "Manual");
        System.out.println("intent " + intent + " " + intent.getExtras());
        BookReaderAct act = launch(intent);
        dump(act);
        System.out.println("title " + act.getActionBar().getTitle());
        shadowOf(act).clickMenuItem(app.cards.IdRes.tocId);
        idle(); dump(act);
        act.handleLink("#journal"); idle(); dump(act);
        shadowOf(act).clickMenuItem(app.cards.IdRes.tocId);
        idle(); dump(act);
        // swipe left
        ViewPager p = pager(act);
        long t = android.os.SystemClock.uptimeMillis();
        int y = p.getHeight() / 2;
        android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, 0, 250, y, 0);
        p.dispatchTouchEvent(e);
        for (int i = 1; i <= 10; i++) {
            e = android.view.MotionEvent.obtain(t, t + i * 10, 2, 250 - i * 20, y, 0);
            p.dispatchTouchEvent(e);
        }
        e = android.view.MotionEvent.obtain(t, t + 110, 1, 50, y, 0);
        p.dispatchTouchEvent(e);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        dump(act);
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(app.cards.IdRes.menuButtonId));
        android.widget.PopupMenu pm = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        System.out.println("popup " + pm);
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(app.cards.IdRes.optionTwoId));
        idle(); dump(act);
        System.out.println("font " + Prefs.fontSize);
        Prefs.setFontSize(1);
    }

    static CharSequence shown(View v) {
        try {
            java.lang.reflect.Field f = v.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return (CharSequence) f.get(v);
        } catch (Exception e) { throw new AssertionError(e); }
    }
    static book.CardTextView ctv(View v) {
        if (v instanceof book.CardTextView) return (book.CardTextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { book.CardTextView c = ctv(((ViewGroup) v).getChildAt(i)); if (c != null) return c; }
        return null;
    }

    @Test
    public void about() {
        Intent about = openFromMenu("About");
        AboutAct a = launch(about);
        System.out.println("CREDITS>>>" + shown(ctv(a.getWindow().getDecorView())) + "<<<");
        System.out.println("title " + a.getActionBar().getTitle());
        tap(a, "About");
        System.out.println("ABOUT>>>" + shown(ctv(a.getWindow().getDecorView())) + "<<<");
        System.out.println("title " + a.getActionBar().getTitle() + texts(a.getWindow().getDecorView()));
        android.text.Spanned sp = (android.text.Spanned) shown(ctv(a.getWindow().getDecorView()));
        for (android.text.style.URLSpan u : sp.getSpans(0, sp.length(), android.text.style.URLSpan.class)) System.out.println("link " + u.getURL());
        for (android.text.style.ImageSpan u : sp.getSpans(0, sp.length(), android.text.style.ImageSpan.class)) System.out.println("img " + u.getSource() + " " + u.getDrawable());
    }

    @Test
    public void render() {
        startMenu();
        String html = book.BookBuilder.render(app.cards.Assets.readText(app.cards.Assets.getFileName("Guide-BOOK")));
        System.out.println("HTML>>>" + html + "<<<");
        for (String t : new String[]{"\n\n", "", "<p>x</p>", "<div>\n\n</div>"}) {
            CharSequence sp = book.HtmlColors.fromHtml(t, null, null);
            System.out.println("SPAN[" + t.replace("\n","\\n") + "] -> [" + sp.toString().replace("\n","\\n") + "] len " + sp.length());
        }
    }

    @Test
    public void explore() {
        Intent intent = openFromMenu("More");
        System.out.println("intent " + intent + " " + intent.getExtras());
        BookReaderAct act = launch(intent);
        dump(act);
        act.handleLink("!NEXT");
        idle();
        dump(act);
        act.handleLink("!NEXT");
        idle();
        dump(act);
        act.handleLink("!PREV");
        idle();
        dump(act);
    }
}
