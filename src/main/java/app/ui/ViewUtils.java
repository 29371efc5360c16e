package app.ui;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import book.HtmlColors;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/////
// ViewUtils
/**
* Various utility functions.
*/

public abstract class ViewUtils {

	// Random number generator state:
	private static int rngState[];
	private static int rngIndex = -1;

	public static int bitCount(long i)
	{
		// Counts the bits within each 2-bit pair. The mask also drops the sign bit that >> copies
		// in.
		i = i - ((i >> 1) & 0x5555555555555555L);
		// Sums the pair counts into 4-bit groups.
		i = (i & 0x3333333333333333L) + ((i >> 2) & 0x3333333333333333L);
		// Sums into bytes, then the multiply gathers all byte sums into the top byte. The result
		// is 0 to 64, so -1L gives 64.
		return (int)((((i + (i >> 4)) & 0x0f0f0f0f0f0f0f0fL) * 0x0101010101010101L) >> 56);
	}

	public static int dpToPx(final int dp) {
		// density is 0 until initScreenSize() runs, so this returns 0 before then. With density
		// 2.0, 15 dp gives 30 px.
		return (int)((dp * density) + 0.5); // Convert to pixels
	}

	public static int parseColor(final String value)
	{
		// To allow CSS colors and the # Hex notation, we first query our CSS HTML color Map:
		final Integer htmlColor = HtmlColors.getColorMap().get(value.toLowerCase(Locale.US));
		if (htmlColor != null)
			return htmlColor;
		else if (value.length() >= 2 && value.charAt(0) == '#')
			return ViewUtils.parseHexColor(value.substring(1));
		else
			return 0xffffffff;
	}

	public static int parseHexColor(final String value)
	{
		// Similar to Integer.parseInt(value, 16), but allows overflow (from alpha channel)
		// and invalid characters:
		int color = 0;
		for (int i = 0; i < value.length(); i++) {
			// Parsing stops at the first non-alphanumeric character, keeping the digits read so
			// far.
			if (!Character.isLetter(value.charAt(i)) && !Character.isDigit(value.charAt(i)))
				break; // Abort if invalid character encountered
			if (Character.isDigit(value.charAt(i))) {
				color = (color << 4) + value.charAt(i) - '0';
			} else if (Character.isUpperCase(value.charAt(i))) {
				color = (color << 4) + value.charAt(i) - 'A' + 10;
			} else {
				color = (color << 4) + value.charAt(i) - 'a' + 10;
			}
		}
		// Ensure we set the alpha channel to 255 (opaque):
		return 0xff000000 | color;
	}

	public static boolean withinRadius(final int x, final int y, final int x2, final int y2, final int maxDist)
	{
		int deltaX = x - x2, deltaY = y - y2;
		return (deltaX * deltaX + deltaY * deltaY) <= (maxDist * maxDist);
	}

	public static int randomInt(final int n) {
		if (rngIndex < 0)
			seedRandom();

		// Map the raw value as unsigned int to [0, n):
		final double raw = nextRandomRaw();
		// 2.3283064365386963e-10 is 2^-32, so the unsigned value maps to [0, 1) and then to [0,
		// n).
		return (int)((raw < 0 ? raw + 4294967296.0d : raw) * 2.3283064365386963e-10 * n);
	}

	private static void seedRandom() {
		rngState = new int[16];
		int seed = (int)new Date().getTime();
		// Compute the seed from the timer function:
		int n = seed ^ (seed << 16);
		final Random rand = new Random();

		// Fill the array with pseudo-random ints from this:
		for (int i = 0; i < 16; i++) {
			n = ((n >> 30) ^ (1812433253 * n)) + i;
			rngState[i] = rand.nextInt() ^ n;
		}
		rngIndex = 0; // Assign the first index
		// Call the random function 1337 times to make sure it is properly initialized:
		for (int i = 0; i < 1337; i++)
			nextRandomRaw();
	}

	/**
	 * Returns null for a null stream, an unreadable header or a failed read. Once the header is
	 * read, the stream is closed either way.
	 */
	public static Object readObject(final InputStream is)
	{
		// Do nothing if no stream was specified:
		if (is == null)
			return null;

		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(is);
		} catch (Exception e) {
			return null;
		}

		Object value = null;
		// Deserialize the object:
		try {
			value = ois.readObject();
			ois.close();
			ois = null;
			is.close();
		} catch (Exception e) {
			// If an error occured, we just return what was read
		}

		try {
			// Close file:
			if (ois != null)
				ois.close();
			is.close();
		} catch (Exception e) {
		}
		return value;
	}

	private static int nextRandomRaw() {
		int n1 = rngState[rngIndex], n2 = rngState[(rngIndex + 13) & 15];
		final int mixed = (n1 << 16) ^ (n1 ^ n2) ^ (n2 << 15);

		n2 = rngState[(rngIndex + 9) & 15];
		n2 ^= (n2 >> 11) & 0x1fffff;
		n1 = mixed ^ n2;

		rngState[rngIndex] = n1;
		// Stepping by 15 with & 15 moves one slot backwards through the 16-entry state.
		rngIndex = (rngIndex + 15) & 15;
		final int n3 = rngState[rngIndex];
		rngState[rngIndex] = (mixed << 18) ^ (n1 ^ ((n1 << 5) & 0xda442d20) ^ (n3 ^ mixed) ^ (n3 << 2)) ^ (n2 << 28);
		return rngState[rngIndex];
	}

	/**
	 * Errors are swallowed, so callers get no signal that nothing was written. The stream is
	 * closed after writing.
	 */
	public static void writeObject(final Object value, final OutputStream os)
	{
		// Do nothing if no stream was specified:
		if (os == null)
			return;

		try {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			// Serialize the object:
			try {
				oos.writeObject(value);
				oos.close();
				oos = null;
				os.close();
			} catch (Exception e) {
				// If an error occurs, we just can't save the object
			}

			// Close file:
			if (oos != null)
				oos.close();
			os.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Picks the larger factor, so a scaled a covers b completely. For example, a 100x50 and b
	 * 200x200 give 4. Non-positive sizes give 1.
	 */
	public static float coverScale(final Point a, final Point b) {
		// Make sure we don't experience a division by zero:
		if (a.x <= 0 || a.y <= 0 || b.x <= 0 || b.y <= 0)
			return 1.0f;

		// Compute both scale factors:
		final float scaleX = (float)b.x / a.x;
		final float scaleY = (float)b.y / a.y;
		if (scaleX > scaleY) // Return the biggest scale factor
			return scaleX;
		else
			return scaleY;
	}

	/**
	 * Picks the smaller factor, so a scaled a fits inside b. The same example gives 2.
	 */
	public static float containScale(final Point a, final Point b) {
		// Make sure we don't experience a division by zero:
		if (a.x <= 0 || a.y <= 0 || b.x <= 0 || b.y <= 0)
			return 1.0f;

		// Compute both scale factors:
		final float scaleX = (float)b.x / a.x;
		final float scaleY = (float)b.y / a.y;
		if (scaleX < scaleY) // Return the smallest scale factor
			return scaleX;
		else
			return scaleY;
	}

	public static void initScreenSize(final Activity activity)
	{
		// Get screen size:
		final Display display = activity.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		// Holds min ≤ max regardless of orientation.
		screenMaxPx = screenMinPx = size.x; // Get screen width
		screenMaxPx = size.y;
		if (screenMaxPx < screenMinPx) {
			screenMaxPx = size.x;
			screenMinPx = size.y;
		}

		// Get screen density:
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		density = metrics.density;
		// Large screen: the smaller side is at least 480 dp
		isLargeScreen = (screenMinPx / density >= 480);
	}

	public static int screenMinPx;
	public static int screenMaxPx; // Screen sizes (in pixels)
	public static float density;
	public static boolean isLargeScreen;
}
