package svg;

import android.graphics.Picture;
import android.graphics.RectF;

/**
 * Stand-in for the app's parsed SVG image (its SVG library is not served by any registry): the
 * document rendered once by AndroidSVG (com.caverock:androidsvg) into a Picture of its own size.
 */
public class SVG {
    private final Picture picture;

    SVG(com.caverock.androidsvg.SVG svg) {
        float w = svg.getDocumentWidth();
        float h = svg.getDocumentHeight();
        RectF viewBox = svg.getDocumentViewBox();
        // AndroidSVG would render a document without width and height at 512x512; the viewBox
        // gives its own size, or the missing side from the one given.
        if ((viewBox != null) && (viewBox.width() > 0) && (viewBox.height() > 0)) {
            if ((w <= 0) && (h <= 0)) {
                w = viewBox.width();
                h = viewBox.height();
            } else if (w <= 0) {
                w = h * viewBox.width() / viewBox.height();
            } else if (h <= 0) {
                h = w * viewBox.height() / viewBox.width();
            }
        }
        picture = ((w > 0) && (h > 0)) ? svg.renderToPicture((int) Math.ceil(w), (int) Math.ceil(h)) : null;
    }

    /**
     * The picture's own area, from (0, 0); null when the document gives no size.
     */
    public RectF getBounds() {
        return picture == null ? null : new RectF(0, 0, picture.getWidth(), picture.getHeight());
    }

    public Picture getPicture() {
        return picture;
    }
}
