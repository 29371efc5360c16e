/*
 * Lets callers split text into pages: build one layout from start at the page height, then begin
 * the next page at getLineStart(getLineCount()). Only the line count is trimmed; the rest of the
 * StaticLayout is unchanged.
 */
package book;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A StaticLayout of text[start, end) that keeps only the lines lying wholly within the given
 * height. getLineCount() counts those lines, so getLineStart(getLineCount()) is the offset of the
 * first character that does not fit, and draw() draws only the lines that fit.
 */
public class TextLayout extends StaticLayout {
    private int fitLines;
    private boolean fitted;

    public TextLayout(CharSequence text, int start, int end, TextPaint paint, int width, int height,
            Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad) {
        super(text, start, end, paint, width, align, spacingMult, spacingAdd, includePad);
        int lines = super.getLineCount();
        // Counts the leading lines whose bottom fits: bottoms of 20, 40 and 60 with height 50 give
        // 2. A height below the first bottom gives 0.
        while ((fitLines < lines) && (getLineBottom(fitLines) <= height))
            fitLines++;
        fitted = true;
    }

    @Override
    public int getLineCount() {
        // Until the constructor has counted the lines, StaticLayout sees all of its lines.
        return fitted ? fitLines : super.getLineCount();
    }
}
