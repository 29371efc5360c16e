/*
 * Keeps a deck's card order as an int array with a dealt counter. Positions before dealt are
 * already dealt, and the rest is the undealt pile, read from dealt upward. Draw, cut, shuffle and
 * put-back only rearrange the undealt part or move that boundary. saveState and the map
 * constructor carry the order and the count across a restore.
 */
package app.cards;

import android.util.Log;

import app.ui.ViewUtils;

import java.util.HashMap;

public class ShuffleOrder 
{
	private final String orderKey = "shuffleOrder";
	private final String dealtKey = "shuffleDealt";
	
	private int[] order;
	private int dealt;
	
	public ShuffleOrder(int deckSize)
	{
		order = new int[deckSize];
		for (int i = 0; i < deckSize; i++)
			order[i] = i;
		dealt = 0;
	}
	
	@SuppressWarnings("unchecked")
	public ShuffleOrder(HashMap savedSettings)
	{
		// Keys are removed as they are read. A missing order gives an empty deck, a missing or
		// negative dealt count gives 0, and a count past the end is clamped to the length.
		int[] newOrder = (int[])savedSettings.get(orderKey);
		if (newOrder != null)
		{
			savedSettings.remove(orderKey);
			order = newOrder;
			Integer d = (Integer)savedSettings.get(dealtKey);
			if (d != null)
			{
				savedSettings.remove(dealtKey);
				dealt = d.intValue();
				if (dealt >= order.length)
					dealt = order.length;
				if (dealt >= 0)
					return;
			}
		}
		else
			order = new int[0];
		dealt = 0;
	}
	
	public ShuffleOrder(int[] shuffleOrder)
	{
		order = shuffleOrder.clone();
		dealt = 0;
	}
	
	public boolean containsRemaining(int val)
	{
		int i = dealt;

		while (i < order.length)
		{
			if (val == order[i])
				return true;
			i++;
		}
		return false;
	}

	public boolean hasRemaining()
	{
		return dealt < order.length;
	}
	
	public void cut(int first, int second, int third)
	{
		int[] sections;
		int[] indexes;
		int section1;
		int section2;
		int section3;
		int section;
		int i, j;

		if (first < 0 || first > 2 || second < 0 || second > 2 || third < 0 || third > 2 
				|| first == second || first == third || second == third)
		{
			Log.e("Shuffle", "Invalid cut parts " + first + " " + second + " " + third);
			return;
		}
		indexes = new int[3];
		sections = new int[3];
		int undealt = order.length - dealt;
		indexes[0] = dealt;
		// Splits the undealt cards into top, middle and bottom sections, with extra cards going to
		// the earlier ones: 10 undealt give 4, 3, 3. The arguments name which section goes first,
		// second and third, so cut(2, 0, 1) puts the bottom three on top.
		sections[0] = section1 = (undealt + 2) / 3;
		indexes[1] = indexes[0] + section1;
		sections[1] = section2 = (undealt - section1 + 1) / 2;
		indexes[2] = indexes[1] + section2;
		sections[2] = section3 = undealt - section1 - section2;
		j = 0;
		int[] newOrder = new int[order.length];
		for (i = 0; i < dealt; i++)
			newOrder[j++] = order[i];
		for (section = 0; section < 3; section++)
		{
			if (section == 0)
				i = first;
			else if (section == 1)
				i = second;
			else
				i = third;

			for (int k = 0; k < sections[i]; k++)
				newOrder[j++] = order[indexes[i] + k];
		}
		order = newOrder;
	}

	public void drawValue(int val)
	{
		int i = 0;
		
		while (i < remaining() && order[dealt + i] != val)
			i++;
		if (i < remaining())
			drawAt(i);
	}
	
	public int draw()
	{
		if (hasRemaining())
			return order[dealt++];
		return -1;
	}

	public int drawAt(int index)
	{
		int temp;
		
		// Swaps the chosen undealt card into the top position so draw returns it; index 0 needs no
		// swap.
		if (index > 0 && index < remaining())
		{
			temp = order[dealt];
			order[dealt] = order[dealt + index];
			order[dealt + index] = temp;
		}
		return draw();
	}

	public int remaining()
	{
		return order.length - dealt;
	}
	
	public int peekAt(int offset)
	{
		if (offset < 0 || offset >= order.length - dealt)
			return -1;
		return order[dealt + offset];
	}
	
	public void shuffle()
	{
		int otherCard;
		int tempCard;
		
		// Swaps each undealt position, from the end down, with a position picked from dealt
		// onward, leaving dealt cards in place.
		for (int i = order.length - 1; i > dealt; i--)
		{
			otherCard = dealt + ViewUtils.randomInt(i - dealt + 1);
			if (otherCard < i)
			{
				tempCard = order[otherCard];
				order[otherCard] = order[i];
				order[i] = tempCard;
			}
		}
	}
	
	public void putBack(int val)
	{
		int index = 0;
		
		while (index < dealt && order[index] != val)
			index++;
		if (index >= dealt)
			return;
		// Moves the returned card to the last dealt slot, so lowering dealt makes it the next card
		// drawn. A value not among the dealt cards is ignored.
		if (index < dealt - 1)
		{
			order[index] = order[dealt - 1];
			order[dealt - 1] = val;
		}
		dealt--;
	}
	
	@SuppressWarnings("unchecked")
	public void saveState(HashMap savedSettings)
	{
		savedSettings.put(orderKey, order);
		savedSettings.put(dealtKey, dealt);
	}
}
