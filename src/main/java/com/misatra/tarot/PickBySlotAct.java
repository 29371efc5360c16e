/*
 * Lists the spread's open slots and lets the user pick a card for each one. onCreate collects the
 * qualifying slot indices into slotIndices, and SlotAdapter shows one row per entry with the slot
 * index as the row id. Tapping a row hands the whole reading, as a map, to ExploreAct, and
 * onActivityResult writes the chosen card back into both the spread and the shuffle. In update
 * mode the final card and reversed arrays go back as this activity's result; otherwise the done
 * action opens ReadingTableAct with the reading.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.ui.ViewUtils;

public class PickBySlotAct extends Activity {

	private ListView listView;
	private SlotAdapter adapter;
	/**
	 * Maps list position to spread slot index. It is built once in onCreate, so later card changes
	 * never add or remove rows.
	 */
	private int[] slotIndices;
	/**
	 * The single reading that every row, pick request and result reads from and writes to.
	 */
	private SpreadSession reading;
	private boolean updateMode;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			int slot = data.getIntExtra("com.misatra.tarot.slot", -1);
			int card = data.getIntExtra("com.misatra.tarot.card", -1);
			boolean reversed = data.getBooleanExtra("com.misatra.tarot.reversed", false);
			// -4 stands for the significator of the deck
			if (card == -4 && reading.getSpread().isSignificator(slot)) {
				card = reading.getDeck().defaultSignificator;
			}
			// Any other negative id collapses to -1, the empty slot. For example, -4 returned for
			// a slot that is not a significator becomes -1 and clears that slot.
			card = card >= 0 ? card : -1;
			// An out-of-range slot is ignored, including the -1 default when the extra is absent.
			if (slot >= 0 && slot < reading.getSpread().getSlotCount()) {
				int oldCard = reading.getSpread().getCardId(slot);
				boolean wasReversed = reading.getSpread().isReversed(slot);
				// Nothing changes unless the card or its orientation differs, so the shuffle is
				// not touched for a repeated pick.
				if (oldCard != card || wasReversed != reversed) {
					// The old card goes back before the new one is drawn. Flipping only the
					// orientation of card 7 therefore puts 7 back and then draws 7 again, which
					// keeps the shuffle consistent.
					if (oldCard >= 0) reading.getShuffle().putBack(oldCard);
					reading.getSpread().setCardId(card, slot);
					if (card >= 0) reading.getShuffle().drawValue(card);
					reading.getSpread().setShowing(card >= 0, slot);
					reading.getSpread().setReversed(reversed, slot);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.initScreenSize(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Saved state wins over the launching intent, so a recreated activity keeps picks made
		// since launch.
		HashMap savedReading = savedInstanceState != null?
							(HashMap)savedInstanceState.getSerializable("reading") :
							(HashMap)getIntent().getSerializableExtra("com.misatra.tarot.reading");
		if (savedReading != null) reading = new SpreadSession(savedReading);
		else reading = new SpreadSession();
		
		String pageMode = (String)getIntent().getSerializableExtra("com.misatra.tarot.mode");
		// Update mode is on only for the exact string "update"; a missing mode means a fresh
		// selection.
		updateMode = pageMode != null && pageMode.equals("update");
		
		ArrayList<Integer> slots = new ArrayList<Integer>();
		// Fixed slots and slots whose card id is -2 or lower get no row.
		for (int i=0; i<reading.getSpread().getSlotCount(); i++)
			if (!reading.getSpread().isFixedSlot(i) && reading.getSpread().getCardId(i) > -2)
				slots.add(i);
		slotIndices = new int[slots.size()];
		Iterator<Integer> iter = slots.iterator();
		for (int i=0; i<slotIndices.length; i++)
			slotIndices[i] = iter.next();
		
		listView = new ListView(this);
        adapter = new SlotAdapter();
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
        listView.setDivider(new ColorDrawable(Color.BLACK));
        // One dp rounded to the nearest pixel; at density 2.75 this gives (int)3.25 = 3.
        listView.setDividerHeight((int)(ViewUtils.density * 1.0f + 0.5f));
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// solicit pick for the slot id
				int firstSlot = (int)id;
				while (firstSlot > 0 && reading.getSpread().isCombinedWithPrevious(firstSlot)) firstSlot--;
				reading.getSpread().playVoice(PickBySlotAct.this, firstSlot);
				Intent intent = new Intent(PickBySlotAct.this, ExploreAct.class);
				intent.putExtra("com.misatra.tarot.mode",
						reading.getSpread().isSignificator((int)id)?
								"pick-significator" :
								"pick-card");
				intent.putExtra("com.misatra.tarot.slot", (int)id);
				intent.putExtra("com.misatra.tarot.reading", reading.toMap());
				// The request code is not checked in onActivityResult, so any OK result carrying
				// these extras is applied.
				startActivityForResult(intent, 0);
			}
        });
        
        setContentView(listView);		
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(updateMode ? "Reselect Cards" : "Select Cards");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(MenuRes.pick_slots, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
        case android.R.id.home:
        	// Without update mode, leaving through home sets no result.
        	if (updateMode) returnSelection();
        	this.finish();
            return true;
		case IdRes.action_done:
			if (updateMode) {
				returnSelection();
			}
			else {
				// start ReadingTable
				Intent intent = new Intent(this, ReadingTableAct.class);
				intent.putExtra("com.misatra.tarot.reading", reading.toMap());
				intent.putExtra("com.misatra.tarot.owner", true);
				startActivity(intent);
			}
        	this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Covers every slot in the spread, not only the listed ones, with arrays indexed by slot
	 * index. It only sets the result; the caller must still finish.
	 */
	private void returnSelection() {
		int[] cards = new int[reading.getSpread().getSlotCount()];
		boolean[] reversed = new boolean[cards.length];
		for (int i=0; i<reading.getSpread().getSlotCount(); i++) {
			cards[i] = reading.getSpread().getCardId(i);
			reversed[i] = reading.getSpread().isReversed(i);
		}
		Intent data = new Intent();
		data.putExtra("com.misatra.tarot.key", "pick_slots");
		data.putExtra("com.misatra.tarot.cards", cards);
		data.putExtra("com.misatra.tarot.reversed", reversed);
		setResult(RESULT_OK, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate checks first.
		outState.putSerializable("reading", reading.toMap());
	}
	
	public class SlotAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater inflater;
		
		public SlotAdapter() {
			inflater = (LayoutInflater)PickBySlotAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return slotIndices.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The slot index serves as the row id; the click listener reads it back as the slot to
			// pick for.
			return slotIndices[position];
		}
		
		@Override
		public boolean hasStableIds() {
			// Each position always maps to the same slot, because slotIndices never changes after
			// onCreate.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may still show another slot's card, so every view below is reset,
			// including the detail line's visibility.
			if (convertView == null)
				convertView = inflater.inflate(LayoutIds.slot_row, parent, false);
			
			int slotID = slotIndices[position];
			ImageView iconView = (ImageView)convertView.findViewById(IdRes.slot_icon);
			iconView.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
			iconView.setImageBitmap(
					reading.getSpread().renderToBitmap(
					null, ViewUtils.dpToPx(43), ViewUtils.dpToPx(43), slotID,
					TarotApp.getColorSetting("paperColor"), 0, false));
	
			int cardID = reading.getSpread().getCardId(slotID);
			String detail = cardID >= 0 ? reading.getDeck().getCardName(cardID) : null;
			if (cardID >= 0 && reading.getSpread().isReversed(slotID))
				detail = detail + " (Reversed)";
			TextView nameText = (TextView)convertView.findViewById(IdRes.slot_name);
			// An empty slot gets a 44dp title at 24dip. A filled slot shrinks the title to 25dp at
			// 20dip to leave room for the card line.
			nameText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(detail == null ? 44 : 25)));
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, detail == null ? 24 : 20);
			nameText.setText(reading.getSpread().getSlotTitle(slotID));

			TextView detailText = (TextView)convertView.findViewById(IdRes.slot_card);
			if (detail == null) {
				detailText.setVisibility(View.GONE);
			} else {
				detailText.setVisibility(View.VISIBLE);
				detailText.setText(detail);
			}
			
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
		
	}
	
}
