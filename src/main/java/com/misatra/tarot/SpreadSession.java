package com.misatra.tarot;

import android.util.Log;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.CardMeanings;
import app.cards.ShuffleOrder;
import app.cards.Spread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SpreadSession {
	public HashMap settings; // deckID spreadID clothID descID
	private Spread spread;
	private CardDeck deck;
	private ShuffleOrder shuffle;
	private CardMeanings description;
	private boolean logging;
	
	public SpreadSession() {
		
		settings = new HashMap();
		settings.put("deckID", Assets.getDefaultId("DECK"));
		settings.put("spreadID", Assets.getDefaultId("SPREAD"));
		settings.put("clothID", Assets.getDefaultId("CLOTH"));
		settings.put("descID", Assets.getDefaultId("DESC"));
		
		settings.put("significator", Prefs.significator);
		settings.put("reversals", Prefs.reversals);
		settings.put("majorsOnly", Prefs.majorsOnly);
		settings.put("portionOf", Prefs.portionOf);
		settings.put("pickFrom", Prefs.drawFrom);
		settings.put("faceUp", Prefs.faceUp);
		settings.put("skipDraw", Prefs.skipShuffle);
		
	}
	// Restores a session from a map made by toMap().
	public SpreadSession(HashMap hsState) {
		// Cloned so that removing the markers leaves the caller's map unchanged. An absent marker
		// means the object is rebuilt from the map; a present one leaves it to be created lazily.
		this.settings = (HashMap)hsState.clone();
		if(settings.get("spreadIsNull") != null)
			settings.remove("spreadIsNull");
		else
			spread = new Spread(settings);
		if(settings.get("shuffleIsNull") != null)
			settings.remove("shuffleIsNull");
		else
			shuffle = new ShuffleOrder(settings);	
		// A missing logging key reads as false.
		logging = settings.get("logging") != null && ((Boolean)settings.get("logging")).booleanValue();
	}
	public void open() {
	
	}
	public void close() {
	
	}

	/**
	 * Drops cached objects whose id no longer matches settings; the shuffle is not checked here.
	 */
	public void invalidateCaches() {
		// Invalidate and remove cached items that have changed.	
		if(deck != null && !deck.deckTitle.equals(settings.get("deckID")) )
			deck = null;
		if(spread != null && ! spread.getId().equals(settings.get("spreadID")))
			spread = null;
		if(description != null && ! description.getSource().equals(settings.get("descID")) )
			description = null;
	}
	public boolean matchesRule(int id, int slotIndex) {
		if(slotIndex >= 0 && slotIndex < getSpread().getSlotCount()) {
			String rule = spread.getRule(slotIndex);
			if(rule == null || rule.length() < 1)
				return true; // an empty rule accepts any card
			else {
				DrawRule drule = new DrawRule(rule, getDeck());
				return drule.matches(id);
			}
		} // end valid slot.
		else
			return true;
	}
	/**
	 * nthMatch is zero-based: 0 takes the first matching card and 1 the second. The matching card
	 * is removed from the shuffle, and -1 means there are fewer matches. No rule, or a slot out of
	 * range, draws the top card.
	 */
	public int findMatch(int slotIndex, int nthMatch) {
		if(slotIndex >= 0 && slotIndex < getSpread().getSlotCount()) {
			String rule = spread.getRule(slotIndex);
			if(rule == null || rule.length() < 1)
				return getShuffle().draw(); // an empty rule accepts any card
			else {
				DrawRule drule = new DrawRule(rule, getDeck());
				int i = 0;
				// peekAt returns a negative id past the last remaining card, which ends the scan.
				for(i=0; getShuffle().peekAt(i)>=0; i++) {
					if(drule.matches(getShuffle().peekAt(i))) {
						nthMatch--;
						if(nthMatch < 0){
							return getShuffle().drawAt(i);
						} // end card remove
					} // end if matches
				} // end for each card
				return -1;
			} // end non-empty
		}else
			return getShuffle().draw();
	}
	
	/* 
	 * Adds this reading to the journal. When today's card of the day is already
	 * in the journal, only the journal text is saved as a new entry.
	 */
	public void save() {
		// Cleared before toMap(), so the saved state always has logging off.
		logging = false;
		if(settings.get("spreadID") != null && settings.get("spreadID").equals("CardOfTheDay-SPREAD")) {
			Journal jnl = Journal.getInstance();
			ArrayList entries = jnl.getEntryList();
			
			int todayIndex = TarotApp.todayIndex();
			for(int i=0; i < entries.size(); i++) {
				Journal.JournalEntry entry = (Journal.JournalEntry)entries.get(i);
				// Stops at the first entry dated before today, so this relies on entries being
				// listed newest first.
				if(TarotApp.dayIndexOf((Date)entry.get("thisDate")) < todayIndex)
					break;
				if(TarotApp.dayIndexOf((Date)entry.get("originalDate")) == todayIndex) {
					entry.populate();
					if(entry.get("spreadID").equals("CardOfTheDay-SPREAD") ) {
						String journal = (String)settings.get("journalText");
						if(journal != null && journal.length() > 0) {
							// A fresh session carrying only the date and text is saved as a
							// separate journal entry.
							SpreadSession textOnly = new SpreadSession();
							textOnly.open();
							textOnly.settings.put("originalDate", entry.get("originalDate"));
							textOnly.settings.put("thisDate", new Date());
							textOnly.settings.put("journalText", journal);
							textOnly.close();
							textOnly.save();
						} // update Journal Text
						// Returns whether or not text was saved, so a day never gets a second
						// card-of-the-day entry.
						return;
					} // and ID matches today
				} // and has same date proposed
			} // End for each entry
		} // END if today is COTD
		HashMap hsState = toMap();
		hsState.put("locked", Boolean.valueOf(true));
		
		Journal jnl = Journal.getInstance();
		jnl.addEntry(hsState);
		if(spread != null) {
			int expect=0, have=0;
			for(int i=0; i < spread.getSlotCount(); i++) {
				// An id of -2 marks a slot that is not filled. The nag count is bumped only when
				// every expected slot holds a shown card, and its argument is true for readings of
				// more than one card.
				if(spread.getCardId(i) != -2)
					expect++;
				if(spread.getCardId(i) >= 0 && spread.isShowing(i))
					have ++;
			}
			if(expect > 0 && have == expect)
				Prefs.bumpNagCount(expect > 1);
		}
	}
	/* Snapshot of the settings together with the spread and shuffle state,
	 * or markers for whichever of them is not created yet.
	 */
	public HashMap toMap() {
		HashMap hsState = (HashMap)this.settings.clone();
		if(spread != null )
			spread.saveTo(hsState);
		else
			hsState.put("spreadIsNull",  Boolean.valueOf(true));
		if( shuffle != null ) {
			shuffle.saveState(hsState);
		} else
			hsState.put("shuffleIsNull", Boolean.valueOf(true));
		
		hsState.put("logging", this.logging);
		return hsState;
	}
	public void enableLogging() {
		logging = true;
	}
	public void clearShuffle() {
		shuffle = null;
	}
	public Spread getSpread() {
		if(spread == null) {
			spread = new Spread((String)settings.get("spreadID"));
		}
		return spread;
	}
	/**
	 * An unknown key changes nothing. Only the first entry of each comma list is used, so decks
	 * "a,b" sets deckID to "a".
	 */
	public void applyKit(String key) {
		HashMap map = Assets.getEntry(key);
		if(map != null) {
			settings.put("kitIDKey", key);
			String decks = (String)map.get("decks");
			if(decks != null && decks.length() > 0) {
				String[] deckArray = decks.split(",");
				settings.put("deckID", deckArray[0]);
			}
			String descs = (String)map.get("descs");
			if(descs != null && descs.length() > 0) {
				String[] descArray = descs.split(",");
				settings.put("descID", descArray[0]);
			}
			invalidateCaches();
		}
	}
	public CardDeck getDeck() {
		if(deck == null)
			deck = CardDeck.forName((String)settings.get("deckID"));
		return deck;
	}
	public CardMeanings getDescription() {
		if(description == null)
			description = CardMeanings.forDescription((String)settings.get("descID"));
		return description;
	}
	/**
	 * Built once and then kept, so later calls never reshuffle; clearShuffle() forces a rebuild.
	 * Outside the fixed mode, portionOf selects the cards: 1 gives majors, 2 the full deck, 0 or
	 * less all ids, and above 2 a relation offset by 2 on a loaded deck or 3 otherwise, so 5 gives
	 * relation 3 when loaded and 2 when not.
	 */
	public ShuffleOrder getShuffle() {
		if(shuffle == null) {
			int cards[];
			// majorsOnly and portionOf must be present in settings; a null value fails on
			// unboxing.
			if(Prefs.portionFixed)
				cards = (Boolean)settings.get("majorsOnly") ? getDeck().getCardRelations(-1) : getDeck().getAllIds();
			else { // Not FIXED
				int portionOf=(Integer)settings.get("portionOf");
				if(portionOf == 1)
					cards = getDeck().getCardRelations(-1); // justMajors
				else if(portionOf == 2)
					cards = getDeck().getFullDeckIds();
				else if(portionOf > 2)
					cards = getDeck().getCardRelations(portionOf - (getDeck().hasMajorsFirst()?2:3));
				else
					cards = getDeck().getAllIds();
			} // not fixed
			shuffle = new ShuffleOrder(cards);
			// Shuffle info is a list of commands, each an optional signed number followed by a
			// letter, with the number defaulting to 1. For example, "12C3RD" takes card 12, then
			// three more cards, and keeps only those four.
			String shuffleInfo = getSpread().getShuffleInfo();
			if(shuffleInfo != null && shuffleInfo.length() > 0) {
				int n=0, i=0, end=0;
				char c;
				// Shuffled before the commands run so that R takes random cards.
				shuffle.shuffle();
				ArrayList drawn = new ArrayList(); // cards taken by C, R and S
				boolean useDrawn = false;
				// The next command starts after the letter at end.
				for(i=0; i < shuffleInfo.length(); i = end + 1) {
					c = shuffleInfo.charAt(i);
					n = 1; // default.
					end = i;
					if(Character.isDigit(c) || c=='-') { // a number in front is the command's argument
						// Digits and '-' are read as one number, and end stops on the command
						// letter. A number at the very end of the text reads as '.', which the
						// default case logs.
						while(Character.isDigit(c)||c=='-') {
							end++;
							if(end < shuffleInfo.length())
								c=shuffleInfo.charAt(end);
							else
								c='.';
						}
						n = Integer.parseInt( shuffleInfo.substring(i, end) );
					}
					switch(c) {
					case 'A': // start over from the whole deck
						cards = getDeck().getAllIds();
						shuffle = new ShuffleOrder(cards);
						shuffle.shuffle();
						break;
					case 'C': // take a specific card
						shuffle.drawValue(n);
						drawn.add(Integer.valueOf(n));
						break;
					case 'R': // take the next n cards
						// Runs n times, so 0 or a negative n takes nothing.
						while(--n >= 0)
							drawn.add(Integer.valueOf(shuffle.draw()));
						break;
					case 'D': // keep the taken cards instead of the rest
						useDrawn = true;
						break;
					case 'S': // take the remaining cards of subset n
						int[] subset = getDeck().getCardRelations(n);
						for(int j=0; j < subset.length; j++) {
							// Only cards still in the order are taken, so S never adds a card that
							// C or R already took.
							if(shuffle.containsRemaining(subset[j])) {
								shuffle.drawValue(subset[j]);
								drawn.add(Integer.valueOf(subset[j]));
							}
						}
						break;
					default:
						Log.e("Reading","Unknown SHUFFLE command '" + c + "'(" + n + ")");
					}
				} // finish reading the spread's shuffle command.
				// Without D, the taken cards are dropped and the cards left over become the deck,
				// so C, R and S act as removals.
				if(!useDrawn) { // no D: keep the cards that are left
					drawn = new ArrayList();
					while(shuffle.hasRemaining())
						drawn.add(shuffle.draw());
				}
				int deckRemain[] = new int[drawn.size()];
				for(i=0; i < drawn.size(); i++)
					deckRemain[i] = ((Integer)drawn.get(i)).intValue();
				shuffle = new ShuffleOrder(deckRemain);
			} // End Explicit Spread Shuffle Info 
			// The final order is always shuffled, including one rebuilt by A or by the commands.
			shuffle.shuffle();
		} // Closed first time init to prevent reshuffle
		return shuffle;
	}

	/**
	 * With no rule, or a slot out of range, every remaining card counts.
	 */
	public int countMatches(int slotIndex) {
		if( ( slotIndex >= 0 && slotIndex < getSpread().getSlotCount()
				&& spread.getRule(slotIndex) != null && spread.getRule(slotIndex).length() >= 1)) {
			DrawRule drule = new DrawRule( spread.getRule(slotIndex), getDeck());
			int count=0;
			for(int cursor=0;;cursor++) {
				int card = getShuffle().peekAt(cursor);
				if(card < 0)
					return count;
				else if(drule.matches(card))
					count++;
			}
		} // END IF RULE
		else
			return getShuffle().remaining();
	}
	/* Rule text: suit letters, then after ':' major letters, then after another ':'
	 * minor ranks. A '!' inverts its group.
	 */
	private class DrawRule {
		public DrawRule(String rule, CardDeck deck) {
			this.deck = deck;
			// Majors and minors start with every bit set, so a rule without ':' accepts any rank.
			// Suits start at 0, so an empty suit group matches nothing unless it is just '!'.
			majors = -1;
			minors = -1;
			String suits=deck.getSuits();
			this.majorIndex = suits.indexOf('M');
			if(majorIndex < 0)
				majorIndex = -1; // no 'M' suit in this deck
			boolean reverse=false;
			String MAJ="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			String MIN="A234567890PNQKXYZ";
			int c;
			for(c=0; c < rule.length(); c++) {
				if(rule.charAt(c) == ':') {
					break;
				}
				// A '!' anywhere in a group inverts the whole group once parsing is done;
				// repeating it has no further effect.
				if(rule.charAt(c) == '!') {
					reverse = true;
					continue;
				}
				int index=suits.indexOf( rule.substring(c,c+1) );
				if(index < 0)
					Log.e("Reading", "Draw rule '" + rule + "' contains invalid char '" + rule.charAt(c) + "'! (suits " + suits +")");
				else
					this.suits |= 1l<<index;
			} // done all non-: chars for suits.
			if(reverse)
				this.suits ^= 0xFFFFFFFFFFFFFFFFl;
			if(c < rule.length()) { // majors follow the first ':'
				// Once a majors group is present, it starts empty. For example, "M:AB" allows only
				// major ranks 0 and 1 and leaves minors unrestricted.
				majors = 0;
				reverse = false;
				for(c=c+1; c < rule.length(); c++) {
					if(rule.charAt(c) == ':')
						break;
					else if(rule.charAt(c) == '!') {
						reverse = true;
						continue;
					}
					
					int index=MAJ.indexOf(rule.charAt(c) );
					if(index < 0)
						Log.e("Reading","Draw rule '" + rule + "' contains invalid char '" + rule.charAt(c) + "' (majors)");
					else
						majors |= 1l<<index;
				}
				if(reverse)
					majors ^= 0xFFFFFFFFFFFFFFFFl;
				if(c < rule.length()) { // minors follow the second ':'
					minors = 0;
					reverse = false;
					for(c=c+1; c < rule.length(); c++) {
						if(rule.charAt(c) == ':')
							break;
						else if(rule.charAt(c) == '!') {
							reverse = true;
							continue;
						}
						
						int index=MIN.indexOf(rule.charAt(c) );
						if(index < 0)
							Log.e("Reading","Draw rule '" + rule + "' contains invalid char '" + rule.charAt(c) + "' (minors " + MIN + ")");
						else
							minors |= 1l<<index;	
					}
					if(reverse)
						minors ^= 0xFFFFFFFFFFFFFFFFl;
				}
			}
			
		}
		/**
		 * getCardMinor gives the bit tested in suits and getCardMajor the rank bit. Java masks
		 * shift distances to 6 bits, so both must stay below 64.
		 */
		public boolean matches(int id) { 
			int suit = deck.getCardMinor(id);
			if( (suits & (1l << suit)) != 0) {
				int rank = deck.getCardMajor(id);
				// Cards in the 'M' suit are checked against majors, and all other cards against
				// minors.
				if(suit == majorIndex) {
					if((majors & (1l << rank)) != 0)
						return true;
				} else {
					if((minors & (1l << rank)) != 0)
						return true;
				}
			}
			return false;
		} 
		
		long majors, minors, suits;
		int majorIndex;
		CardDeck deck;
	}
}
