/*
 * Loads a tarot spread layout from text assets into two key/value stores, answers queries about
 * its slots, and draws it to a bitmap. loadSpread parses the base file through
 * loadSpreadDescription into originalValues. When that file names a language, it also parses a
 * localized file through loadTitles to get the texts. currentValues holds what changes during a
 * reading, such as card ids, angles, positions, face-up and reversed flags, and added slots;
 * saveTo hands it out and the map constructor restores it. Most getters read currentValues first
 * and fall back to originalValues, so reading changes override the file without altering it.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

import app.ui.SoundPlayer;
import app.ui.Tokenizer;
import app.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Spread
{
	/**
	 * Quoted value from the LANGS line of the base file; when non-null, the titles and
	 * descriptions come from a localized file instead of the base one.
	 */
	private String lang;
	/**
	 * Values parsed from the spread files, keyed by strings; slotArray holds one HashMap per slot
	 * in file order.
	 */
	private HashMap originalValues;
	/**
	 * Values set during a reading; loadSpread pads its slotArray to at least the original slot
	 * count, so setters can index any slot from the file.
	 */
	private HashMap currentValues;

	public Spread(String id)
	{
		loadSpread(id);
	}

	/**
	 * Restores a spread from info filled by saveTo. The saved map is removed from info and the
	 * file is reparsed by its id. The saved map then replaces the fresh currentValues, so this
	 * order matters: loadSpread resets currentValues.
	 */
	public Spread(HashMap map)
	{
		HashMap spreadSave = (HashMap)map.get("spreadSave");
		map.remove("spreadSave");
		loadSpread((String)spreadSave.get("id"));
		currentValues = spreadSave;
	}

	/**
	 * Reads the localized file: LANG, TITLE and TAG-LINE lines, DESCRIPTION followed by the
	 * description line, then SLOTS. Each slot has a line with its number, a tab or space and its
	 * title, then a description line; END closes the file. The slot count comes from
	 * originalValues, so loadSpreadDescription must have filled slotArray first. Problems are
	 * logged and parsing goes on.
	 */
	private void loadTitles(Tokenizer tok)
	{
		if (tok == null)
		{
			Log.e("Spread", "tok is nil in Spread loadTitles!\n");
			return;
		}
		tok.expectString("LANG");
		String s;
		s = tok.expectString("TITLE");
		if (s == null)
			Log.e("Spread", "Failed to load8 Title on line " + tok.getLine());
		else
			originalValues.put("title", s);
		s = tok.expectString("TAG-LINE");
		if (s == null)
			Log.e("Spread", "Failed to load9 Tag-Line on line " + tok.getLine());
		else
			originalValues.put("tagLine", s);
		// consumeAnyOf gives the index of the matched keyword, here 0 for DESCRIPTION, and a
		// negative value when none matches.
		if (0 == tok.consumeAnyOf("DESCRIPTION"))
		{
			tok.skipLineBreak();
			s = tok.readLine();
			if (s != null)
				originalValues.put("description", s);
			else
				Log.e("Spread", "Description text is nil on line " + tok.getLine());
		}
		else
			Log.e("Spread", "Expected \"DESCRIPTION\" on line " + tok.getLine());
		while (tok.atLineEnd())
			tok.skipLineBreak();
		if (tok.consumeAnyOf("SLOTS") != 0)
		{
			Log.e("Spread", "Expected \"SLOTS\" on line " + tok.getLine());
		}
		else
		{
			int slots = ((ArrayList)originalValues.get("slotArray")).size();
			tok.skipLineBreak();
			for (int i = 0; i < slots; i++)
			{
				HashMap slotMap = (HashMap)((ArrayList)originalValues.get("slotArray")).get(i);
				while (tok.atLineEnd())
					tok.skipLineBreak();
				int n = tok.readInt();
				if (n != i)
					Log.e("Spread", "Slot title numbers inconsistent " + i + "/" + n);
				char c = tok.next();
				if ('\t' != c && ' ' != c)
					Log.e("Spread", "Expected space or tab on line " + tok.getLine());
				s = StringTools.trim(tok.readRestOfLine());
				if (s.equals("END"))
					Log.e("Spread", "Did not expect \"END\" on line" + tok.getLine());
				// An empty title is not stored, so getSlotTitle falls back to its resource titles
				// for that slot.
				if (s.length() > 0)
					slotMap.put("title", s);
				s = tok.readLine();
				if (s != null)
					slotMap.put("description", s);
				else
					Log.e("Spread", "Description is nil on line " + tok.getLine());
			}
		}
		
		// Stops skipping once the input is exhausted.
		while (tok.atLineEnd() && !tok.atEnd())
			tok.skipLineBreak();
		if (tok.consumeAnyOf("END") != 0)
			Log.e("Spread", "Expected \"END\" on line " + tok.getLine());
	}

	public static Spread fromId(String id)
	{
		return new Spread(id);
	}

	/**
	 * Resets both stores, then parses the base asset. A language found there triggers a second
	 * read of the asset whose name is the base name plus a dot and the resolved language.
	 * Afterwards, currentValues' slotArray is padded with empty maps up to the original count, so
	 * setters such as setAngle can reach every file slot.
	 */
	private void loadSpread(String id)
	{
		Tokenizer tok;

		originalValues = new HashMap();
		originalValues.put("slotArray", new ArrayList());
		currentValues = new HashMap();
		currentValues.put("slotArray", new ArrayList());
		originalValues.put("id", id);
		currentValues.put("id", id);

		String fileName = Assets.getFileName(id);
		String spreadTxt = Assets.readText(fileName);
		tok = new Tokenizer(spreadTxt);

		// An empty base text leaves both stores holding only the id and empty slot lists.
		if (tok.atEnd())
			Log.e("Spread", "Failed to load1 spread from '" + Assets.getFileName(id) + "'");
		else
		{
			loadSpreadDescription(tok);
			if (lang != null)
			{
				String resolvedLang = LocaleUtil.resolveLanguage(lang);
				String baseName = Assets.getFileName(id);
				spreadTxt = Assets.readText(baseName + "." + resolvedLang);
				Tokenizer tok2 = new Tokenizer(spreadTxt);
				if (tok2.atEnd())
				{
					Log.e("Spread", "Failed to load2 spread from '" + Assets.getFileName(id) + "'");
					return;
				}
				if (tok2.atEnd())
				{
					Log.e("Spread", "Failed to load3 spread fromLANG '" + Assets.getFileName(id) + "." + resolvedLang + "'");
					return;
				}
				loadTitles(tok2);
			}
			ArrayList originalSlots = (ArrayList)originalValues.get("slotArray");
			ArrayList currentSlots = (ArrayList)currentValues.get("slotArray");
			while (currentSlots.size() < originalSlots.size())
				currentSlots.add(new HashMap());
		}
	}

	/**
	 * Computes the axis-aligned box of a card rotated by angle degrees, in units of card height. The
	 * half-extent is 0.625 rather than 0.5, so the box carries a 25% margin. aspect is width/height.
	 * Example: angle=90 and aspect=2 give x in ±0.625 and y in ±1.25.
	 */
	private static void computeCardBounds(RectF bounds, float angle, float aspect)
	{
		if (angle != 0.0f)
		{
			float radians = (float)Math.toRadians(angle);
			float half = 0.625f;
			PointF pt = new PointF();
			float x, y, minX, maxX, minY, maxY;
			pt.x = -half * aspect;
			pt.y = -half;
			rotatePoint(pt, radians);
			x = pt.x;
			maxY = pt.y;

			// The first corner seeds the box together with the origin, so the box always contains
			// 0 on both axes; the later corners only widen it.
			if (x < 0.0f)
			{
				maxX = 0.0f;
				minX = pt.x;
			}
			else if (x > 0.0f)
			{
				minX = 0.0f;
				maxX = pt.x;
			}
			else
			{
				minX = 0.0f;
				maxX = 0.0f;
			}
			if (maxY < 0.0f)
			{
				minY = pt.y;
				maxY = 0.0f;
			}
			else if (maxY > 0.0f)
			{
				minY = 0.0f;
			}
			else
			{
				minY = 0.0f;
				maxY = 0.0f;
			}

			pt.x = -half * aspect;
			pt.y = half;
			rotatePoint(pt, radians);
			x = pt.x;
			y = pt.y;
			if (x < minX)
				minX = x;
			else if (x > maxX)
				maxX = x;
			if (y < minY)
				minY = y;
			else if (y > maxY)
				maxY = y;

			pt.x = half * aspect;
			pt.y = -half;
			rotatePoint(pt, radians);
			x = pt.x;
			y = pt.y;
			if (x < minX)
				minX = x;
			else if (x > maxX)
				maxX = x;
			if (y < minY)
				minY = y;
			else if (y > maxY)
				maxY = y;

			pt.x = half * aspect;
			pt.y = half;
			rotatePoint(pt, radians);
			x = pt.x;
			y = pt.y;
			if (x < minX)
				minX = x;
			else if (x > maxX)
				maxX = x;
			if (y < minY)
				minY = y;
			else if (y > maxY)
				maxY = y;

			bounds.left = minX;
			bounds.top = minY;
			bounds.right = maxX;
			bounds.bottom = maxY;
		}
		else
		{
			// An unrotated card needs no corner tests. With aspect=1 the box is -0.625..0.625 on both
			// axes.
			float half = 0.625f;
			bounds.left = -half * aspect;
			bounds.top = -half;
			bounds.right = half * aspect;
			bounds.bottom = half;
		}
	}

	/**
	 * Rotates pt in place by angle radians. The card is centred and symmetric, so the rotation
	 * direction does not change the box computed above.
	 */
	private static void rotatePoint(PointF pt, float angle)
	{
		float x = (float)(pt.x * Math.cos(angle) + pt.y * Math.sin(angle));
		float y = (float)(-pt.x * Math.sin(angle) + pt.y * Math.cos(angle));
		pt.x = x;
		pt.y = y;
	}

	/**
	 * Returns the reading's value for key when present, else the file's value; a missing key and a
	 * stored null both fall through.
	 */
	private Object getValue(String key)
	{
		Object obj = currentValues.get(key);
		if (obj != null)
			return obj;
		else
			return originalValues.get(key);
	}

	/**
	 * Looks up key in the slot's current map, then in its original map. Slots made by addSlot
	 * exist only in currentValues, so they have no file defaults. A negative or out-of-range slot
	 * gives null.
	 */
	private Object getSlotValue(String key, int slot)
	{
		if (slot < 0)
			return null;
		ArrayList array = (ArrayList)currentValues.get("slotArray");
		if (slot < array.size())
		{
			Object obj = ((HashMap)array.get(slot)).get(key);
			if (obj != null)
				return obj;
		}
		array = (ArrayList)originalValues.get("slotArray");
		if (slot < array.size())
			return ((HashMap)array.get(slot)).get(key);
		return null;
	}

	public boolean isLocked()
	{
		Boolean b = (Boolean)getValue("locked");
		return (b == null || !b) ? false : true;
	}

	/**
	 * Defaults to 1 when the slot has no NUMBER entry; hasNumber tells the two cases apart.
	 */
	public int getNumber(int slot)
	{
		Integer num = (Integer)getSlotValue("number", slot);
		return num != null ? num : 1;
	}

	public int getOriginalSlotCount()
	{
		return ((ArrayList)originalValues.get("slotArray")).size();
	}

	/**
	 * False for a spread file without slots, such as the free-form spread, whose slots are all
	 * added during the reading.
	 */
	public boolean hasFixedSlots()
	{
		return getOriginalSlotCount() > 0;
	}

	public int getSlotCount()
	{
		return ((ArrayList)currentValues.get("slotArray")).size();
	}

	public boolean shouldPickCards()
	{
		Boolean b = (Boolean)getValue("pickCards");
		return (b == null || !b) ? false : true;
	}

	public boolean isReversed(int slot)
	{
		Boolean b = (Boolean)getSlotValue("reversed", slot);
		return (b == null || !b) ? false : true;
	}

	public String getRule(int slot)
	{
		return (String)getSlotValue("rule", slot);
	}

	/**
	 * Stores the live currentValues map, not a copy, so later setter calls also change what was
	 * saved.
	 */
	public void saveTo(HashMap info)
	{
		info.put("spreadSave", currentValues);
	}

	/**
	 * Brings angle into the range (-180, 180] before storing it: 540 becomes 180, -180 becomes
	 * 180, and 190 becomes -170. A slot beyond currentValues' slotArray makes ArrayList.get throw.
	 */
	public void setAngle(float angle, int slot)
	{
		HashMap map = (HashMap)((ArrayList)currentValues.get("slotArray")).get(slot);
		for (; angle <= -180.0f; angle += 360.0f)
			;
		for (; angle > 180.0f; angle -= 360.0f)
			;
		map.put("angle", angle);
	}

	/**
	 * Like the other setters, this writes only to currentValues; getCardId reads -1 while no id is
	 * set.
	 */
	public void setCardId(int cardId, int slot)
	{
		((HashMap)((ArrayList)currentValues.get("slotArray")).get(slot)).put("cardID", cardId);
	}

	public void setPosition(PointF pt, int slot)
	{
		HashMap map = (HashMap)((ArrayList)currentValues.get("slotArray")).get(slot);
		map.put("x", pt.x);
		map.put("y", pt.y);
	}

	public void setShowing(boolean b, int slot)
	{
		((HashMap)((ArrayList)currentValues.get("slotArray")).get(slot)).put("showing", b);
	}

	public void setReversed(boolean b, int slot)
	{
		((HashMap)((ArrayList)currentValues.get("slotArray")).get(slot)).put("reversed", b);
	}

	public String getShuffleInfo()
	{
		return (String)originalValues.get("shuffleInfo");
	}

	public String getId()
	{
		return (String)originalValues.get("id");
	}

	public String getTitle()
	{
		return (String)originalValues.get("title");
	}

	/**
	 * Walks back from slot to the first slot of its combined group, so every slot in the group
	 * shares that slot's title. Without a file title, slots 0 to 35 take an entry from the
	 * slotTitles resource array. Higher slots format slot+1, so slot 39 formats 40.
	 */
	public String getSlotTitle(int slot)
	{
		String s;
		if (slot < 0 || slot >= getSlotCount())
			return "Invalid";
		while (isCombinedWithPrevious(slot))
			--slot;
		s = (String)getSlotValue("title", slot);
		if (s != null && s.length() > 0)
			return s;
		if (slot >= 0 && slot < 36)
			return TarotApp.getAppResources().getStringArray(ArrayIds.slotTitles)[slot];
		return String.format(TarotApp.getAppResources().getString(ResourceIds.slotTitleFormat), slot + 1);
	}

	public String getDescription()
	{
		return (String)getValue("description");
	}

	/**
	 * Appends an empty slot map to currentValues only and returns its index. getOriginalSlotCount
	 * is unchanged.
	 */
	public int addSlot()
	{
		ArrayList arrayList = (ArrayList)currentValues.get("slotArray");
		arrayList.add(new HashMap());
		return arrayList.size() - 1;
	}

	public float getAngle(int slot)
	{
		Float f = (Float)getSlotValue("angle", slot);
		return f != null ? f : 0.0f;
	}

	/**
	 * Plays nothing when card prompts are off or the slot has no voice file. A trailing .caf is
	 * replaced by .mp3. A name starting with ../../ loses that prefix and is used as the path.
	 * Other names go under the spread entry's path and the current speaker's folder, so intro.caf
	 * becomes <entry path>/<speaker>/intro.mp3.
	 */
	public void playVoice(Context context, int slot)
	{
		if (!Prefs.cardPrompts)
			return;
		String path;
		String voiceFile = (String)getSlotValue("voiceFile", slot);
		if (null == voiceFile || voiceFile.length() < 1)
			return;
		if (voiceFile.endsWith(".caf"))
			voiceFile = voiceFile.substring(0, voiceFile.length() - 4);
		if (voiceFile.startsWith("../../"))
			path = voiceFile.substring(6);
		else
			path = (String)Assets.getEntry((String)originalValues.get("id")).get("path") + File.separator + Prefs.speakerNames[Prefs.deckOffset] + File.separator + voiceFile;
		path += ".mp3";
		SoundPlayer.play(path);
	}

	/**
	 * Unions the rotated card boxes of each slot whose card id is not below -1, in pixels, for a
	 * card w wide and h high. Slot positions are in card widths and heights, while
	 * computeCardBounds works in card heights with aspect w/h. With no qualifying slot, the result
	 * stays an empty rect at 0,0.
	 */
	public RectF computeLayoutBounds(int w, int h)
	{
		float screenRatio = (float)w / (float)h;
		boolean first = true;
		RectF rect = new RectF();
		RectF cardRect = new RectF();
		PointF pos = new PointF();

		for (int i = 0; i < getSlotCount(); ++i)
		{
			if (getCardId(i) < -1)
				continue;
			getPosition(i, pos);
			float angle = getAngle(i);
			computeCardBounds(cardRect, angle, screenRatio);
			// The box x is scaled by h and the position by w. Example: w=60, h=100, an unrotated
			// card at pos.x=1 gives left = -0.375*100 + 60 = 22.5 and right = 97.5.
			cardRect.left = cardRect.left * (float)h + pos.x * (float)w;
			cardRect.right = cardRect.right * (float)h + pos.x * (float)w;
			cardRect.top = (cardRect.top + pos.y) * (float)h;
			cardRect.bottom = (cardRect.bottom + pos.y) * (float)h;
			if (first)
			{
				rect.set(cardRect);
				first = false;
			}
			else
			{
				rect.union(cardRect);
			}
		}

		return rect;
	}

	/**
	 * Draws the spread into a w by h bitmap. With a deck it draws each slot's card image; without
	 * one it draws plain rounded placeholders, filling the selected slot with a highlight colour.
	 * A zero border colour is replaced by the background colour.
	 */
	public Bitmap renderToBitmap(CardDeck cardDeck, int w, int h, int selected, int bgColor, int borderColor, boolean thumbnail)
	{
		if (borderColor == 0)
			borderColor = bgColor;
		Point card;
		// The card size is taken at 100. Without a deck, the current deck's card is scaled by
		// ViewUtils.containScale against a 100 by 100 box and rounded to the nearest pixel.
		if (cardDeck != null)
			card = cardDeck.getCardPoint(100);
		else
		{
			Point deckCard = CardDeck.getCurrentDeck().getCardPoint(100);
			float fitScale = ViewUtils.containScale(deckCard, new Point(100, 100));
			card = new Point((int)((float)deckCard.x * fitScale + 0.5f), (int)((float)deckCard.y * fitScale + 0.5f));
		}

		RectF outer = computeLayoutBounds(card.x, card.y);
		// xoff and yoff move the layout's centre to the origin, because the canvas is later
		// translated to the bitmap centre; bounds spanning 0..300 across give xoff = -150.
		float xoff = -(outer.left + outer.right) / 2.0f;
		float yoff = -(outer.top + outer.bottom) / 2.0f;
		outer.left += xoff;
		outer.right += xoff;
		outer.top += yoff;
		outer.bottom += yoff;

		// On short targets the cards shrink by 10% after the layout bounds were taken, so they
		// draw smaller within the same spacing.
		if (h <= ViewUtils.dpToPx(60))
		{
			card = new Point((int)((float)card.x * 0.9f), (int)((float)card.y * 0.9f));
		}

		float scale_f = ViewUtils.containScale(new Point((int)(outer.right - outer.left), (int)(outer.bottom - outer.top)), new Point(w, h));
		if (thumbnail)
		{
			// Example: a 100 by 170 card with scale_f 2 gives 200 by 340. scalex is 0.95 and
			// scaley about 0.559, and the smaller wins, so the card ends 190 high. w and h shrink
			// by the same factor, truncated to ints.
			if (card.x * scale_f > 190.0f || card.y * scale_f > 190.0f)
			{
				// element too big, scale down to 190px
				float scalex = 190.0f / (scale_f * (float)card.x);
				float scaley = 190.0f / (scale_f * (float)card.y);
				float scale = scaley < scalex ? scaley : scalex;
				scale_f *= scale;
				h *= scale;
				w *= scale;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(bgColor);
		canvas.drawRect(new RectF(0.0f, 0.0f, w, h), paint);
		if (borderColor != 0)
		{
			paint.setColor(borderColor);
			canvas.drawRoundRect(new RectF(0.0f, 0.0f, w, h), thumbnail ? 25.0f : ViewUtils.dpToPx(25), thumbnail ? 25.0f : ViewUtils.dpToPx(25), paint);
		}
		canvas.translate(w / 2.0f, h / 2.0f);
		canvas.scale(scale_f, scale_f);
		PointF pt = new PointF();
		RectF rect = new RectF();
		paint.setColor(Color.BLACK);
		// Dividing by scale_f keeps the outline about 2 pixels wide after the canvas scale.
		paint.setStrokeWidth(2.0f / scale_f);
		float angle;

		for (int slot = 0; slot < getSlotCount(); ++slot)
		{
			getPosition(slot, pt);
			// Positions are in card units; they are converted to pixels here and shifted by the
			// centring offsets.
			pt.x = pt.x * (float)card.x + xoff;
			pt.y = pt.y * (float)card.y + yoff;

			angle = getAngle(slot);
			// A reversed card turns half a turn and stays within (-180, 180]; placeholders ignore
			// the flag.
			if (isReversed(slot) && cardDeck != null)
			{
				angle += 180.0f;
				if (angle > 180.0f)
					angle -= 360.0f;
			}

			if (angle != 0.0f)
			{
				// Each rotate is paired with a restore, including on the skip path below, so one
				// slot's rotation never carries into later slots.
				canvas.save();
				canvas.rotate(angle, pt.x, pt.y);
			}

			// Without a deck, every slot gets a placeholder, including slots with ids below -1
			// that computeLayoutBounds left out.
			if (cardDeck != null)
			{
				int cardId = getCardId(slot);
				if (cardId < -1)
				{
					if (angle != 0.0f)
						canvas.restore();
					continue;
				}
				// An unset card (-1) is passed on as -2, and a set but not showing card as -1; the
				// chosen id goes to getCardBitmap at size 190.
				if (cardId == -1)
					cardId = -2;
				else if (!isShowing(slot))
					cardId = -1;
				Bitmap cardBitmap = cardDeck.getCardBitmap(cardId, 190);
				canvas.drawBitmap(cardBitmap, pt.x - (float)card.x / 2.0f, pt.y - (float)card.y / 2.0f, null);
			}
			else
			{
				// Each side uses 1/2.2 of the card size, so a placeholder covers about 91% of the
				// card and neighbours stay apart.
				rect.left = pt.x - (float)card.x / 2.2f;
				rect.right = pt.x + (float)card.x / 2.2f;
				rect.top = pt.y - (float)card.y / 2.2f;
				rect.bottom= pt.y + (float)card.y / 2.2f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(slot == selected ? -5484602 : bgColor);
				canvas.drawRoundRect(rect, 15, 15, paint);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rect, 15, 15, paint);
			}

			if (angle != 0.0f)
				canvas.restore();
		}

		return bitmap;
	}

	/**
	 * Returns -1 when no card is set; ids below -1 make computeLayoutBounds and the deck branch of
	 * renderToBitmap skip the slot.
	 */
	public int getCardId(int slot)
	{
		Integer val = (Integer)getSlotValue("cardID", slot);
		return val != null ? val : -1;
	}

	/**
	 * A missing coordinate reads as 0.
	 */
	public void getPosition(int slot, PointF pt)
	{
		Float f = (Float)getSlotValue("x", slot);
		if (f != null)
			pt.x = f;
		else
			pt.x = 0.0f;
		f = (Float)getSlotValue("y", slot);
		if (f != null)
			pt.y = f;
		else
			pt.y = 0.0f;
	}

	/**
	 * Wraps the description from getSlotDescription in the file's header and footer; a null
	 * description gives an empty string with no wrapper.
	 */
	public String getSlotHtml(int slot)
	{
		if (slot < 0 || slot >= getSlotCount())
			return "Invalid";
		String desc = getSlotDescription(slot);
		if (desc == null)
			return "";
		return ((String)getValue("header")).concat(desc).concat((String)getValue("footer"));
	}

	/**
	 * Uses the same wrapping with an h3 title added, taking both title and description from the
	 * first slot of a combined group.
	 */
	public String getSlotPageHtml(int slot)
	{
		String desc;

		if (slot < 0 || slot >= getSlotCount())
			return "Invalid";
		while (isCombinedWithPrevious(slot))
			--slot;
		desc = getSlotDescription(slot);
		return (String)getValue("header") + "\n<h3>" + getSlotTitle(slot) + "</h3>\n\n" + (desc != null ? desc : "") + (String)getValue("footer");
	}

	public boolean isShowing(int slot)
	{
		Boolean b = (Boolean)getSlotValue("showing", slot);
		return b != null ? b.booleanValue() : false;
	}

	public int getFixed(int slot)
	{
		Integer i = (Integer)getSlotValue("fixed", slot);
		return i != null ? i : -1;
	}

	public boolean hasNumber(int slot)
	{
		return (Integer)getSlotValue("number", slot) != null;
	}

	public String getImage()
	{
		return (String)getValue("image");
	}

	public String getSlotDescription(int slot)
	{
		if (slot < 0 || slot >= getSlotCount())
			return "Invalid";
		while (isCombinedWithPrevious(slot))
			--slot;
		String desc = (String)getSlotValue("description", slot);
		if (desc != null && desc.length() > 0 && desc.length() <= 8)
		{
			int descLen = desc.length();
			int i = 0;
			while (i < descLen && desc.charAt(i) != '@')
				++i;
			if (i < descLen - 1 && Character.isDigit(desc.charAt(i + 1)))
			{
				i = desc.charAt(i + 1) - '0';
				if (i >= 0 && i < getSlotCount())
					desc = (String)getSlotValue("description", i);
			}
		}
		return desc;
	}

	public boolean isCardOfTheDay(int slot)
	{
		Boolean b = (Boolean)getSlotValue("cardOfTheDay", slot);
		return b == null || !b ? false : true;
	}

	public boolean isCombine(int slot)
	{
		Boolean b = (Boolean)getSlotValue("combine", slot);
		return b == null || !b ? false : true;
	}

	/**
	 * FIXED=0 counts as fixed; only a missing or negative value does not.
	 */
	public boolean isFixedSlot(int slot)
	{
		Integer i = (Integer)getSlotValue("fixed", slot);
		return i != null && i >= 0;
	}

	/**
	 * COMBINE on slot n joins slot n+1 to it. The callers' loops follow chains, so COMBINE on 2
	 * and 3 makes slot 4 resolve to 2.
	 */
	public boolean isCombinedWithPrevious(int slot)
	{
		boolean result = false;
		if (slot > 0)
		{
			Boolean b = (Boolean)getSlotValue("combine", slot - 1);
			if (b != null && b)
				result = true;
		}
		return result;
	}

	public boolean isSignificator(int slot)
	{
		Boolean b = (Boolean)getSlotValue("significator", slot);
		return b == null || !b ? false : true;
	}

	/**
	 * Parses the base file in order. First come a header HTML line and an h2 block with
	 * SPREAD-DESCRIPTION, optional LANGS, title and tag-line, AUTHOR, option keywords and SLOTS.
	 * Then come one h2 block per slot and a FOOTER block. Errors are logged and parsing continues,
	 * so a bad line leaves keys unset.
	 */
	public void loadSpreadDescription(Tokenizer tok)
	{
		int slotCount;
		int number;
		int nextKey;
		float x;
		float y;
		float angle;
		String s;
		Object val;
		char c1;

		if (tok == null)
			Log.e("Spread", "tok is null in loadSpreadDescription!\n");
		s = tok.readLine();
		if (s == null)
			Log.e("Spread", "Failed to load4 HTML header on line " + tok.getLine());
		else
			originalValues.put("header", s);
		tok.skipTo("<h2>");
		if (tok.consumeAnyOf("SPREAD-DESCRIPTION") != 0)
			Log.e("Spread", "Expected 'SPREAD-DESCRIPTION' on line " + tok.getLine());
		tok.skipLineBreak();
		if (tok.consumeAnyOf("LANGS") == 0)
		{
			if ('=' != tok.next())
				Log.e("Spread", "Expected '=' after 'LANGS' on line " + tok.getLine());
			else
				lang = tok.readQuoted();
			tok.skipLineBreak();
		}
		// With LANGS present, these texts are skipped here, because loadTitles reads them from the
		// localized file.
		if (lang == null)
		{
			s = tok.expectString("TITLE");
			if (s == null)
				Log.e("Spread", "Failed to load5 Title on line " + tok.getLine());
			else
				originalValues.put("title", s);
			s = tok.expectString("TAG-LINE");
			if (s == null)
				Log.e("Spread", "Failed to load6 Tag-Line on line " + tok.getLine());
			else
				originalValues.put("tagLine", s);
		}
		s = tok.expectString("AUTHOR");
		if (s == null)
			Log.e("Spread", "Failed to load7 Author on line " + tok.getLine());
		else
			originalValues.put("author", s);
		// Option keywords may come in any order, one per line; the loop ends when consumeAnyOf
		// matches none of them.
		while (true)
		{
			if ((nextKey = tok.consumeAnyOf("LOCKED", "SHUFFLE", "PICK-CARDS", "IMAGE")) < 0)
				break;
			if (0 == nextKey) // Locked
			{
				originalValues.put("locked", true);
			}
			else if (1 == nextKey) // Shuffle
			{
				c1 = tok.next();
				if ('=' == c1)
				{
					s = tok.readQuoted();
					if (s == null)
						Log.e("Spread", "Failed to get quoted string for 'SHUFFLE' on line " + tok.getLine());
					originalValues.put("shuffleInfo", s);
				}
				else
					Log.e("Spread", "Expected '=' after 'SHUFFLE' on line " + tok.getLine());
			}
			else if (2 == nextKey) // Pick-cards
			{
				originalValues.put("pickCards", true);
			}
			else if (3 == nextKey) // Image
			{
				c1 = tok.next();
				if ('=' == c1)
				{
					s = tok.readQuoted();
					if (s == null)
						Log.e("Spread", "Failed to get quoted string for 'IMAGE' on line " + tok.getLine());
					originalValues.put("image", s);
				}
				else
					Log.e("Spread", "Expected '=' after 'IMAGE' on line " + tok.getLine());
			}
			tok.skipLineBreak();
		}

		slotCount = tok.expectInt("SLOTS");
		// A count outside 0..100 is logged and treated as 0, so no slot blocks are read.
		if (slotCount < 0 || slotCount > 100)
		{
			Log.e("Spread", "Invalid number of slots (" + slotCount + "/100)");
			slotCount = 0;
		}
		tok.skipTo("</h2>");
		if (lang == null)
		{
			s = tok.readLine();
			if (s != null)
				originalValues.put("description", s);
			else
				Log.e("Spread", "About text is null on line " + tok.getLine());
		}

		for (int i = 0; i < slotCount; ++i)
		{
			HashMap map = new HashMap();
			tok.skipTo("<h2>");
			// A missing slot block stops the loop, leaving fewer original slots than SLOTS stated.
			if (tok.atEnd())
			{
				Log.e("Spread", "End of file trying to read slot " + i + "/" + slotCount + "!");
				break;
			}
			number = tok.expectInt("SLOT");
			if (number != i)
			{
				Log.e("Spread", "Slot numbers inconsistent " + i + "/" + slotCount + "!");
			}
			if (lang == null)
			{
				s = tok.expectString("TITLE");
				if (s != null)
					map.put("title", s);
				else
					Log.e("Spread", "Slot TITLE is null on line " + tok.getLine());
			}

			while (true)
			{
				if ((nextKey = tok.consumeAnyOf("SIGNIFICATOR", "CARD-OF-THE-DAY", "COMBINE", "FIXED", "NUMBER", "RULE")) < 0)
					break;
				if (0 == nextKey) // significator
				{
					map.put("significator", true);
				}
				else if (1 == nextKey) // card of the day
				{
					map.put("cardOfTheDay", true);
				}
				else if (2 == nextKey) // combine
				{
					map.put("combine", true);
				}
				else if (3 == nextKey) // fixed
				{
					c1 = tok.next();
					if ('=' == c1)
					{
						// number is reused here to hold the FIXED value.
						number = tok.readInt();
						map.put("fixed", number);
					}
					else
						Log.e("Spread", "Expected '=' after 'FIXED' on line " + tok.getLine());
				}
				else if (4 == nextKey) // number
				{
					c1 = tok.next();
					if ('=' == c1)
					{
						number = tok.readInt();
						map.put("number", number);
					}
					else
						Log.e("Spread", "Expected '=' after 'NUMBER' on line " + tok.getLine());
				}
				else if (5 == nextKey) // Rule
				{
					c1 = tok.next();
					if ('=' == c1)
					{
						val = tok.readQuoted();
						map.put("rule", val);
					}
					else
						Log.e("Spread", "Expected '=' after 'RULE' on line " + tok.getLine());
				}
				tok.skipLineBreak();
			}

			x = tok.expectFloat("X");
			// x == x is false only for NaN; such a value leaves the key unset, and getPosition
			// then reads 0.
			if (x == x)
				map.put("x", x);
			else
				Log.e("Spread", "Slot X coord is NaN on line " + tok.getLine());

			y = tok.expectFloat("Y");
			if (y == y)
				map.put("y", y);
			else
				Log.e("Spread", "Slot Y coord is NaN on line " + tok.getLine());

			angle = tok.expectFloat("ANGLE");
			if (angle == angle)
				map.put("angle", angle);
			else
				Log.e("Spread", "Slot Angle is NaN on line " + tok.getLine());

			// VOICE is optional; when present, its quoted name is stored for playVoice.
			if (tok.consumeAnyOf("VOICE") == 0)
			{
				c1 = tok.next();
				if ('=' != c1)
					Log.e("Spread",  "Expected '=' after VOICE!");
				s = tok.readQuoted();
				if (s != null && s.length() > 0)
					map.put("voiceFile", s);
				else
					Log.e("Spread", "VOICE is null!");
				tok.skipLineBreak();
			}

			if (lang == null)
			{
				tok.skipTo("</h2>");
				s = tok.readLine();
				if (s != null)
					map.put("description", s);
				else
					Log.e("Spread", "Description is null on line " + tok.getLine());
			}

			((ArrayList)originalValues.get("slotArray")).add(map);
		} // repeat for next slot

		// The footer HTML line is stored under footer, which the HTML getters append after the
		// slot text.
		tok.skipTo("<h2>");
		if (tok.consumeAnyOf("FOOTER") != 0)
			Log.e("Spread", "Expected 'FOOTER' on line " + tok.getLine());
		tok.skipTo("</h2>");
		s = tok.readLine();
		if (s == null)
			Log.e("Spread", "Can't find footer HTML!\n");
		else
			originalValues.put("footer", s);
		return;
	}
}
