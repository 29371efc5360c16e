package app.cards;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.misatra.tarot.TarotApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds a deck out of entries, each naming a source deck and a card id in it. Per-card calls such
 * as names, labels, keywords and bitmaps are forwarded to that source card. Source decks load
 * lazily by name and are cached. Deck-wide traits like suits, draw flags and group names come from
 * the first entry's deck. With exactly 78 entries, grouping, relations, spread and reversed ids
 * are also taken from that first deck; otherwise the deck acts as one group whose sort keys are
 * the entry indexes.
 */
public class SynthDeck extends CardDeck
{
	private ArrayList cards;
	private HashMap deckCache;
	/**
	 * Holds the source card id that deckForCard writes each time it runs; callers use it straight
	 * after that call.
	 */
	private int cardId;
	
	public SynthDeck(String name)
	{
		CardDeck info;
		
		deckTitle = name;
		cards = DeckIds.resolve(name);
		deckCache = new HashMap();
		// The group count comes from the first source deck, or 1 when there are no entries.
		info = deckForCard(0);
		groupCount = info != null ? info.groupCount : 1;
		defaultSignificator = -1;
	}
	
	private CardDeck deckForCard(int index)
	{
		// An index past the end logs an error and falls back to entry 0; only an empty entry list
		// yields null.
		if ((index >= cards.size()))
		{
			if (cards.size() > 0)
			{
				Log.e("SynthDeck", "Card invalid (" + index + "/" + cards.size() + ")");
				index = 0;
			}
			else
				return null;
		}
		String deckName = (String)((HashMap)cards.get(index >= 0 ? index : 0)).get("srcDeck");
		CardDeck deck = (CardDeck)deckCache.get(deckName);
		if (deck == null)
		{
			deck = CardDeck.forName(deckName + "-DECK");
			deckCache.put(deckName, deck);
		}
		// A negative index reads its deck from entry 0 but keeps the negative value as cardId
		// instead of a source id.
		cardId = index >= 0 ? ((Integer)((HashMap)cards.get(index)).get("srcCardID")).intValue() : index;
		return deck;
	}
	
	@Override
	public boolean hasMajorsFirst()
	{
		return true;
	}

	@Override
	public String getSuits()
	{
		// Methods that call deckForCard(0) without a null check assume at least one entry.
		return deckForCard(0).getSuits();
	}

	@Override
	public Point getCardPoint(int id)
	{
		// Passes the id to the first deck unchanged, not through an entry's source card id.
		return deckForCard(0).getCardPoint(id);
	}

	@Override
	public int getManWomanCount() 
	{ 
		return 0; 
	}
	
	@Override
	public int getSampleCount() 
	{ 
		return cards.size();
	}
	
	@Override
	public int getBackCount()
	{
		return 1;
	}

	@Override
	public int getCardTypeCount()
	{
		return cards.size();
	}
	
	@Override
	public int getCardRank(int option)
	{
		return 0;
	}

	@Override
	public int getCardIndex(int option) 
	{ 
		return 0; 
	}

	@Override
	public int getGroupSize(int group)
	{
		// Groups 0 to 4 defer only with exactly 78 entries; otherwise group 0 gives the entry count
		// and every other group gives 0.
		if (cards.size() == 78 && group >= 0 && group <= 4) // a full 78-card deck defers to its source deck
			return deckForCard(0).getGroupSize(group);
		// Example: 20 entries give 20 for group 0 and 0 for groups 1 and up.
		if (group == 0)
			return cards.size();
		return 0;
	}

	@Override
	public int getCardCount()
	{
		return cards.size();
	}

	@Override
	public int getCardMajor(int sortKey)
	{
		return 0;
	}

	@Override
	public int getCardMinor(int sortKey)
	{
		return 0;
	}

	@Override
	public String getBackName(int back)
	{
		return TarotApp.getAppResources().getString(ResourceIds.resId7F0A0033);
	}

	@Override
	public String getCardName(int sortKey)
	{
		// Each per-card call resolves the entry first, because cardId only holds that entry's
		// source id after deckForCard runs.
		CardDeck deck = deckForCard(sortKey);
		return deck.getCardName(cardId);
	}

	@Override
	public String getCardKeywords(int sortKey)
	{
		CardDeck deck = deckForCard(sortKey);
		return deck.getCardKeywords(cardId);
	}
	
	@Override
	public String getGroupName(int group)
	{
		// Uses the first entry's deck with group passed unchanged, not mapped through cardId.
		CardDeck deck = deckForCard(0);
		if (deck != null)
			return deck.getGroupName(group);
		return TarotApp.getAppResources().getString(ResourceIds.resId7F0A0033);
	}
	
	@Override
	public String getCardImageFile(int sortKey)
	{
		return "";
	}
	
	@Override
	public int getGroupCard(int group, int index) 
	{ 
		// With 78 entries the index bound comes from getGroupSize, which is itself taken from the
		// source deck.
		if (cards.size() == 78 && group >= 0 && group <= 4 && index >= 0 && index < getGroupSize(group))
			return deckForCard(0).getGroupCard(group, index);
		// Group 0 maps each valid index to itself.
		if (group >= 0 && group <= 0 && index >= 0 && index < cards.size())
			return index;
		return -1; 
	}

	@Override
	public String getCardLabel(int sortKey, boolean longFormat)
	{
		CardDeck deck = deckForCard(sortKey);
		return deck.getCardLabel(cardId, longFormat);
	}
	
	@Override
	public int getCardSuit(int sortKey)
	{
		return -1;
	}
	
	@Override
	public int[] getCardRelations(int group)
	{
		if (cards.size() == 78) // a full 78-card deck defers to its source deck
		{
			CardDeck deck = deckForCard(0);
			if (deck != null)
				return deck.getCardRelations(group);
		}
		// Other sizes relate every entry index, 0 to size minus 1.
		return getAllSortKeys();
	}

	@Override
	public boolean hasImages()
	{
		return false;
	}

	@Override
	public boolean hasReversals()
	{
		return false;
	}

	@Override
	public boolean isSynthetic()
	{
		return false;
	}

	@Override
	public boolean usesPairedCards()
	{
		return deckForCard(0).usesPairedCards();
	}

	@Override
	public boolean usesTwoCardDraw()
	{
		return deckForCard(0).usesTwoCardDraw();
	}

	@Override
	public boolean isJpDeck()
	{
		return deckForCard(0).isJpDeck();
	}

	@Override
	public boolean isJmDeck()
	{
		return deckForCard(0).isJmDeck();
	}

	@Override
	public boolean isJaDeck()
	{
		return deckForCard(0).isJaDeck();
	}

	@Override
	public Bitmap getCardBitmap(int sortKey, int maxHeight)
	{
		CardDeck deck = deckForCard(sortKey);
		return deck.getCardBitmap(cardId, maxHeight);
	}

	@Override
	public int[] getAllIds()
	{
		return getAllSortKeys();
	}

	@Override
	public int[] getAllSortKeys()
	{
		// Sort keys are positions in the entry list, so a sort key is exactly what deckForCard
		// takes.
		int[] ids = new int[cards.size()];
		for (int i = 0; i < cards.size(); i++)
			ids[i] = i;
		return ids;
	}

	@Override
	public int[] getSpreadIds(int group)
	{
		if (cards.size() == 78) // a full 78-card deck defers to its source deck
		{
			CardDeck deck = deckForCard(0);
			if (deck != null)
				return deck.getSpreadIds(group);
		}
		return getAllSortKeys();
	}
	
	@Override
	public int[] getFullDeckIds()
	{
		return getAllSortKeys();
	}

	@Override
	public int[] getReversedIds()
	{
		if (cards.size() == 78) // a full 78-card deck defers to its source deck
		{
			CardDeck deck = deckForCard(0);
			if (deck != null)
				return deck.getReversedIds();
		}
		return getAllSortKeys();
	}
}
