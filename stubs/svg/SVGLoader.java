package svg;

import android.content.res.Resources;

import java.io.InputStream;

/**
 * Stand-in for the app's SVG loader (its SVG library is not served by any registry). Parsing is
 * handed on to AndroidSVG (com.caverock:androidsvg).
 */
public class SVGLoader {
    private com.caverock.androidsvg.SVG svg;

    public SVGLoader load(InputStream in) throws SVGParseException {
        try {
            svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * AndroidSVG opens the resource with openRawResource, so the SVG is a raw resource.
     */
    public SVGLoader loadResource(Resources res, int id) throws SVGParseException {
        try {
            svg = com.caverock.androidsvg.SVG.getFromResource(res, id);
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e.getMessage(), e);
        }
        return this;
    }

    public SVG build() {
        return new SVG(svg);
    }
}
