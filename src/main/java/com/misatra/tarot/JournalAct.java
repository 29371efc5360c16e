/*
 * Shows the journal entries as a searchable list, with a search box as a non-selectable header.
 * The activity holds the Journal singleton's entry list by reference, and the adapter shows either
 * all of it or a list of matching indexes built by its filter. Each row's item id is the entry's
 * index in that list, so click handling maps back to an entry without position arithmetic.
 * Deleting an entry, resuming the activity and changing the search text all re-run the filter,
 * because stale indexes would point at the wrong entries. The list scroll state and search text
 * are saved so a recreated activity restores both.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.CardDeck;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import com.misatra.tarot.Journal.JournalEntry;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class JournalAct extends Activity {
	public class JournalAdapter extends BaseAdapter implements Filterable {
		/**
		 * True only while a non-empty query is active; both this flag and filteredIndices are set
		 * only in publishResults.
		 */
		private boolean filtering = false;
		private LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return (filtering ? filteredIndices : entries).size();
		}

		/**
		 * No item object is returned; callers use getItemId, which gives the entry index.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// We know it's unique, and this lets us easily save
			// the index value for click handling
			return (filtering ? ((Integer) filteredIndices.get(position)).intValue() : position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(LayoutIds.list_item,
						parent, false);
			}

			// Populate entry
			JournalEntry entry = ((JournalEntry) entries.get(filtering ? ((Integer) filteredIndices.get(position)).intValue()
					: position));
			entry.populate();
			TextView textView = (TextView) view.findViewById(IdRes.description);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			String description = (String) entry.get("description");
			final long thisTime = ((Date) entry.get("thisDate")).getTime();
			final long originalTime = ((Date) entry.get("originalDate")).getTime();
			// A leading '+' marks an entry whose current date differs from its original date, e.g.
			// "Reading" becomes "+Reading".
			if (thisTime != originalTime) {
				description = '+' + description;
			}
			textView.setText(description);
			textView = (TextView) view.findViewById(IdRes.date);
			// Shows the date with year, then ", " and the time, both from the entry's current
			// date.
			textView.setText(DateUtils.formatDateTime(JournalAct.this, thisTime,
					(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR))
					+ ", "
					+ DateUtils.formatDateTime(JournalAct.this, thisTime,
							DateUtils.FORMAT_SHOW_TIME));
			final ImageView delete = (ImageView) view.findViewById(IdRes.deleteEntry);
			int pad = ViewUtils.dpToPx(5);
			delete.setPadding(pad, pad, pad * 2, pad);
			delete.setImageResource(DrawableIds.delete);
			// The original date is the key that deleteEntry uses, captured for this row's delete
			// button.
			final Date date = (Date) entry.get("originalDate");
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteEntryDialog frag = new DeleteEntryDialog();
					// The date is handed over through a public field; the dialog saves it in its
					// bundle for recreation.
					frag.date = date;
					frag.show(getFragmentManager(), "TAG");
				}
			});
			return view;
		}

		private ArrayList filteredIndices;

		public Filter getFilter() {
			return new EntryFilter();
		}

		public boolean hasStableIds() {
			return true;
		}

		public JournalAdapter() {
			super();
		}

		public class EntryFilter extends Filter {
			/**
			 * An empty query yields null values, which turns filtering off and shows every entry;
			 * otherwise matching is a lowercase (Locale.US) substring test on the description,
			 * then the key words, then each drawn card's name.
			 */
			protected Filter.FilterResults performFiltering(CharSequence s) {
				FilterResults results = new FilterResults();
				if (s.length() > 0) {
					ArrayList matches = new ArrayList();
					int i = 0;
					String keyword = s.toString().toLowerCase(Locale.US);
					// The index advances in both the no-match branch and the match branch, and
					// matches are added in ascending order.
					while (i < entries.size()) {
						HashMap map = (HashMap) entries.get(i);
						String descr = (String) map.get("description");
						String keyWords = (String) map.get("keyWords");
						// Check for a match in the description or key words
						if ((descr != null && descr.toLowerCase(Locale.US).contains(keyword))
								|| (keyWords != null && keyWords.toLowerCase(Locale.US).contains(keyword))) {
							// We have a match!
						} else {
							// Or there might be a match with one of the cards drawn
							ArrayList cards = (ArrayList) map.get("cardList");
							boolean foundCard = false;
							if (cards != null) {
								CardDeck deck = CardDeck.getCurrentDeck();
								for (int j = 0; j < cards.size(); j++) {
									// Card ids are turned into names using the current deck.
									String cardName = deck.getCardName((Integer) cards.get(j));
									if (cardName.toLowerCase(Locale.US).contains(keyword)) {
										// Found a card match!
										foundCard = true;
										break;
									}
								}
							}
							if (!foundCard) {
								i++;
								continue;
							}
						}
						// If we get here, we had a match and want to add its index.
						matches.add(Integer.valueOf(i++));
					}
					results.values = matches;
					results.count = matches.size();
				} else {
					results.values = null;
				}
				return results;
			}

			protected void publishResults(CharSequence s, Filter.FilterResults results) {
				// publishResults runs on the UI thread, so the flag, the index list and the change
				// notification are updated together there.
				filtering = (results.values != null);
				filteredIndices = (ArrayList) results.values;
				notifyDataSetChanged();
			}
		}
	}

	public static class DeleteEntryDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		public Date date; // In: Journal entry to delete

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// They pressed OK... do the delete
				Journal.getInstance().deleteEntry(date);
				// Update the displayed list; the search runs again, since its indices point into the list
				JournalAct act = (JournalAct) getActivity();
				act.adapter.getFilter().filter(act.searchBox.getText());
			}
			// Get rid of the dialog
			dismiss();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(true);
			setStyle(STYLE_NORMAL, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// Restores the entry date after recreation, because the field itself is not kept.
				Date previous = (Date) savedInstanceState.getSerializable("date");
				if (previous != null)
					date = previous;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(ResourceIds.deleteEntry));
			builder.setMessage(getString(ResourceIds.deleteEntryConfirm));
			builder.setPositiveButton(getString(ResourceIds.deleteEntry), this);
			builder.setNegativeButton(getString(ResourceIds.cancel), this);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			bundle.putSerializable("date", date);
		}
	}

	private JournalAdapter adapter;
	private ArrayList entries;
	private ListView listView;
	private EditText searchBox;

	/**
	 * The detail activity receives the entry's original date, which identifies the entry.
	 */
	private void openEntry(JournalEntry entry) {
		Intent intent = new Intent(JournalAct.this, JournalDetailAct.class);
		intent.putExtra("com.misatra.tarot.date", (Date) entry.get("originalDate"));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.initScreenSize(this);
		// Get a reference to our journal entries
		entries = Journal.getInstance().getEntryList();

		Journal.getInstance().scheduleTrim();

		// Add search box at the top
		searchBox = new EditText(this);
		// Sizes are given in dp and scaled by screen density.
		searchBox.setMinHeight((int) (40.0F * ViewUtils.density));
		searchBox.setBackgroundColor(Color.WHITE);
		searchBox.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.search, 0, 0, 0);
		searchBox.setCompoundDrawablePadding((int) (15.0F * ViewUtils.density));
		searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Create the ListView and add search box as header view
		listView = new ListView(this);
		// The header takes list position 0, so click positions are shifted; the click handler uses
		// the item id, which is unaffected.
		listView.addHeaderView(searchBox, null, false);

		// Attach array adapter to show entries
		adapter = new JournalAdapter();
		listView.setAdapter(adapter);
		listView.setBackgroundColor(TarotApp.getColorSetting("paperColor"));
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight((int) (1.0F * ViewUtils.density));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view, int position, long id) {
				// Start activity with detail view
				openEntry((JournalEntry) entries.get((int) id));
			}
		});
		setContentView(listView);
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(ResourceIds.journalTitle));

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change re-runs the filter.
				adapter.getFilter().filter(s);
			}
		});

		if (savedInstanceState != null) {
			// Restores scroll position; restoring the search text then triggers filtering through
			// the text watcher.
			Parcelable listState = savedInstanceState.getParcelable("listView");
			if (listState != null)
				listView.onRestoreInstanceState(listState);
			String query = savedInstanceState.getString("search");
			if (query != null && query.length() > 0)
				searchBox.setText(query, TextView.BufferType.EDITABLE);
			// Setting the text runs the filter through the text watcher
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu holds only the home item, which finishes this activity.
		inflater.inflate(MenuRes.home_only, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the displayed entries, running the search again over the changed list
		adapter.getFilter().filter(searchBox.getText());
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The list state and search text are saved so onCreate can restore them and re-run the filter.
		bundle.putParcelable("listView", listView.onSaveInstanceState());
		bundle.putString("search", searchBox.getText().toString());
	}
}
