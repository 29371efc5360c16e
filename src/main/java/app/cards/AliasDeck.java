/*
 * Presents a named alias deck as card meanings, where each entry points at a card in another
 * deck's descriptions. DeckIds.resolve supplies the entry list. Each lookup maps an alias index to
 * its source deck, which is loaded once and cached by name, and to the source card id, then
 * forwards the call there.
 */
package app.cards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AliasDeck extends CardMeanings
{
	private String deckName;
	private ArrayList entries;
	private HashMap decks;
	/**
	 * Holds the source card id that resolveDeck sets as a side effect. Each caller reads it right
	 * after that call, before another lookup overwrites it.
	 */
	private int cardId;
	
	AliasDeck(String name)
	{
		deckName = name;
		entries = DeckIds.resolve(name);
		decks = new HashMap();
	}
	
	/**
	 * Returns null for an index outside the entry list, so callers fall back to empty text or
	 * false.
	 */
	private CardMeanings resolveDeck(int idx)
	{
		if (idx < 0 || idx >= entries.size())
			return null;

		String srcName = (String)((HashMap)entries.get(idx)).get("srcDeck");
		CardMeanings deck = (CardMeanings)decks.get(srcName);
		if (deck == null)
		{
			deck = CardMeanings.forDescription(srcName + "-DESC");
			decks.put(srcName, deck);
		}
		
		cardId = ((Integer)((HashMap)entries.get(idx)).get("srcCardID")).intValue();
		return deck;
	}
	
	@Override
	public String getSlotSource()
	{
		// Uses the first entry's card source; empty string when there are no entries.
		return getCardSource(0);
	}

	@Override
	public String getCardSource(int idx)
	{
		CardMeanings deck = resolveDeck(idx);
		if (deck != null)
			return deck.getCardSource(cardId);
		return "";
	}

	@Override
	public String getSource()
	{
		return deckName;
	}
	
	@Override
	public String getCardDescription(int idx)
	{
		CardMeanings deck = resolveDeck(idx);
		if (deck != null)
			return deck.getCardDescription(cardId);
		return "";
	}
	
	@Override
	public boolean hasFullText(int idx)
	{
		CardMeanings deck = resolveDeck(idx);
		if (deck != null)
			return deck.hasFullText(cardId);
		return false;
	}

	@Override
	public String getShortText(int idx)
	{
		CardMeanings deck = resolveDeck(idx);
		if (deck != null)
			return deck.getShortText(cardId);
		return "";
	}
	
	@Override
	public void ensureLoaded()
	{
		// Only decks already resolved by an earlier lookup are in the cache, so source decks never
		// touched stay unloaded.
		for (CardMeanings deck : (Collection<CardMeanings>)decks.values())
			deck.ensureLoaded();
	}
}
