/*
 * Holds one static helper that forwards to String.trim, which strips every character at or below
 * U+0020.
 */
package app.cards;

/**
 * String helpers for the asset parsers.
 */
public class StringTools
{
	/** Strips leading and trailing spaces, tabs and line-break characters. */
	public static String trim(String s)
	{
		return s.trim();
	}
}
