/*
 * A holder class with no instances for the book renderer's extra span types. IndentSpan only
 * carries its indent for code that reads it back with getIndent.
 */
package book;

import android.text.style.ParagraphStyle;

/**
 * Spans of the book renderer that android.text.style has no counterpart for.
 */
public final class BookSpans {
    private BookSpans() {
    }

    /**
     * Marks a block quote with its indent. The margin itself comes from the LeadingMarginSpan set
     * over the same range, so this span adds none of its own.
     */
    public static class IndentSpan implements ParagraphStyle {
        private final int indent;

        public IndentSpan(int indent) {
            this.indent = indent;
        }

        public int getIndent() {
            return indent;
        }
    }
}
