/*
 * Reads one deck description from a text asset, all in the constructor, and then answers CardDeck
 * queries from the parsed header values and the per-card field arrays. Lists of card ids (optional
 * cards, alternates and man/woman choices) decide which ids make up a group: select filters them
 * and, in play, maps each one through the shared slot map in Prefs. Only the deck named by the
 * default DECK entry uses that map. The static slotsDeck records which instance last filled it, so
 * another instance of that deck refills the map before its first use.
 */
package app.cards;

import android.graphics.Bitmap;
import android.graphics.Point;

import app.ui.Tokenizer;

import com.misatra.tarot.Prefs;

import java.util.ArrayList;

/**
 * A deck read from the file of its DECK entry: a CARD-DECK header of quoted values, the About
 * text up to a dash line, then one line per card in id order (suit letter, rank, name and
 * keywords, TAB separated) and END. The images sit beside the file: Cnn.jpg for card nn, BackN.jpg
 * for back N and Empty.png for an empty slot.
 */
public class DeckFile extends CardDeck
{
	// The deck whose alternates and man/woman choice fill the slot map in Prefs.
	private static DeckFile slotsDeck;

	private String folder, suits, flags;
	private String[] groupNames, backNames;
	private int[] optional, manWoman, alternates;
	private ArrayList cards;
	private Point size;

	public DeckFile(String name)
	{
		// values starts with each key's default at the same index: one major suit, significator -1
		// and empty lists elsewhere. A key missing from the header keeps its default.
		String[] keys = {"SUITS", "GROUPS", "BACKS", "FLAGS", "SIGNIFICATOR", "OPTIONAL", "MAN-WOMAN", "ALTERNATES"};
		String[] values = {"M", "", "", "", "-1", "", "", ""};
		String fileName = Assets.getFileName(name);
		Tokenizer tok = new Tokenizer(Assets.readText(fileName));
		int key;

		deckTitle = name;
		// The file name needs at least one '/'. For example 'decks/Sample/deck.txt' gives folder
		// 'decks/Sample' and deckDir 'Sample'.
		folder = fileName.substring(0, fileName.lastIndexOf('/'));
		deckDir = folder.substring(folder.lastIndexOf('/') + 1);
		tok.skipTo("CARD-DECK");
		tok.skipLineBreak();
		// Header lines are read until a line starts with none of the keys. After each key one
		// token is passed over, then the quoted value is stored at that key's index.
		while ((key = tok.consumeAnyOf(keys)) >= 0)
		{
			tok.next();
			values[key] = tok.readQuoted();
			tok.skipLineBreak();
		}
		tok.skipTo("</h2>");
		deckDesc = tok.readLine();
		cards = new ArrayList();
		// Each line up to END, or up to the end of the text, becomes a String[] of its TAB fields,
		// so a card's id is its position in this list.
		while (!tok.atEnd() && tok.consumeAnyOf("END") < 0)
			cards.add(tok.readRestOfLine().split("\t"));

		suits = values[0];
		groupNames = values[1].split(",");
		// Splitting an empty string yields one empty entry. With no BACKS value getBackCount is 1
		// and the back image is always Back0.jpg.
		backNames = values[2].split(",");
		// The surrounding commas make the flag tests match whole entries only:
		// 'hasImages,hasReversals' becomes ',hasImages,hasReversals,'.
		flags = "," + values[3] + ",";
		// One group per suit letter; the number groupCount itself is reserved for the optional
		// cards.
		groupCount = suits.length();
		defaultSignificator = Integer.parseInt(values[4]);
		optional = numbers(values[5]);
		manWoman = numbers(values[6]);
		alternates = numbers(values[7]);
		if (name.equals(Assets.getDefaultId("DECK")))
			initSlots();
	}

	/** Comma or colon separated card ids. */
	private static int[] numbers(String text)
	{
		// The length check keeps an empty value from reaching parseInt as a single empty part. For
		// example '5:78,6:79' gives {5, 78, 6, 79}.
		String[] parts = text.length() > 0 ? text.split("[,:]") : new String[0];
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i]);
		return result;
	}

	private static int indexOf(int[] ids, int id)
	{
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return i;
		return -1;
	}

	/**
	 * Gives the current deck's alternates (pairs of standard card, alternate) to the slot map of
	 * Prefs, then its man/woman choice.
	 */
	private void initSlots()
	{
		slotsDeck = this;
		Prefs.initSlots(cards.size());
		// Walks alternates two at a time and ignores a trailing odd entry. For {5, 78}, card 5
		// gets a slot if it has none, and card 78 is linked under it.
		for (int i = 0; i + 1 < alternates.length; i += 2)
		{
			if (Prefs.getSlotGroup(alternates[i]) == null)
				Prefs.addSlot(alternates[i]);
			Prefs.linkSlot(alternates[i + 1], alternates[i]);
		}
		if (hasReversals() && getManWomanCount() > 1)
			Prefs.applyManWomanSlots(this);
	}

	/** The card dealt for a standard card: the chosen alternate in the current deck. */
	private int slot(int id)
	{
		if (!deckTitle.equals(Assets.getDefaultId("DECK")))
			return id;
		// Another DeckFile instance may have refilled the shared map since, so the map is rebuilt
		// for this deck first.
		if (slotsDeck != this)
			initSlots();
		return Prefs.getSlot(id);
	}

	/**
	 * The cards of a group (-1: all groups), alternates left out. In play, only the optional cards
	 * switched on in Prefs.optionalCards are kept, and each card becomes its chosen alternate.
	 */
	private int[] select(int group, boolean inPlay)
	{
		ArrayList ids = new ArrayList();
		for (int id = 0; id < cards.size(); id++)
		{
			// option is the card's position among the optional ids and serves as its bit number in
			// Prefs.optionalCards.
			int option = indexOf(optional, id);
			// Alternates sit at odd positions. A card not in the list gets -1, and -1 % 2 is -1 in
			// Java, so it passes along with standards at even positions. With optional {22, 23} in
			// play, card 23 is kept only if bit 1 (value 2) is set.
			if ((group < 0 || getCardMinor(id) == group) && indexOf(alternates, id) % 2 != 1
					&& (!inPlay || option < 0 || (Prefs.optionalCards & (1 << option)) != 0))
				ids.add(inPlay ? slot(id) : id);
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer)ids.get(i)).intValue();
		return result;
	}

	/** Group groupCount holds the optional cards, and -1 stands for the majors. */
	private int[] group(int group, boolean inPlay)
	{
		// Returns the optional array itself, unfiltered. When suits has no 'M', -1 becomes
		// select(-1), which is every group.
		if (group == groupCount)
			return optional;
		return select(group < 0 ? suits.indexOf('M') : group, inPlay);
	}

	private String[] card(int cardId)
	{
		return (String[])cards.get(cardId);
	}

	@Override
	public boolean hasMajorsFirst()
	{
		// The majors are group 0.
		return suits.indexOf('M') == 0;
	}

	@Override
	public String getSuits()
	{
		return suits;
	}

	@Override
	public Point getCardPoint(int maxHeight)
	{
		// The size is measured once from the back image and reused whatever maxHeight is passed
		// later. A copy is returned so callers can't alter the cached Point.
		if (size == null)
		{
			Bitmap back = getCardBitmap(-1, maxHeight);
			size = new Point(back.getWidth(), back.getHeight());
		}
		return new Point(size);
	}

	@Override
	public int getManWomanCount()
	{
		// manWoman holds pairs of rank and card index, so two entries make one option. getCardRank
		// and getCardIndex read the two halves of pair number option.
		return manWoman.length / 2;
	}

	@Override
	public int getSampleCount()
	{
		return cards.size();
	}

	@Override
	public int getBackCount()
	{
		return backNames.length;
	}

	@Override
	public int getCardTypeCount()
	{
		return cards.size();
	}

	@Override
	public int getCardRank(int option)
	{
		return manWoman[2 * option];
	}

	@Override
	public int getCardIndex(int option)
	{
		return manWoman[2 * option + 1];
	}

	@Override
	public int getGroupSize(int group)
	{
		return group(group, false).length;
	}

	@Override
	public int getCardCount()
	{
		return cards.size();
	}

	@Override
	public int getCardMajor(int cardId)
	{
		return Integer.parseInt(card(cardId)[1]);
	}

	@Override
	public int getCardMinor(int cardId)
	{
		// -1 when the card's suit letter is not in SUITS.
		return suits.indexOf(card(cardId)[0]);
	}

	@Override
	public String getBackName(int back)
	{
		return backNames[back];
	}

	@Override
	public String getCardName(int cardId)
	{
		// An id out of range gives an empty name instead of an exception.
		return cardId >= 0 && cardId < cards.size() ? card(cardId)[2] : "";
	}

	@Override
	public String getCardKeywords(int cardId)
	{
		// null when the card line has no fourth field.
		return card(cardId).length > 3 ? card(cardId)[3] : null;
	}

	@Override
	public String getGroupName(int group)
	{
		return groupNames[group];
	}

	@Override
	public String getCardImageFile(int cardId)
	{
		// Pads to two digits: 7 gives C07.jpg, 12 gives C12.jpg and 123 gives C123.jpg.
		return (cardId < 10 ? "C0" : "C") + cardId + ".jpg";
	}

	@Override
	public int getGroupCard(int group, int index)
	{
		return group(group, false)[index];
	}

	@Override
	public String getCardLabel(int cardId, boolean longForm)
	{
		// An image source from the asset root, whatever folder the page is read from.
		return "../" + folder + "/" + getCardImageFile(cardId);
	}

	@Override
	public int getCardSuit(int cardId)
	{
		return getCardMinor(cardId);
	}

	@Override
	public int[] getCardRelations(int group)
	{
		return group(group, true);
	}

	@Override
	public boolean hasImages()
	{
		return flags.contains(",hasImages,");
	}

	@Override
	public boolean hasReversals()
	{
		return flags.contains(",hasReversals,");
	}

	@Override
	public boolean usesPairedCards()
	{
		return flags.contains(",usesPairedCards,");
	}

	@Override
	public boolean usesTwoCardDraw()
	{
		return flags.contains(",usesTwoCardDraw,");
	}

	@Override
	public boolean isJpDeck()
	{
		return flags.contains(",isJpDeck,");
	}

	@Override
	public boolean isJmDeck()
	{
		return flags.contains(",isJmDeck,");
	}

	@Override
	public boolean isJaDeck()
	{
		return flags.contains(",isJaDeck,");
	}

	@Override
	public boolean isSynthetic()
	{
		return false;
	}

	/** Card -1 is the back chosen in Prefs.cardBack, and -2 an empty slot. */
	@Override
	public Bitmap getCardBitmap(int cardId, int maxHeight)
	{
		if (cardId == -1)
			return Assets.loadBitmap(folder, "Back" + (Prefs.cardBack % backNames.length) + ".jpg");
		if (cardId == -2)
			return Assets.loadBitmap(folder, "Empty.png");
		return Assets.loadBitmap(folder, getCardImageFile(cardId));
	}

	@Override
	public int[] getAllIds()
	{
		return select(-1, true);
	}

	@Override
	public int[] getAllSortKeys()
	{
		// Every card id 0..n-1, alternates included; getReversedIds returns the same list.
		int[] ids = new int[cards.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = i;
		return ids;
	}

	@Override
	public int[] getSpreadIds(int group)
	{
		return getCardRelations(group);
	}

	@Override
	public int[] getFullDeckIds()
	{
		// All standard cards with no Prefs filtering or alternate mapping, unlike getAllIds.
		return select(-1, false);
	}

	@Override
	public int[] getReversedIds()
	{
		return getAllSortKeys();
	}
}
