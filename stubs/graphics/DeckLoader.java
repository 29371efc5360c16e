package graphics;

import android.content.res.Resources;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

/**
 * Stand-in for the SVG loader that the app names graphics.DeckLoader (not served by any
 * registry). Parsing is handed on to AndroidSVG (com.caverock:androidsvg).
 */
public class DeckLoader {
    private SVG svg;

    public DeckLoader load(InputStream in) throws DeckParseException {
        try {
            svg = SVG.getFromInputStream(in);
        } catch (SVGParseException e) {
            throw new DeckParseException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * AndroidSVG opens the resource with openRawResource, so the SVG is a raw resource.
     */
    public DeckLoader loadResource(Resources res, int id) throws DeckParseException {
        try {
            svg = SVG.getFromResource(res, id);
        } catch (SVGParseException e) {
            throw new DeckParseException(e.getMessage(), e);
        }
        return this;
    }

    public Deck build() {
        return new Deck(svg);
    }
}
