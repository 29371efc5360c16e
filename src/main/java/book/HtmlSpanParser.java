/*
 * Converts an HTML string into styled Android text by running the TagSoup SAX parser with this
 * object as its content handler. A start tag places a zero-length marker object at the current end
 * of the output builder, and characters() appends whitespace-collapsed text after it. The matching
 * end tag finds the last marker of the same class, removes it, and sets real styling spans from
 * the marker's start to the current end. Block elements also add separating newlines and carry a
 * CssStyle parsed from their style attribute. The list fields are shared between the ul, ol and li
 * start and end handlers. parse() drives the reader and then adjusts paragraph spans to line
 * boundaries.
 */
package book;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ParagraphStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import app.ui.ViewUtils;
import book.BookSpans.IndentSpan;

/**
 * An HTML-to-Spanned converter built on TagSoup.  It supports a very limited set of inline CSS.
 */
class HtmlSpanParser implements ContentHandler
{
	/**
	 * Indexed by heading level, which is the digit minus '1', so h1 uses 1.5 and h6 uses 1.0.
	 */
	private static final float [] HEADING_SCALES = { 1.5F, 1.4F, 1.3F, 1.2F, 1.1F, 1.0F };

	/**
	 * Created in the constructor; if creation throws, it stays null.
	 */
	private XMLReader reader;
	private HtmlColors.ImageGetter imageGetter;
	private String html;

	/**
	 * Every handler appends to this single builder, and parse() returns it.
	 */
	private SpannableStringBuilder output;
	/**
	 * Index of the innermost open list in listTypes and listCounters; -1 means no list is open.
	 */
	private int listDepth = -1;
	/**
	 * List marker codes per nesting level, using CssStyle.listStyle's codes: 1 none, 2 bullet, 3
	 * decimal. pushListLevel grows it.
	 */
	private int [] listTypes = new int [12];
	/**
	 * Item count per level, incremented at each li start, so it holds the 1-based number of the
	 * current item.
	 */
	private int [] listCounters = new int [12];

	/**
	 * True between title start and end tags, while characters() drops all text.
	 */
	private boolean inTitle;
	
	/**
	 * The TagSoup parser is loaded by class name; if that throws SAXException, the exception is
	 * dropped and reader is left null.
	 */
	public HtmlSpanParser(String html, HtmlColors.ImageGetter imageGetter, HtmlColors.TagHandler tagHandler)
	{
		this.html = html;
		this.output = new SpannableStringBuilder();
		this.imageGetter = imageGetter;

		try {
			reader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
		} catch (SAXException e)
		{
		}
	}

	/**
	 * Optional '-' sign, then the prefix picks the base: "0x" or "0X" is hex, "#" is hex, a
	 * leading "0" is octal, anything else is decimal. Examples: "#ff8000" gives 16744448, "-0x10"
	 * gives -16, "017" gives 15. defaultValue is returned only for null; bad digits throw
	 * NumberFormatException from Integer.parseInt, which parseColor catches.
	 */
	static public final int parseNumber(CharSequence s, int defaultValue)
	{
		if (s == null)
			return defaultValue;
		String str = s.toString();

		int base = 10;
		int length = str.length();
		int i = 0;
		int sign = 1; 

		if ('-' == str.charAt(0))
		{
			sign = -1;
			i++;
		}

		if ('0' == str.charAt(i))
		{
			// Hex or octal number
			if (i == length - 1)
				return 0;

			char ch = str.charAt(i + 1);
			if ('x' == ch || 'X' == ch)
			{
				// Hex
				base = 16;
				i += 2;
			} else
			{
				// Octal
				base = 8;
				i += 1;
			}
		} else
		{
			if ('#' == str.charAt(i))
			{
				base = 16;
				i++;
			}
		}
		// The sign is applied after parsing, so "-#10" gives -16.
		return Integer.parseInt(str.substring(i), base) * sign;
	}

	/**
	 * Closes an inline element: the last marker of classType gives the start, and newSpan covers
	 * the text appended since. An empty element (start equals end) only loses its marker.
	 * findLastSpan is what pairs this end tag with the innermost open tag of the same class.
	 */
	private static void applySpan(SpannableStringBuilder ssb, Class classType, Object newSpan)
	{
		int index = ssb.length();
		Object span = findLastSpan(ssb, classType);
		int begin = ssb.getSpanStart(span);
		ssb.removeSpan(span);

		if (begin != index)
			ssb.setSpan(newSpan, begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * An a tag without href keeps a null url, so its marker is removed and no URLSpan is set.
	 */
	private static void applyLink(SpannableStringBuilder ssb)
	{
		int index = ssb.length();
		Object span = findLastSpan(ssb, LinkTag.class);
		int begin = ssb.getSpanStart(span);
		ssb.removeSpan(span);

		if (begin != index)
		{
			LinkTag linkTag = (LinkTag) span;
			if (linkTag.url != null)
				ssb.setSpan(new URLSpan(linkTag.url), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void applyFont(SpannableStringBuilder ssb)
	{
		int index = ssb.length();
		Object span = findLastSpan(ssb, FontTag.class);
		int begin = ssb.getSpanStart(span);
		ssb.removeSpan(span);

		if (begin != index)
		{
			FontTag fontTag = (FontTag) span;

			if (!TextUtils.isEmpty(fontTag.color))
			{
				if (fontTag.color.startsWith("@"))
				{
					Resources res = Resources.getSystem();
					String name = fontTag.color.substring(1);
					int colorRes = res.getIdentifier(name, "color", "android");
					if (colorRes != 0)
					{
						ColorStateList colors = res.getColorStateList(colorRes);
						ssb.setSpan(new TextAppearanceSpan(null, 0, 0, colors, null), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
				{
					int c = parseColor(fontTag.color);
					// parseColor reports failure as -1. "#rrggbb" parses to 0x00rrggbb, so the
					// alpha byte is forced to opaque, which gives 0xFFrrggbb.
					if (c != -1)
						ssb.setSpan(new ForegroundColorSpan(c | 0xFF000000), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			if (fontTag.face != null)
			{
				ssb.setSpan(new TypefaceSpan(fontTag.face), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * handleEndTag adds a blank line before this runs. Trailing newlines are stepped back over, so
	 * size and bold end at the last text character; for "Title\n\n" starting at 0, index goes from
	 * 7 to 5. applyStyle measures to the buffer end, so CSS spans still include the newlines.
	 */
	private static void applyHeading(SpannableStringBuilder ssb)
	{
		int index = ssb.length();
		HeadingBlock style = (HeadingBlock) findLastSpan(ssb, HeadingBlock.class);
		int begin = ssb.getSpanStart(style);
		ssb.removeSpan(style);

		while (index > begin && ssb.charAt(index - 1) == '\n')
			index--;

		if (begin != index)
		{
			ssb.setSpan(new RelativeSizeSpan(HEADING_SCALES[style.level]), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.BOLD), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.applyStyle(begin, ssb);
		}
	}

	/**
	 * Sets a standard leading margin together with the book's own IndentSpan, both with the same
	 * pixel spacing, over the quoted range.
	 */
	private static void applyIndent(SpannableStringBuilder ssb, Class classType, int spacing)
	{
		int index = ssb.length();
		Object span = findLastSpan(ssb, classType);
		int begin = ssb.getSpanStart(span);
		ssb.removeSpan(span);

		if (begin != index)
		{
			ssb.setSpan(new LeadingMarginSpan.Standard(spacing), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new IndentSpan(spacing), begin, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * The separator newline or blank line is appended before the length is read, so the block's
	 * span includes it. parse() later trims a doubled trailing newline from paragraph spans.
	 * SpanBlock is not a block, so a span element adds no newline here.
	 */
	private static void applyBlock(SpannableStringBuilder ssb, Class classType)
	{
		CssStyle style = (CssStyle) findLastSpan(ssb, classType);
		if (style.isBlock())
		{
			if (style.marginBottomZero)
				ensureNewline(ssb);
			else
				ensureBlankLine(ssb);
		}
		int index = ssb.length();
		int begin = ssb.getSpanStart(style);
		ssb.removeSpan(style);

		if (begin != index)
			style.applyStyle(begin, ssb);
	}

	/**
	 * Parse a string representation of an HTML color: a named color from the color table or a
	 * number as accepted by parseNumber ("#rrggbb", "0x...").  Returns -1 if it can't be parsed.
	 */
	private static int parseColor(String colorString)
	{
		// Named colors are looked up lower-cased in the HtmlColors table before numeric parsing,
		// so "Red" and "red" resolve alike.
		Integer color = HtmlColors.getColors().get(colorString.toLowerCase());
		if (color != null)
			return color;
		try
		{
			return parseNumber(colorString, -1);
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}
	
	/**
	 * Finds and returns the last object of a certain class on the stack.
	 */
	private static Object findLastSpan(Spanned text, Class kind)
	{
		// Returns null when no span of that kind exists; otherwise the last element of the
		// getSpans array.
		Object[] objs = text.getSpans(0, text.length(), kind);
		if (objs.length == 0)
			return null;
		else
			return objs[objs.length - 1];
	}

	private static class HorizontalRuleTag {}
	/**
	 * Paragraph margins come from CSS: margin-top:0 gives one newline before, and margin-bottom:0
	 * gives one after; otherwise a blank line is used.
	 */
	private static class Paragraph extends CssStyle
	{
		public Paragraph(String css)
		{
			super(css);
		}

		@Override
		protected boolean isBlock()
		{
			return true;
		}
	}
	/**
	 * marginBottomZero is forced true, so a div ends with a single newline whatever its CSS says.
	 */
	private static class DivBlock extends CssStyle
	{
		public DivBlock(String css)
		{
			super(css);
			marginBottomZero = true;
		}

		@Override
		protected boolean isBlock()
		{
			return true;
		}
	}
	/**
	 * Not a block, so applyBlock adds no newline and applyStyle sets no centering for it.
	 */
	private static class SpanBlock extends CssStyle
	{
		public SpanBlock(String css)
		{
			super(css);
		}

		@Override
		protected boolean isBlock()
		{
			return false;
		}
	}
	private static class BoldTag {}
	private static class ItalicTag {}
	private static class BigTag {}
	private static class SmallTag {}
	private static class BlockQuoteTag {}
	private static class MonospaceTag {}
	private static class LinkTag
	{
		public String url;

		public LinkTag(String url)
		{
			this.url = url;
		}
	}
	private static class UnderlineTag {}
	private static class SuperscriptTag {}
	private static class SubscriptTag {}
	private static class FontTag
	{
		public String color;
		public String face;

		public FontTag(String color, String face)
		{
			this.color = color;
			this.face = face;
		}
	}
	private static class HeadingBlock extends CssStyle
	{
		/**
		 * 0 to 5, derived from the tag digit; used to index HEADING_SCALES.
		 */
		private int level;

		public HeadingBlock(int level, String css)
		{
			super(css);
			this.level = level;
		}

		@Override
		protected boolean isBlock()
		{
			return true;
		}
	}
	
	private static class UnorderedListBlock extends CssStyle
	{
		public UnorderedListBlock(String css)
		{
			super(css);
		}

		@Override
		protected boolean isBlock()
		{
			return true;
		}
	}

	private static class OrderedListBlock extends CssStyle
	{
		public OrderedListBlock(String css)
		{
			super(css);
		}

		@Override
		protected boolean isBlock()
		{
			return true;
		}
	}

	private static class ListItemTag {} // not styled, just used as a marker
	/**
	 * Draws a one-pixel black line across the full line width at the vertical middle of its line,
	 * which is the " \n" line appended by the hr start tag. The paint color is restored afterwards
	 * so later drawing with the same Paint is unaffected, and bounds is reused across draws.
	 */
	private static class HorizontalRuleSpan implements LineBackgroundSpan
	{
		private Rect bounds = new Rect();

		public HorizontalRuleSpan() { }

		@Override
		public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum)
		{
			int oldColor = p.getColor();
			int y = (top + bottom) / 2;
			bounds.left = left;
			bounds.right = right;
			bounds.top = y;
			bounds.bottom = y + 1;
			p.setColor(Color.BLACK);
			c.drawRect(bounds, p);
			p.setColor(oldColor);
		}
	}
	
	private static void appendNewline(SpannableStringBuilder ssb)
	{
		ssb.append("\n");
	}

	/**
	 * Each branch closes what the matching branch of handleStartTag opened; tag names are compared
	 * case-insensitively, and unknown tags are only logged.
	 */
	private void handleEndTag(String tag)
	{
		if (tag.equalsIgnoreCase("br"))
		{
			appendNewline(output);
		} else if (tag.equalsIgnoreCase("p"))
		{
			applyBlock(output, Paragraph.class);
		} else if (tag.equalsIgnoreCase("div"))
		{
			applyBlock(output, DivBlock.class);
		} else if (tag.equalsIgnoreCase("span"))
		{
			applyBlock(output, SpanBlock.class);
		} else if (tag.equalsIgnoreCase("strong"))
		{
			applySpan(output, BoldTag.class, new StyleSpan(Typeface.BOLD));
		} else if (tag.equalsIgnoreCase("b"))
		{
			applySpan(output, BoldTag.class, new StyleSpan(Typeface.BOLD));
		} else if (tag.equalsIgnoreCase("em"))
		{
			applySpan(output, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
		} else if (tag.equalsIgnoreCase("cite"))
		{
			applySpan(output, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
		} else if (tag.equalsIgnoreCase("dfn"))
		{
			applySpan(output, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
		} else if (tag.equalsIgnoreCase("i"))
		{
			applySpan(output, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
		} else if (tag.equalsIgnoreCase("big"))
		{
			applySpan(output, BigTag.class, new RelativeSizeSpan(1.25f));
		} else if (tag.equalsIgnoreCase("small"))
		{
			applySpan(output, SmallTag.class, new RelativeSizeSpan(0.8f));
		} else if (tag.equalsIgnoreCase("font"))
		{
			applyFont(output);
		} else if (tag.equalsIgnoreCase("blockquote"))
		{
			ensureBlankLine(output);
			// 30 density-independent pixels, rounded by the +0.5: at density 2.0 this is 60 px.
			// The blank line is appended first, so it falls inside the indented range.
			int spacing = (int) (30 * ViewUtils.density + 0.5);
			applyIndent(output, BlockQuoteTag.class, spacing);
		} else if (tag.equalsIgnoreCase("tt"))
		{
			applySpan(output, MonospaceTag.class, new TypefaceSpan("monospace"));
		} else if (tag.equalsIgnoreCase("a"))
		{
			applyLink(output);
		} else if (tag.equalsIgnoreCase("u"))
		{
			applySpan(output, UnderlineTag.class, new UnderlineSpan());
		} else if (tag.equalsIgnoreCase("sup"))
		{
			applySpan(output, SuperscriptTag.class, new SuperscriptSpan());
		} else if (tag.equalsIgnoreCase("sub"))
		{
			applySpan(output, SubscriptTag.class, new SubscriptSpan());
		} else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6')
		{
			ensureBlankLine(output);
			applyHeading(output);
		} else if (tag.equalsIgnoreCase("ul"))
		{
			// The level is popped before the block closes; the guard keeps a stray end tag from
			// taking listDepth below -1.
			if (listDepth >= 0)
				listDepth--;
			applyBlock(output, UnorderedListBlock.class);
		} else if (tag.equalsIgnoreCase("ol"))
		{
			if (listDepth >= 0)
				listDepth--;
			applyBlock(output, OrderedListBlock.class);
		} else if (tag.equalsIgnoreCase("li"))
		{
			// The item range must end at a line break. listDepth still names the item's own list
			// here, since only ul and ol end tags pop it.
			ensureNewline(output);
			// The first line starts at depth times 30dp, and wrapped lines sit a further 30dp in,
			// under the text after the marker. At density 2 and depth 1, the first line gets 60 px
			// and the rest get 120 px.
			int listIndent = (int) ((Math.max(listDepth, 0) * 30) * ViewUtils.density + 0.5);
			int gap = (int) (30 * ViewUtils.density + 0.5);
			applySpan(output, ListItemTag.class, new LeadingMarginSpan.Standard(listIndent, listIndent + gap));
		} else if (tag.equalsIgnoreCase("img"))
		{
			// Nothing to do here
		} else if (tag.equalsIgnoreCase("hr"))
		{
			// Covers the " \n" that the start tag appended, so the rule gets a line of its own to
			// draw on.
			applySpan(output, HorizontalRuleTag.class, new HorizontalRuleSpan());
		} else if (tag.equalsIgnoreCase("chapter") || tag.equalsIgnoreCase("html") || tag.equalsIgnoreCase("head"))
		{
			// Look the other way
		} else if (tag.equalsIgnoreCase("title"))
		{
			inTitle = false;
		} else if (tag.equalsIgnoreCase("meta") || tag.equalsIgnoreCase("body"))
		{
			// Nothing to do here
		} else
		{
			Log.e("BookHTML", "Unknown tag end '" + tag + "'");
		}

	}

	/**
	 * Makes sure that the string builder ends in a newline character, unless it is empty.
	 */
	private static void ensureNewline(SpannableStringBuilder ssb)
	{
		// On an empty builder nothing is appended, so the document never starts with a newline.
		int length = ssb.length();
		if (length < 1)
		{
		} else if (ssb.charAt(length - 1) != '\n')
		{
			ssb.append("\n");
		}
	}

	/**
	 * Makes sure that the string builder ends in two newline characters, unless it is empty.
	 */
	private static void ensureBlankLine(SpannableStringBuilder ssb)
	{
		// Cases: empty adds nothing, ending in "\n\n" adds nothing, ending in a single "\n" adds
		// one more, and ending in text adds two.
		int length = ssb.length();
		if (length < 1)
		{
		} else if (ssb.charAt(length - 1) == '\n')
		{
			if (length >= 2 && ssb.charAt(length - 2) == '\n')
				return;
			ssb.append("\n");
		} else if(length != 0)
		{
			ssb.append("\n\n");
		}
	}

	/**
	 * Styled tags place a SPAN_MARK_MARK marker through startSpan, startLink or startFont. Block
	 * tags add their separating newlines before the marker, so the marker sits at a line start.
	 */
	private void handleStartTag(String tag, Attributes attributes)
	{
		if (tag.equalsIgnoreCase("br"))
		{
			// Line breaks are emitted when the end tag is handled.
		} else if (tag.equalsIgnoreCase("p"))
		{
			// As for div, the marker is set after the separating newlines are added, so the
			// paragraph span starts at a paragraph boundary.
			CssStyle block = new Paragraph(attributes.getValue("style"));
			// margin-top:0 asks for only a line break instead of a blank line before the
			// paragraph.
			if (block.marginTopZero)
				ensureNewline(output);
			else
				ensureBlankLine(output);
			startSpan(output, block);
		} else if (tag.equalsIgnoreCase("div"))
		{
			ensureNewline(output);
			startSpan(output, new DivBlock(attributes.getValue("style")));
		} else if (tag.equalsIgnoreCase("span"))
		{
			startSpan(output, new SpanBlock(attributes.getValue("style")));
		} else if (tag.equalsIgnoreCase("strong"))
		{
			startSpan(output, new BoldTag());
		} else if (tag.equalsIgnoreCase("b"))
		{
			startSpan(output, new BoldTag());
		} else if (tag.equalsIgnoreCase("em"))
		{
			startSpan(output, new ItalicTag());
		} else if (tag.equalsIgnoreCase("cite"))
		{
			startSpan(output, new ItalicTag());
		} else if (tag.equalsIgnoreCase("dfn"))
		{
			startSpan(output, new ItalicTag());
		} else if (tag.equalsIgnoreCase("i"))
		{
			startSpan(output, new ItalicTag());
		} else if (tag.equalsIgnoreCase("big"))
		{
			startSpan(output, new BigTag());
		} else if (tag.equalsIgnoreCase("small"))
		{
			startSpan(output, new SmallTag());
		} else if (tag.equalsIgnoreCase("font"))
		{
			startFont(output, attributes);
		} else if (tag.equalsIgnoreCase("blockquote"))
		{
			// The blank line comes before the marker, so the quote starts on a fresh paragraph and
			// its indent does not reach back into earlier text.
			ensureBlankLine(output);
			startSpan(output, new BlockQuoteTag());
		} else if (tag.equalsIgnoreCase("tt"))
		{
			startSpan(output, new MonospaceTag());
		} else if (tag.equalsIgnoreCase("a"))
		{
			startLink(output, attributes);
		} else if (tag.equalsIgnoreCase("u"))
		{
			startSpan(output, new UnderlineTag());
		} else if (tag.equalsIgnoreCase("sup"))
		{
			startSpan(output, new SuperscriptTag());
		} else if (tag.equalsIgnoreCase("sub"))
		{
			startSpan(output, new SubscriptTag());
		} else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6')
		{
			ensureBlankLine(output);
			// tag.charAt(1) - '1' maps h1 to 0 and h6 to 5, the valid HEADING_SCALES range.
			startSpan(output, new HeadingBlock(tag.charAt(1) - '1', attributes.getValue("style")));
		} else if (tag.equalsIgnoreCase("img"))
		{
			startImage(output, attributes, imageGetter);
		} else if (tag.equalsIgnoreCase("ul"))
		{
			// The default marker is the bullet; a list-style-type in the style attribute overrides
			// it. A value of none, code 1, matches no case in the li switch, so its items get no
			// prefix.
			ensureNewline(output);
			pushListLevel();
			listTypes[listDepth] = 2; // bullets
			listCounters[listDepth] = 0;
			CssStyle block = new UnorderedListBlock(attributes.getValue("style"));
			// Forced, so the list ends with one newline rather than a blank line.
			block.marginBottomZero = true;
			if (block.listStyle != 0)
				listTypes[listDepth] = block.listStyle;
			startSpan(output, block);
		} else if (tag.equalsIgnoreCase("ol"))
		{
			ensureNewline(output);
			pushListLevel();
			listTypes[listDepth] = 3; // decimal numbers
			listCounters[listDepth] = 0;
			CssStyle block = new OrderedListBlock(attributes.getValue("style"));
			block.marginBottomZero = true;
			if (block.listStyle != 0)
				listTypes[listDepth] = block.listStyle;
			startSpan(output, block);
		} else if (tag.equalsIgnoreCase("li"))
		{
			// The counter is incremented before the type is read. An li outside any list keeps
			// type 0 and gets no prefix. The prefix is appended after the marker, so the item's
			// leading margin covers it.
			ensureNewline(output);
			startSpan(output, new ListItemTag());
			int type = 0;
			if (listDepth >= 0)
			{
				listCounters[listDepth]++;
				type = listTypes[listDepth];
			}
			switch (type)
			{
			case 3: // decimal
				// For item 3 the text is a figure space plus "3. ", and for item 12 it is just
				// "12. ". The figure space is as wide as a digit, so one- and two-digit numbers
				// line up.
				int value = listCounters[listDepth];

				// A figure space pads single-digit numbers so the list stays aligned.
				output.append((value < 10 ? "\u2007" : "") + listCounters[listDepth] + ". ");
				break;
			case 2: // bullet
				// The bullet character alternates with the parity of the nesting depth, so nested
				// lists differ from their parents.
				if ((listDepth & 1) == 1)
					output.append("\u25E6 ");
				else
					output.append("\u2022 ");
				break;
			}
		} else if (tag.equalsIgnoreCase("hr"))
		{
			ensureNewline(output);
			startSpan(output, new HorizontalRuleTag());
			// The space gives the rule's line some content, and the newline ends it, so
			// HorizontalRuleSpan draws across a line of its own.
			output.append(" \n");
		} else if (tag.equalsIgnoreCase("chapter") || tag.equalsIgnoreCase("html") || tag.equalsIgnoreCase("head"))
		{
			// Nothing to do here
		} else if (tag.equalsIgnoreCase("title"))
		{
			inTitle = true;
		} else if (tag.equalsIgnoreCase("meta") || tag.equalsIgnoreCase("body"))
		{
			// Nothing to do here
		} else
        {
			Log.e("BookHTML", "Unknown tag start '" + tag + "'");
		}
	}

	/**
	 * Arrays double when the new depth reaches their length, for example from 12 to 24 entries at
	 * depth 12; the copies keep the entries of outer levels.
	 */
	private void pushListLevel()
	{
		listDepth++;
		if (listDepth >= listTypes.length)
		{
			listTypes = Arrays.copyOf(listTypes, listTypes.length * 2);
			listCounters = Arrays.copyOf(listCounters, listCounters.length * 2);
		}
	}

	/**
	 * A zero-length SPAN_MARK_MARK span keeps its position while text is appended after it, so its
	 * start later gives where the element began. The end handlers use the buffer length as the
	 * end.
	 */
	private static void startSpan(SpannableStringBuilder ssb, Object span)
	{
		int length = ssb.length();
		ssb.setSpan(span, length, length, Spannable.SPAN_MARK_MARK);
	}
	
	private static void startLink(SpannableStringBuilder ssb, Attributes attributes)
	{
		// A missing href leaves null, which applyLink treats as "no link".
		String href = attributes.getValue("", "href");
		int len = ssb.length();
		ssb.setSpan(new LinkTag(href), len, len, Spannable.SPAN_MARK_MARK);
	}

	private static void startFont(SpannableStringBuilder ssb, Attributes attributes)
	{
		String color = attributes.getValue("", "color");
		String face = attributes.getValue("", "face");
		int len = ssb.length();
		ssb.setSpan(new FontTag(color, face), len, len, Spannable.SPAN_MARK_MARK);
	}

	private static void startImage(SpannableStringBuilder ssb, Attributes attributes, HtmlColors.ImageGetter getter)
	{
		String src = attributes.getValue("", "src");
		
		String style = attributes.getValue("", "style");
		// A plain substring test: "text-align:center" matches, but "text-align: center" with a
		// space does not.
		Boolean centered = (style != null && style.contains("text-align:center"));
		
		Drawable d = null;
		if (getter != null)
			d = getter.getDrawable(src);
		if (d == null)
		{
			// Without a getter, or when it returns null, a system icon sized to its intrinsic
			// bounds stands in for the image.
			d = Resources.getSystem().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}

		if (centered)
			ensureNewline(ssb);
		int len = ssb.length();
		// U+FFFC is the placeholder character that the ImageSpan draws over. When centered, the
		// newlines before and after make the image its own paragraph for the AlignmentSpan.
		ssb.append("\uFFFC");
		if (centered)
			ssb.append("\n");
		// When centered, the span also covers the trailing newline, and the AlignmentSpan below
		// spans the same range.
		ssb.setSpan(new ImageSpan(d, src), len, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (centered)
			ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), len, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * IO and SAX errors are rethrown unchecked. After parsing, every ParagraphStyle span is
	 * adjusted, including the alignment and leading-margin spans set during parsing.
	 */
	public Spanned parse()
	{
		reader.setContentHandler(this);
		try
		{
			reader.parse(new InputSource(new StringReader(html)));
		} catch (IOException e)
		{
			// We are reading from a string. There should not be IO problems.
			throw new RuntimeException(e);
		} catch (SAXException e)
		{
			throw new RuntimeException(e);
		}

		// Trim one trailing newline from paragraph spans that end in a blank line,
		// and drop paragraph spans that end up empty.
		Object[] spans;
		spans = output.getSpans(0, output.length(), ParagraphStyle.class);
		for (int i = 0; i < spans.length; i++)
		{
			int start = output.getSpanStart(spans[i]);
			int end = output.getSpanEnd(spans[i]);
			// A span over [10,25) whose characters 23 and 24 are both '\n' becomes [10,24), which
			// still ends just after a newline.
			if (end - 2 >= 0)
				if (output.charAt(end - 1) == '\n' && output.charAt(end - 2) == '\n')
					end--;
			if (end == start)
				output.removeSpan(spans[i]);
			else
				output.setSpan(spans[i], start, end, Spannable.SPAN_PARAGRAPH);
		}
		return output;
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void startDocument()
	{
	}

	public void endDocument()
	{
	}

	public void startPrefixMapping(String prefix, String uri)
	{
	}

	public void endPrefixMapping(String prefix)
	{
	}

	/**
	 * Only localName is passed on; the handlers compare it case-insensitively.
	 */
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
	{
		handleStartTag(localName, atts);
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName)
	{
		handleEndTag(localName);
	}

	/**
	 * A space or '\n' becomes one space, and only when the preceding character, from this chunk or
	 * else from the output's end, is not a space or newline. At the very start of the output the
	 * predecessor counts as '\n', so leading whitespace is dropped. For example, "a  \n b" becomes
	 * "a b". Tabs and '\r' are not collapsed and are appended as they are.
	 */
	public void characters(char[] ch, int start, int length)
	{
		StringBuilder sb = new StringBuilder();

		if (inTitle)
			return;

		/*
		* Ignore whitespace that immediately follows other whitespace; newlines count as spaces.
		*/

		for (int i = 0; i < length; i++)
		{
			char c = ch[i + start];

			if (c == ' ' || c == '\n')
			{
				char pred;
				int len = sb.length();

				if (len == 0)
				{
					len = output.length();
					if (len == 0)
						pred = '\n';
					else
						pred = output.charAt(len - 1);
				} else
					pred = sb.charAt(len - 1);
				if (pred != ' ' && pred != '\n')
					sb.append(' ');
			} else
				sb.append(c);
		}
		output.append(sb);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	public void processingInstruction(String target, String data)
	{
	}

	public void skippedEntity(String name)
	{
	}

	/**
	 * Parses a style attribute of "name: value; ..." declarations into fields, then turns them
	 * into spans when the owning element closes. Unknown properties and values are ignored.
	 */
	private static abstract class CssStyle
	{
		public boolean marginTopZero;
		public boolean marginBottomZero;
		/**
		 * Read by the ul and ol start handlers to override the list's default marker.
		 */
		public int listStyle; // 0 unset, 1 none, 2 bullet, 3 decimal
		
		/**
		 * Clamped to the range 1/6 to 6 after parsing.
		 */
		private float fontScale = 1.0f;
		private boolean centerAligned;
		/**
		 * 0 means unset; parsed colors get an opaque alpha, so a set color is never 0.
		 */
		private int color;
		private int fontWeight; // 0 unset, 1 normal, 2 bold
		private boolean italic;
		/**
		 * Set by font-style:normal, and turned into a NORMAL StyleSpan.
		 */
		private boolean normalStyle;
		private boolean underline;
		private float lineHeight = 1.0f;
		/**
		 * Pixels: a parseSize value times 18dp, rounded.
		 */
		private int paddingLeft;
		private int paddingRight;
		private boolean smallCaps;
	
		/**
		 * The scanner skips whitespace, reads a name of letters and '-', and expects ':'. The
		 * value runs to ';', is trimmed and lower-cased, and is matched exactly. A character that
		 * starts no name, such as ';', is stepped over. For example, "text-align: center;
		 * margin-bottom:0" sets centerAligned and marginBottomZero, but "margin-top: 0px" sets
		 * nothing because "0px" is not "0".
		 */
		CssStyle(String css)
		{
			int pos, valueStart, nameStart;
			String name;
			char c;
			
			if (css == null)
				return;
			
			// div style="text-align:center"
			
			pos = 0;

			parsing:
			while (pos < css.length())
			{
				c = css.charAt(pos);
				if (Character.isWhitespace(c))
				{
					pos++;
					continue;
				}
				nameStart = pos;

				while (pos < css.length() && (Character.isLetter(c) || c == '-'))
				{
					pos++;
					if (pos < css.length())
						c = css.charAt(pos);
				}
				// No name here, for example at a ';' or a digit, so one character is skipped to
				// guarantee progress.
				if (pos == nameStart)
					pos++;
				else
				{
					name = css.substring(nameStart, pos).toLowerCase();

					while (pos < css.length() && Character.isWhitespace(c = css.charAt(pos)))
						pos++;

					// When there is no ':' after the name, the code falls through to the pos++ at
					// the end and rescans from there.
					if (c == ':')
					{
						if (++pos < css.length())
							c = css.charAt(pos);

						while (pos < css.length() && Character.isWhitespace(c = css.charAt(pos)))
							pos++;
						valueStart = pos;
						
						while (pos < css.length() && c != ';')
						{
							pos++;
							if (pos < css.length())
								c = css.charAt(pos);
						}
						while (pos > valueStart && Character.isWhitespace(css.charAt(pos - 1)))
							pos--;
						
						// An empty value is skipped by one character instead of being applied.
						if (pos == valueStart)
							pos++;
						else
						{
							String value = css.substring(valueStart, pos).toLowerCase();
							if (name.equals("text-align"))
							{
								if (value.equals("center"))
									centerAligned = true;
							} else if (name.equals("color"))
							{
								// A color that fails to parse gives -1, which is stored as 0,
								// meaning no color span.
								color = parseColor(value);
								if (color < 0)
									color = 0;
								else
									color |= 0xFF000000;
							} else if (name.equals("font-size"))
							{
								if (value.equals("larger"))
									fontScale = 1.2f;
								else if (value.equals("smaller"))
									fontScale = 1 / 1.2f;
								else
									fontScale = parseSize(value);
								// Sizes outside the range are pinned to it: "12px" parses as 12
								// and becomes 6.
								if (fontScale < 0.16666666)
									fontScale = 0.16666666f;
								else if (fontScale > 6)
									fontScale = 6;
							} else if (name.equals("font-style"))
							{
								if (value.equals("italic"))
									italic = true;
								else if (value.equals("normal"))
									normalStyle = true;
							} else if (name.equals("text-decoration"))
							{
								if (value.equals("underline"))
									underline = true;
							} else if (name.equals("line-height"))
							{
								lineHeight = parseSize(value);
								if (lineHeight < 0.16666666)
									lineHeight = 0.16666666f;
								else if (lineHeight > 6)
									lineHeight = 6;
							} else if (name.equals("list-style-type"))
							{
								if (value.equals("none"))
									listStyle = 1;
								else if (value.equals("circle"))
									listStyle = 2;
								else if (value.equals("decimal"))
									listStyle = 3;
							} else if (name.equals("font-weight"))
							{
								if (value.equals("normal"))
									fontWeight = 1;
								else if (value.equals("bold"))
									fontWeight = 2;
							} else if (name.equals("padding-left"))
							{
								// "2em" parses as 2, so at density 2 the value is 2 * 18 * 2 = 72
								// px.
								paddingLeft = (int) (parseSize(value) * 18 * ViewUtils.density + 0.5);
							} else if (name.equals("padding-right"))
							{
								paddingRight = (int) (parseSize(value) * 18 * ViewUtils.density + 0.5);
							} else if (name.equals("margin-top"))
							{
								if (value.equals("0"))
									marginTopZero = true;
							} else if (name.equals("margin-bottom"))
							{
								if (value.equals("0"))
									marginBottomZero = true;
							} else if (name.equals("font-variant"))
							{
								if (value.equals("small-caps"))
									smallCaps = true;
							}
						}
						continue parsing;
					}
					pos++;
				}
			}
		}

		/**
		 * Applies the rules in this object to a newly closed block.
		 */
		void applyStyle(int start, SpannableStringBuilder builder)
		{
			int end, wordStart, wordEnd;
			
			end = builder.length();
			if (start == end)
				return;
			
			if (centerAligned && isBlock())
				builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (fontScale != 1.0)
				builder.setSpan(new RelativeSizeSpan(fontScale), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (color != 0)
				builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (underline)
				builder.setSpan(new UnderlineSpan(), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (italic)
				builder.setSpan(new StyleSpan(Typeface.ITALIC), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (normalStyle)
				builder.setSpan(new StyleSpan(Typeface.NORMAL), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (lineHeight != 1.0)
				builder.setSpan(new ProportionalLineHeightSpan(lineHeight), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Code 1 sets an explicit NORMAL style and code 2 sets BOLD.
			if (fontWeight > 0)
				builder.setSpan(new StyleSpan(fontWeight == 2 ? Typeface.BOLD : Typeface.NORMAL), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (paddingLeft > 0)
				builder.setSpan(new LeadingMarginSpan.Standard(paddingLeft), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (paddingRight > 0)
				builder.setSpan(new LeadingMarginSpan.Standard(paddingRight), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			// Runs of lower-case letters are upper-cased in place one character at a time and
			// shrunk to 0.8. "Hello world" becomes "HELLO WORLD", with "ELLO" and "WORLD" smaller.
			// Each replacement is one character for one, so end stays valid.
			if (smallCaps)
			{
				// Upper-case each run of lower-case letters and shrink it.
				wordEnd = start;
				for (;;)
				{
					wordStart = wordEnd;
					while (wordStart < end && !Character.isLowerCase(builder.charAt(wordStart)))
						wordStart++;

					wordEnd = wordStart;
					while (wordEnd < end && Character.isLowerCase(builder.charAt(wordEnd)))
					{
						builder.replace(wordEnd, wordEnd + 1, String.valueOf(Character.toUpperCase(builder.charAt(wordEnd))));
						wordEnd++;
					}
					
					if (wordStart < wordEnd)
						builder.setSpan(new RelativeSizeSpan(0.8f), wordStart, wordEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// Stops once a scan reaches end; if text follows the last run, the next pass
					// finds no lower-case letters and ends there.
					if (wordEnd >= end)
						break;
				}
			}
		}

		protected abstract boolean isBlock();

		/**
		 * Reads digits and '.' into a number, stops at 'e', 'E' or '%', and ignores other
		 * characters. "0.8em" gives 8/10 = 0.8, "150%" gives 150/100 = 1.5, "12.5%" gives 125/1000
		 * = 0.125, and "12px" gives 12.
		 */
		float parseSize(String value)
		{
			int i;
			char c;
			float result, fractionMultiplier;
			boolean inFraction;
			
			result = 0;
			fractionMultiplier = 1;
			inFraction = false;
			
			for (i = 0; i < value.length(); i++)
			{
				c = value.charAt(i);
				if (Character.isDigit(c))
				{
					result *= 10;
					result += (c - '0');
					if (inFraction)
						fractionMultiplier *= 10;
				} else if (c == '.')
					inFraction = true;
				else if (c == 'e' || c == 'E')
					break;
				else if (c == '%')
				{
					fractionMultiplier *= 100;
					break;
				}
			}
			return result / fractionMultiplier;
		}
	}

	/**
	 * Layout calls the paint-taking chooseHeight overload for spans that implement WithDensity, so
	 * the overload without a paint does nothing.
	 */
	private static class ProportionalLineHeightSpan implements LineHeightSpan.WithDensity
	{
		private final float proportion;
	
		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fmi)
		{
		}
	
		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fmi, TextPaint paint)
		{
			int origDescent, extra;
	
			// Get the original metrics so we can tweak it
			paint.getFontMetricsInt(fmi);
			origDescent = fmi.descent;
			// Grow the descent and bottom by the extra share of the line height
			extra = (int) (((origDescent - fmi.ascent) * (proportion - 1)) + 0.5);
			fmi.bottom += extra;
			fmi.descent = origDescent + extra;
		}
	
		ProportionalLineHeightSpan(float proportion)
		{
			this.proportion = proportion;
		}
	}
}
