package svg;

/**
 * Stand-in for the app's SVG loader's parse exception (the loader itself is not served by any
 * registry). Wraps AndroidSVG's SVGParseException.
 */
public class SVGParseException extends Exception {
    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
