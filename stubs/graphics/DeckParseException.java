package graphics;

/**
 * Stand-in for the SVG loader's parse exception that the app names graphics.DeckParseException
 * (the loader itself is not served by any registry). Wraps AndroidSVG's SVGParseException.
 */
public class DeckParseException extends Exception {
    public DeckParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
