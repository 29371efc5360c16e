/*
 * Builds one scrollable list screen whose rows depend on a mode string read from the launching
 * Intent. The modes cover the explore hub, spreads grouped by folder, books, kits, decks, deck
 * info, credits, tag lists, and several card and significator pickers. onCreate picks the mode,
 * then loadItems fills items with HashMap rows and records which rows to show in visibleIndices;
 * explore mode also gets a separate searchable set in sectionIndices. Only after that is the
 * ListAdapter built on those index lists. A search box above the list drives SearchFilter, which
 * swaps the adapter's index list for the matching subset. A tap maps the row id back to its items
 * entry, and onItemSelected then starts another screen, saves a preference, toggles state in
 * place, or, in the pick modes, returns the chosen card, slot and reversal flag to the caller.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.cards.Spread;
import app.cards.DeckIds;

import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Browses and picks cards, decks, spreads, cloths, books and other entries in a searchable list
 */
public class ExploreAct extends Activity {

    /**
     * All list entries, each a HashMap of values
     */
    private ArrayList items;

    /**
     * Indices into items of the rows shown when no search text is entered
     */
    private ArrayList visibleIndices;

    /**
     * Indices into items searched in the explore mode
     */
    private ArrayList sectionIndices;

    /**
     * Used to display explorable asset data
     */
    private ListView listView;

    /**
     * Used to display explorable asset data
     */
    private ListAdapter adapter;

    /**
     * Reversal state of the picked card
     */
    private boolean reversed;

    /**
     * Whether the passed reading allows reversed cards
     */
    private boolean reversalsOn;

    /**
     * UI element for accessing the text filter functionality
     */
    private EditText searchBox;

    /**
     * Current reading, if passed via Intent or created for picking cards
     */
    private SpreadSession reading;

    /**
     * Deck tag read from the intent only in deck-info mode. loadItems then lists only decks whose
     * tagsKey contains it as a substring, and applies no tag filter while it is null.
     */
    private String tag;

    /**
     * Adds an item to list
     * @param name  Display value showing the nature of the action
     * @param action  Code indicating the user selection
     */
    private void addAction(String name, int action) {
        // Passes null so the entry gets no tagLine key, which makes getView hide the tag line and
        // give the title the taller single-line size.
        addActionWithTagLine(name, null, action);
    }

    /**
     * Adds an item to list
     * @param name  Display value showing the nature of the action
     * @param tagLine  Secondary text shown below the name, or null
     * @param action  Code indicating the user selection
     */
    private void addActionWithTagLine(String name, String tagLine, int action) {
        HashMap m = new HashMap();
        // The ACTION kind routes taps to the action switch in onItemSelected. The title is what
        // getView shows and what SearchFilter matches against.
        m.put("kind", "ACTION");
        m.put("title", name);
        if (tagLine != null)
            m.put("tagLine", tagLine);
        // The action code is stored as a string, like the other row values, and onItemSelected
        // parses it back with Integer.parseInt before switching on it.
        m.put("action", action + "");
        // The index is recorded before the add, so it equals the position the new map takes in
        // items. Actions always go to visibleIndices, so in explore mode they show with an empty
        // search but are never searched.
        visibleIndices.add(items.size());
        items.add(m);
    }

    /**
     * Adds a card to list
     * @param cardID  ID designating a card within the scope of the application
     * @param deck  Deck containing the data for the card, by way of which localizations are selected
     */
    private void addCard(int cardID, CardDeck deck) {
        // Real cards (cardID 0 or more) get their deck name as the title and their keywords for
        // searching. Negative ids are option rows whose localized label goes under title instead,
        // with no keywords. For example -2 yields the significatorSecondOption string, while -3
        // and any other negative besides -4, -2 and -1 fall to the first-option string.
        HashMap m = new HashMap();
        m.put("kind", "CARD");
        String key = "title";
        String val;
        if (cardID >= 0) {
            m.put("title", deck.getCardName(cardID));
            key = "keywords";
            val = deck.getCardKeywords(cardID);
        } else if (cardID == -4)
            val = getString(ResourceIds.significatorDeckOption);
        else if (cardID == -2)
            val = getString(ResourceIds.significatorSecondOption);
        else if (cardID == -1)
            val = getString(ResourceIds.significatorSettingsOption);
        else
            val = getString(ResourceIds.significatorFirstOption);
        // key is still title on the negative branches, so the option label lands in title; for
        // real cards it was switched to keywords above.
        m.put(key, val);
        // The id is kept as a string and parsed back both in getView, for card picker colouring,
        // and in onItemSelected.
        m.put("cardID", cardID + "");
        items.add(m);
    }

    /**
     * Adds a header to list
     * @param name  Display value of the header
     */
    private void addHeader(String name) {
        // Headers are indexed where the current mode shows them. In explore mode they go into
        // sectionIndices, so they appear only once search text is entered; otherwise they go into
        // visibleIndices. This reads mode, so mode must be set before loadItems runs.
        HashMap m = new HashMap();
        m.put("kind", "header");
        m.put("title", name);
        (mode == MODE_EXPLORE ? sectionIndices : visibleIndices).add(items.size());
        items.add(m);
    }

    /**
     * Display state
     */
    private int mode;
    /**
     * Card slot taken from the intent in pick-card and pick-significator modes, -1 when the extra
     * is absent. It selects which slot's current card stays pickable, and it is sent back in the
     * result.
     */
    private int slot;
    /**
     * Mode codes are only compared for equality in if and switch statements, so their numeric
     * order carries no meaning.
     */
    private static final int MODE_SPREADS = 2;
    private static final int MODE_EXPLORE = 1;
    private static final int MODE_WISDOM = 3;
    private static final int MODE_DECKPACKS = 4;
    private static final int MODE_DECKPACKS_MORE = 5;
    private static final int MODE_DECK = 6;
    private static final int MODE_DECK_INFO = 7;
    private static final int MODE_DECK_INCLUDE = 8;
    private static final int MODE_CREDITS = 9;
    private static final int MODE_BOOKS = 17;
    private static final int MODE_SETTINGS_SIGNIFICATOR = 10;
    private static final int MODE_PICK_CARD = 11;
    private static final int MODE_PICK_SIGNIFICATOR = 13;
    private static final int MODE_READING_SIGNIFICATOR = 12;
    private static final int MODE_CARD_PICKER = 14;
    private static final int MODE_ADD_CARD_PICKER = 15;
    private static final int MODE_MULTI_CARD = 16;
    private static final int MODE_DECK_KIND_TAGS = 18;

    /**
     * Action codes are stored as strings under the action key of ACTION rows and switched on in
     * onItemSelected. A code without a case there shows a toast instead.
     */
    private static final int ACTION_ABOUT = 1;
    private static final int ACTION_PICK_CARD = 2;
    private static final int ACTION_SHOW_SPREADS = 3;
    private static final int ACTION_SHOW_CLOTHS = 4;
    private static final int ACTION_MORE_APPS = 5;
    private static final int ACTION_CHECK_REVERSE = 6;
    private static final int ACTION_SHOW_PEOPLE = 7;
    private static final int ACTION_SHOW_DECK_INFO = 8;
    private static final int ACTION_SHOW_MULTI_CARD = 9;
    private static final int ACTION_SHOW_BOOKS = 10;
    private static final int ACTION_SHOW_KIT_CARDS = 11;

    /**
     * Creates a list view and adjacent text filter
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);

        // Maintains a list of localized data lookup values
        items = Assets.getEntries();

        // Chooses the display mode from the intent
        String m = getIntent().getStringExtra("com.misatra.tarot.mode");
        // A missing extra and any unrecognized string both fall back to explore mode.
        if (m == null || m.equals("explore"))
            mode = MODE_EXPLORE;
        else if (m.equals("spreads"))
            mode = MODE_SPREADS;
        else if (m.equals("pick-card")) {
            mode = MODE_PICK_CARD;
            // -1 is the default when the caller supplied no slot.
            slot = getIntent().getIntExtra("com.misatra.tarot.slot", -1);
        } else if (m.equals("pick-significator")) {
            mode = MODE_PICK_SIGNIFICATOR;
            slot = getIntent().getIntExtra("com.misatra.tarot.slot", -1);
        } else if (m.equals("settings-significator"))
            mode = MODE_SETTINGS_SIGNIFICATOR;
        else if (m.equals("reading-significator"))
            mode = MODE_READING_SIGNIFICATOR;
        else if (m.equals("deck"))
            mode = MODE_DECK;
        else if (m.equals("kit"))
            mode = MODE_DECKPACKS;
        else if (m.equals("kit-cards"))
            mode = MODE_DECKPACKS_MORE;
        else if (m.equals("wisdom"))
            mode = MODE_WISDOM;
        else if (m.equals("deck-info")) {
            mode = MODE_DECK_INFO;
            // Only this mode reads a tag; in every other mode tag stays null.
            tag = getIntent().getStringExtra("com.misatra.tarot.tag");
        } else if (m.equals("deck-include"))
            mode = MODE_DECK_INCLUDE;
        else if (m.equals("card-include"))
            mode = MODE_CARD_PICKER;
        else if (m.equals("people"))
            mode = MODE_CREDITS;
        else if (m.equals("alternates"))
            mode = MODE_ADD_CARD_PICKER;
        else if (m.equals("multi-card")) {
            mode = MODE_MULTI_CARD;
        } else if (m.equals("books"))
            mode = MODE_BOOKS;
        else if (m.equals("deck-tag"))
            mode = MODE_DECK_KIND_TAGS;
        else
            mode = MODE_EXPLORE;

        // Only the three picking modes accept a reading from the intent. If none was passed,
        // reading stays null here. The significator modes then create a fresh SpreadSession in
        // loadItems, while pick-card mode calls reading.getSpread() unconditionally and so needs
        // one.
        if (mode == MODE_PICK_CARD || mode == MODE_PICK_SIGNIFICATOR
                || mode == MODE_READING_SIGNIFICATOR) {
            HashMap readingMap = (HashMap)getIntent().getSerializableExtra("com.misatra.tarot.reading");
            if (readingMap != null)
                reading = new SpreadSession(readingMap);
            if (mode == MODE_PICK_CARD) {
                // Reversal offers need settings.reversals to be present and Boolean true. A
                // missing key leaves reversalsOn false, so no reverse row is added and reversed
                // stays false in the result.
                if (reading != null && reading.settings.get("reversals") != null
                        && (Boolean)reading.settings.get("reversals"))
                    reversalsOn = true;
            }
        }

        // loadItems must run after mode, slot, tag and reading are set, and before the adapter is
        // created, because the adapter's constructor takes the visibleIndices list that loadItems
        // builds.
        loadItems();

        // The box is sized from ViewUtils.density: a 40 dp minimum height and 15 dp between the
        // search icon and the text.
        searchBox = new EditText(this);
        searchBox.setMinHeight((int)(40 * ViewUtils.density));
        searchBox.setBackgroundColor(Color.WHITE);
        searchBox.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.searchIcon, 0, 0, 0);
        searchBox.setCompoundDrawablePadding((int)(15 * ViewUtils.density));
        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        listView = new ListView(this);
        // The search box is added as a non-selectable list header, so it scrolls together with the
        // rows.
        listView.addHeaderView(searchBox, null, false);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setBackgroundColor(TarotApp.getColorSetting("paperColor"));
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight((int)(1 * ViewUtils.density));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // id comes from the adapter's getItemId, which is an index into items rather than
                // a list position. Neither the header offset nor any filtering changes which entry
                // is handled.
                onItemSelected((HashMap)items.get((int)id), v);
            }
        });
        setContentView(listView);

        // Up navigation is enabled here and handled in onOptionsItemSelected, which just finishes.
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        String title;
        // The three significator modes have no case and take the generic explore string.
        switch (mode) {
            case MODE_SPREADS:
                title = getString(ResourceIds.spreads);
                break;
            case MODE_EXPLORE:
                // Explore and deck-tag titles come from fixed positions 4 and 11 of the
                // exploreTitles string array, so that array's order must be kept.
                title = getResources().getStringArray(ArrayIds.exploreTitles)[4];
                break;
            case MODE_WISDOM:
                title = getString(ResourceIds.wisdom);
                break;
            case MODE_DECKPACKS:
            case MODE_DECKPACKS_MORE:
                title = getString(ResourceIds.kits);
                break;
            case MODE_DECK:
                title = getString(ResourceIds.deck);
                break;
            case MODE_DECK_INFO:
                title = getString(ResourceIds.deckInfo);
                break;
            case MODE_DECK_INCLUDE:
                title = getString(ResourceIds.deckInclude);
                break;
            case MODE_PICK_CARD:
                title = getString(ResourceIds.pickCard);
                break;
            case MODE_CREDITS:
                title = getString(ResourceIds.people);
                break;
            case MODE_MULTI_CARD:
                title = getString(ResourceIds.cards);
                break;
            case MODE_BOOKS:
                title = getString(ResourceIds.books);
                break;
            case MODE_CARD_PICKER:
                title = getString(ResourceIds.cardInclude);
                break;
            case MODE_ADD_CARD_PICKER:
                title = getString(ResourceIds.alternates);
                break;
            case MODE_DECK_KIND_TAGS:
                title = getResources().getStringArray(ArrayIds.exploreTitles)[11];
                break;
            default:
                title = getString(ResourceIds.explore);
        }
        ab.setTitle(title);

        searchBox.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each text change starts a filtering pass over the current text; publishResults
                // later replaces the adapter's row list.
                adapter.getFilter().filter(s);
            }
        });

        // Scroll state is restored first. Setting the saved text afterwards fires the TextWatcher
        // registered above, so the filtered rows are rebuilt from the text rather than saved
        // themselves.
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable("listView");
            if (listState != null)
                listView.onRestoreInstanceState(listState);
            String searchText = savedInstanceState.getString("search");
            // An empty saved string is skipped, leaving the unfiltered rows from loadItems.
            if (searchText != null && searchText.length() > 0)
                searchBox.setText(searchText, TextView.BufferType.EDITABLE);
        }
    }

    /**
     * Coordinates information for a listing of items that is filter-able via a TextChanged listener
     */
    public class ListAdapter extends BaseAdapter implements Filterable {

        /**
         * Subset of item data currently visible due to filtering
         */
        private ArrayList visibleItems;

        /**
         * Inflates the row layout
         */
        private LayoutInflater inflater;

        public ListAdapter() {
            // Starts on the very list object built by loadItems. Filtering later swaps in either
            // that same list, for an empty search, or a new ArrayList of matches.
            visibleItems = visibleIndices;
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Called upon determining how many rows to create in the parent ListView
         * @return  Count of visible items
         */
        public int getCount() {
            // Zero while no index list is set.
            return visibleItems == null ? 0 : visibleItems.size();
        }

        /**
         * Not used
         * @return  Always null
         */
        @Override
        public Object getItem(int position) {
            // Rows are located through getItemId and the items list instead, so this returns null.
            return null;
        }

        /**
         * Gets the index into the list entries of the row at the specified position
         * @return  Index of the entry shown at the specified position
         */
        public long getItemId(int position) {
            // Maps a display position through the current visible list to the entry's index in
            // items. The click listener relies on this, so the value must stay an items index.
            return (Integer)visibleItems.get(position);
        }

        /**
         * Ids are items indices, which stay the same when filtering drops rows or shifts their
         * positions.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Retrieves the View associated with the row
         * @param  position  Ordinal position of the item relative to a match filter
         * @param  convertView  View object to reuse, if non-null
         * @param  parent  Parent view to be inflated or recycled
         * @return  The View corresponding to the item positioned at the specified index
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their previous contents, so each step below resets what it
            // changes: background, image, padding, tag line visibility and checkbox.
            View itemView = convertView != null ? convertView
                    : inflater.inflate(LayoutIds.rowLayout, parent, false);
            HashMap itemData = (HashMap)items.get((Integer)visibleItems.get(position));

            String k = (String)itemData.get("kind");
            boolean isHeader = k != null && k.equals("header");

            // Row height is 60 dp in the two deck modes, else 30 dp for headers and 44 dp for
            // other rows.
            itemView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    ViewUtils.dpToPx(mode == MODE_DECK_INFO || mode == MODE_DECK_INCLUDE
                            ? 60 : (isHeader ? 30 : 44))));

            // Headers get the headerColor background; other rows clear it, since a recycled view
            // may have been a header.
            if (isHeader)
                itemView.setBackgroundColor(TarotApp.getColorSetting("headerColor"));
            else
                itemView.setBackgroundDrawable(null);

            if (mode == MODE_SPREADS) {
                ImageView image = (ImageView)itemView.findViewById(IdRes.rowImage);
                // Spread rows get a 43 dp square thumbnail drawn from the spread id on every bind.
                // Headers in this list clear the image and its padding.
                if (k.equals("SPREAD")) {
                    image.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
                    Spread s = new Spread((String)itemData.get("id"));
                    Bitmap bmp = s.renderToBitmap(null, ViewUtils.dpToPx(43),
                            ViewUtils.dpToPx(43), Color.WHITE,
                            TarotApp.getColorSetting("paperColor"), 0, false);
                    image.setImageBitmap(bmp);
                }
                else {
                    image.setPadding(0, 0, 0, 0);
                    image.setImageBitmap(null);
                }
            }
            else if (mode == MODE_DECK_INFO || mode == MODE_DECK_INCLUDE) {
                // Deck modes show an icon loaded from the entry's path and iconKey, with the image
                // widened to 60 dp and the title nudged down 7 dp to fit the taller row.
                ImageView image = (ImageView)itemView.findViewById(IdRes.rowImage);
                image.setImageDrawable(Assets.loadDrawable((String)itemData.get("path"),
                        (String)itemData.get("iconKey"), false, 3));
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams)image.getLayoutParams();
                params.width = ViewUtils.dpToPx(60);
                image.setLayoutParams(params);
                image.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
                TextView title = (TextView)itemView.findViewById(IdRes.rowTitle);
                title.setPadding(0, ViewUtils.dpToPx(7), 0, 0);
                // In include mode the status icon is set from the deck's current status each time
                // the row is bound, so the refresh in onResume picks up changes.
                if (mode == MODE_DECK_INCLUDE)
                    updateDeckIcon(itemView,
                            DeckIds.deckStatus((String)itemData.get("id")));
            }

            // In deck info mode the tag line has its br markers turned into line breaks and &amp;
            // turned into &.
            String tagLine = Assets.getLocalizedValue(itemData, "tagLine");
            if (mode == MODE_DECK_INFO && tagLine != null)
                tagLine = tagLine.replace("<br>", "\n").replace("&amp;", "&");

            TextView title = (TextView)itemView.findViewById(IdRes.rowTitle);
            // Title height is 25 dp when a tag line or header is shown and 44 dp otherwise, plus 7
            // dp in the deck modes. For example, a deck info row with a tag line gets 25 + 7 = 32
            // dp.
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(
                    (tagLine != null || isHeader ? 25 : 44)
                            + (mode == MODE_DECK_INFO || mode == MODE_DECK_INCLUDE
                            ? 7 : 0))));
            // In the card picker, non-header rows are black when DeckIds reports the card
            // available and red otherwise. Headers are white on their coloured background, and all
            // other rows are black.
            int textColor = mode == MODE_CARD_PICKER && !isHeader
                    ? (DeckIds.isCardAvailable(Integer.valueOf((String)itemData.get("cardID")))
                            ? Color.BLACK : Color.RED)
                    : (isHeader ? Color.WHITE : Color.BLACK);
            title.setTextColor(textColor);
            // Two-line rows and headers use 20 dip text; single-line rows use 24.
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tagLine != null || isHeader ? 20 : 24);
            title.setText(Assets.getTitle(itemData));

            TextView tagLineView = (TextView)itemView.findViewById(IdRes.rowTagLine);
            if (tagLine == null)
                tagLineView.setVisibility(View.GONE);
            else {
                tagLineView.setVisibility(View.VISIBLE);
                tagLineView.setText(tagLine);
            }

            // Shows a reverse checkbox on the row that toggles reversal
            LinearLayout row = (LinearLayout)itemView;
            // Only the reversal action row carries reverseCHECK. The checkbox is added as the
            // row's fifth child on first bind and found again at index 4 when the view is
            // recycled. It ignores clicks and focus so taps reach the list and toggle through
            // onItemSelected, and it always mirrors the reversed field. Rows without the flag drop
            // any child at index 4, so a recycled view keeps no stale checkbox.
            if (itemData.get("reverseCHECK") != null) {
                CheckBox checkBox;
                if (row.getChildCount() <= 4) {
                    checkBox = new CheckBox(ExploreAct.this);
                    checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewUtils.dpToPx(44), ViewGroup.LayoutParams.MATCH_PARENT));
                    checkBox.setPadding(0, 0, ViewUtils.dpToPx(10), 0);
                    checkBox.setGravity(Gravity.CENTER);
                    checkBox.setFocusable(false);
                    checkBox.setClickable(false);
                    row.addView(checkBox);
                }
                else
                    checkBox = (CheckBox)row.getChildAt(4);
                checkBox.setChecked(reversed);
            }
            else if (row.getChildCount() > 4)
                row.removeView(row.getChildAt(4));

            return itemView;
        }

        /**
         * Retrieves the filtering logic of this Adapter
         * @return  SearchFilter object used to apply filtering criteria
         */
        @Override
        public Filter getFilter() {
            // A new SearchFilter is created on each call. It reads visibleIndices, sectionIndices
            // and mode from the activity.
            return new SearchFilter();
        }


        /**
         * Determines which rows in the list view are displayed based upon search criteria
         */
        public class SearchFilter extends Filter {

            /**
             * Identifies rows to be displayed by calculating whether a search term occurs
             * in a value of a relevant HashMap
             * @param  constraint  Search term expected to match at least one row
             * @return  FilterResults containing a list of Integers
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults r = new FilterResults();
                // An empty search restores the full visibleIndices list, which in explore mode
                // holds only the action and book rows.
                if (constraint.length() <= 0) {
                    r.values = visibleIndices;
                    r.count = visibleIndices.size();
                }
                else {
                    ArrayList filteredItems = new ArrayList();
                    String substr = constraint.toString().toLowerCase(Locale.US);
                    // Explore mode searches the grouped sections rather than the actions shown
                    // with an empty search; every other mode searches its visible rows.
                    ArrayList filterSet = mode == MODE_EXPLORE
                            ? sectionIndices : visibleIndices;
                    for (int i = 0; i < filterSet.size(); i++) {
                        HashMap item = (HashMap)items.get((Integer)filterSet.get(i));
                        String k = (String)item.get("kind");
                        String title = Assets.getTitle(item);
                        String keywords = (String)item.get("keywords");
                        // Headers always pass, so every header stays in the result even when
                        // nothing below it matches. Other rows match on a case-insensitive
                        // substring of the title or the keywords, both lowercased with Locale.US.
                        // For example, typing Sun becomes sun and keeps a row titled The Sun, or
                        // one whose keywords contain sunrise.
                        if (k != null && k.equals("header")
                                || title.toLowerCase(Locale.US).contains(substr)
                                || keywords != null
                                    && keywords.toLowerCase(Locale.US).contains(substr))
                            filteredItems.add(filterSet.get(i));
                    }
                    r.values = filteredItems;
                    r.count = filteredItems.size();
                }
                return r;
            }

            /**
             * Synchronizes the visibleItems field and updates the display
             * @param constraint  Text by which visible rows are filtered
             * @param results  Row indices matching the constraint
             */
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Replaces the adapter's list and redraws; getItemId then reads from the new list.
                visibleItems = (ArrayList)results.values;
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Fills the list entries and the visible indices for the current mode
     */
    private void loadItems() {
        // Each case leaves items and visibleIndices consistent: every index in visibleIndices, and
        // in explore mode in sectionIndices, points to an entry of items. Cases that replace items
        // with a new list build their own indices. The wisdom, kit, deck and book cases keep the
        // entries loaded in onCreate and take their indices straight from Assets.listOfType.
        switch (mode) {
            case MODE_EXPLORE: {
                // Copies the list before appending action, header and section rows. Indices from
                // Assets.listOfType stay valid because the copy keeps the original order and only
                // grows at the end.
                items = (ArrayList)items.clone();
                visibleIndices = new ArrayList();
                // The action set depends on the build flags. The cards action leads to the
                // multi-card list in sampler builds, to the kit-cards list in store builds, and to
                // the card picking screen otherwise.
                if (TarotApp.isSampler) {
                    addAction(getString(ResourceIds.about), ACTION_ABOUT);
                    addAction(getString(ResourceIds.deckInfo), ACTION_SHOW_DECK_INFO);
                    addAction(getString(ResourceIds.cards), ACTION_SHOW_MULTI_CARD);
                    addAction(getString(ResourceIds.spreads), ACTION_SHOW_SPREADS);
                    addAction(getString(ResourceIds.cloths), ACTION_SHOW_CLOTHS);
                    addAction(getString(ResourceIds.books), ACTION_SHOW_BOOKS);
                    addAction(getString(ResourceIds.people), ACTION_SHOW_PEOPLE);
                    addManualBook();
                    addActionWithTagLine(getString(ResourceIds.moreApps),
                            getString(ResourceIds.moreAppsTagLine), ACTION_MORE_APPS);
                }
                else if (TarotApp.isStore) {
                    addAction(getString(ResourceIds.cards), ACTION_SHOW_KIT_CARDS);
                    addAction(getString(ResourceIds.spreads), ACTION_SHOW_SPREADS);
                    addAction(getString(ResourceIds.cloths), ACTION_SHOW_CLOTHS);
                    addAction(getString(ResourceIds.books), ACTION_SHOW_BOOKS);
                    addAction(getString(ResourceIds.decks), ACTION_SHOW_DECK_INFO);
                    addAction(getString(ResourceIds.people), ACTION_SHOW_PEOPLE);
                    addAction(getString(ResourceIds.multiCard), ACTION_SHOW_MULTI_CARD);
                    addAction(getString(ResourceIds.about), ACTION_ABOUT);
                    addManualBook();
                }
                else {
                    addAction(getString(ResourceIds.aboutApp), ACTION_ABOUT);
                    addAction(getString(ResourceIds.cards), ACTION_PICK_CARD);
                    addAction(getString(ResourceIds.spreads), ACTION_SHOW_SPREADS);
                    addAction(getString(ResourceIds.cloths), ACTION_SHOW_CLOTHS);
                    // The block is labeled so the second-book search can leave it early with break
                    // books. The inner primary label likewise lets a missing first book skip only
                    // its own row.
                    books: {
                        // With few books, links the books directly instead of the book list
                        if (!TarotApp.isSampler && Assets.listOfType("BOOK").size() <= 2) {
                            HashMap book = Assets.getEntry(Assets.getDefaultId("BOOK"));
                            String doNotList = book != null ? (String)book.get("doNotList") : null;
                            // No book is linked and no Books action is added when the default book
                            // is missing or flagged doNotList, because the Books action is only
                            // the else branch of the size check.
                            if (book != null && doNotList == null) {
                                primary: {
                                    int index;
                                    // A book without associated is shown through its own entry.
                                    // ArrayList.clone copies only references, so the identity
                                    // comparison can still find the map returned by
                                    // Assets.getEntry in the copied list.
                                    if (book.get("associated") == null) {
                                        // Finds the book's own entry in the list
                                        index = 0;
                                        while (true) {
                                            // If the book is not in items, break primary skips its
                                            // index, but the second book is still tried.
                                            if (index >= items.size())
                                                break primary;
                                            if (items.get(index) == book)
                                                break;
                                            index++;
                                        }
                                    }
                                    else {
                                        // An associated book gets a copy, so its own entry is left
                                        // unchanged. The tag line is set from the copy's title
                                        // before that title is replaced with the primary book
                                        // label, so the row shows the label above the book's name.
                                        HashMap copy = (HashMap)book.clone();
                                        copy.put("tagLine", Assets.getTitle(copy));
                                        copy.put("title", getString(ResourceIds.primaryBook));
                                        index = items.size();
                                        items.add(copy);
                                    }
                                    visibleIndices.add(index);
                                }
                                // The second book follows the same rules with the secondaryBook
                                // label. If it is not found in items, break books ends the whole
                                // block.
                                HashMap secondBook = Assets.getEntry(Assets.getSecondId("BOOK"));
                                if (secondBook != null) {
                                    int index;
                                    if (secondBook.get("associated") == null) {
                                        // Finds the book's own entry in the list
                                        index = 0;
                                        while (true) {
                                            if (index >= items.size())
                                                break books;
                                            if (items.get(index) == secondBook)
                                                break;
                                            index++;
                                        }
                                    }
                                    else {
                                        HashMap copy = (HashMap)secondBook.clone();
                                        copy.put("tagLine", Assets.getTitle(copy));
                                        copy.put("title", getString(ResourceIds.secondaryBook));
                                        index = items.size();
                                        items.add(copy);
                                    }
                                    visibleIndices.add(index);
                                }
                            }
                        }
                        else
                            addAction(getString(ResourceIds.books), ACTION_SHOW_BOOKS);
                    }
                    if (TarotApp.isSampler || TarotApp.isStore)
                        addAction(getString(ResourceIds.people), ACTION_SHOW_PEOPLE);
                    addManualBook();
                    addActionWithTagLine(getString(ResourceIds.moreApps),
                            getString(ResourceIds.moreAppsTagLine), ACTION_MORE_APPS);
                }

                // Searchable entries, grouped under headers
                sectionIndices = new ArrayList();
                // Deck info rows are built only in sampler and store builds. Each gets kind DINFO,
                // and its index is recorded before the add so it matches the new entry.
                if (TarotApp.isSampler || TarotApp.isStore) {
                    addHeader(getString(ResourceIds.deckInfo));
                    ArrayList deckAttrs = DeckInfo.getDecks();
                    for (int i = 0; i < deckAttrs.size(); i++) {
                        HashMap m = (HashMap)deckAttrs.get(i);
                        String itemName = Assets.getLocalizedValue(m, "title");
                        String id = (String)m.get("id");
                        sectionIndices.add(items.size());
                        HashMap lineItem = new HashMap();
                        lineItem.put("kind", "DINFO");
                        lineItem.put("title", itemName);
                        lineItem.put("id", id);
                        items.add(lineItem);
                    }
                }
                addHeader(getString(ResourceIds.cards));
                CardDeck deck = CardDeck.getCurrentDeck();
                // Cards are listed in the current deck's getAllSortKeys order, the same array
                // onItemSelected searches to find a tapped card's offset.
                int[] ordering = deck.getAllSortKeys();
                for (int i = 0; i < ordering.length; i++) {
                    int cardID = ordering[i];
                    sectionIndices.add(items.size());
                    addCard(cardID, deck);
                }
                addHeader(getString(ResourceIds.spreads));
                // Spread and cloth indices come straight from Assets.listOfType. They still point
                // to the right maps because the cloned list keeps the original entries at their
                // original positions.
                ArrayList spreads = Assets.listOfType("SPREAD");
                for (int i = 0; i < spreads.size(); i++)
                    sectionIndices.add((Integer)spreads.get(i));
                addHeader(getString(ResourceIds.cloths));
                ArrayList cloths = Assets.listOfType("CLOTH");
                for (int i = 0; i < cloths.size(); i++)
                    sectionIndices.add((Integer)cloths.get(i));
                // Builds that are neither sampler nor store stop here, so they get no people
                // section.
                if (!TarotApp.isSampler && !TarotApp.isStore)
                    break;

                // Creator names become searchable rows of kind PREFS holding only a title.
                addHeader(getString(ResourceIds.people));
                String[] names = DeckInfo.getCreatorNames();
                for (String name : names) {
                    sectionIndices.add(items.size());
                    HashMap m = new HashMap();
                    m.put("kind", "PREFS");
                    m.put("title", name);
                    items.add(m);
                }
                break;
            }
            case MODE_SPREADS: {
                visibleIndices = new ArrayList();
                ArrayList spreads = Assets.listOfType("SPREAD");
                ArrayList folders = Assets.listOfType("FOLDER");
                // Inserts a folder header before the spreads sorted into that folder
                int folder = -1;
                // Folders mark boundaries by their sortOrder: a spread goes under the folder
                // before the first folder whose sortOrder exceeds its own. With folders ordered 10
                // and 20, a spread ordered 5 stops at folder 0 with no header. One ordered 12
                // moves to folder 1 and gets the first folder's header. One ordered 25 moves to
                // folder 2, past the end, so nextOrder becomes Integer.MAX_VALUE and the second
                // folder's header is added. Each header appears once when spreads arrive in
                // ascending sortOrder.
                int nextOrder = -1;
                int i = 0;
                for (; i < spreads.size(); i++) {
                    int index = (Integer)spreads.get(i);
                    String order = (String)((HashMap)items.get(index)).get("sortOrder");
                    // A spread without sortOrder counts as 2147483646, one below
                    // Integer.MAX_VALUE, so it stops advancing once nextOrder is that sentinel.
                    int sortOrder = order != null ? Integer.parseInt(order) : 2147483646;
                    if (sortOrder >= nextOrder) {
                        while (sortOrder >= nextOrder) {
                            folder++;
                            nextOrder = Integer.MAX_VALUE;
                            if (folder < folders.size()) {
                                String folderOrder = (String)((HashMap)items.get(
                                        (Integer)folders.get(folder))).get("sortOrder");
                                if (folderOrder != null)
                                    nextOrder = Integer.parseInt(folderOrder);
                            }
                        }
                        // folder 0 means the spread comes before every folder boundary, so no
                        // header is written for it.
                        if (folder > 0)
                            addHeader(Assets.getTitle((HashMap)items.get(
                                    (Integer)folders.get(folder - 1))));
                    }
                    visibleIndices.add(index);
                }
                if (i < spreads.size()) {
                    addHeader(getString(ResourceIds.otherSpreads));
                    for (; i < spreads.size(); i++)
                        visibleIndices.add((Integer)spreads.get(i));
                }
                break;
            }
            case MODE_WISDOM:
                // These cases keep items from onCreate and show the entries that Assets.listOfType
                // returns for one kind.
                visibleIndices = Assets.listOfType("DESC");
                break;
            case MODE_DECKPACKS:
            case MODE_DECKPACKS_MORE:
                visibleIndices = Assets.listOfType("KIT");
                break;
            case MODE_DECK:
                visibleIndices = Assets.listOfType("DECK");
                break;
            case MODE_DECK_INFO:
            case MODE_DECK_INCLUDE:
                // Deck modes replace items with DeckInfo's list, so the indices built here point
                // into that list and each row is a deck map.
                items = DeckInfo.getDecks();
                visibleIndices = new ArrayList();
                for (int i = 0; i < items.size(); i++) {
                    HashMap m = (HashMap)items.get(i);
                    int status = mode != MODE_DECK_INCLUDE
                            ? -1 : DeckIds.deckStatus((String)m.get("id"));
                    String tags = (String)m.get("tagsKey");
                    // In MODE_DECK_INCLUDE only decks with a status other than -1 are listed. In
                    // MODE_DECK_INFO, when a tag was passed, only decks whose tagsKey contains it
                    // as a substring are listed.
                    if ((mode != MODE_DECK_INCLUDE || status != -1)
                            && (mode != MODE_DECK_INFO || tag == null
                                || tags != null && tags.contains(tag)))
                        visibleIndices.add(i);
                }
                break;
            case MODE_CREDITS: {
                // Credit rows carry only a title and no kind, so taps on them are handled by the
                // mode branch in onItemSelected.
                String[] names = DeckInfo.getCreatorNames();
                items = new ArrayList();
                visibleIndices = new ArrayList();
                for (int i = 0; i < names.length; i++) {
                    visibleIndices.add(items.size());
                    HashMap m = new HashMap();
                    m.put("title", names[i]);
                    items.add(m);
                }
                break;
            }
            case MODE_SETTINGS_SIGNIFICATOR:
            case MODE_READING_SIGNIFICATOR:
            case MODE_PICK_SIGNIFICATOR: {
                int curID;
                // Settings open without a reading, so a fresh session is made only to supply a
                // deck and shuffle. curID -1 then matches no real card.
                if (reading == null) {
                    reading = new SpreadSession();
                    curID = -1;
                }
                else
                    curID = reading.getSpread().getCardId(slot);

                items = new ArrayList();
                visibleIndices = new ArrayList();

                // The option rows use negative ids: -3 is always present, -2 is left out when
                // picking for a slot, -1 appears only from settings, and -4 only when the deck's
                // defaultSignificator is not negative.
                visibleIndices.add(items.size());
                addCard(-3, reading.getDeck());

                if (mode != MODE_PICK_SIGNIFICATOR) {
                    visibleIndices.add(items.size());
                    addCard(-2, reading.getDeck());
                }

                if (mode == MODE_SETTINGS_SIGNIFICATOR) {
                    visibleIndices.add(items.size());
                    addCard(-1, reading.getDeck());
                }

                if (reading.getDeck().defaultSignificator >= 0) {
                    visibleIndices.add(items.size());
                    addCard(-4, reading.getDeck());
                }

                // Real cards follow in getReversedIds order, limited to cards still remaining in
                // the shuffle plus the slot's current card, so the card already in the slot can be
                // picked again.
                int[] ordering = reading.getDeck().getReversedIds();
                for (int i = 0; i < ordering.length; i++)
                    if (reading.getShuffle().containsRemaining(ordering[i]) || ordering[i] == curID) {
                        visibleIndices.add(items.size());
                        addCard(ordering[i], reading.getDeck());
                    }
                break;
            }
            case MODE_PICK_CARD: {
                items = new ArrayList();
                visibleIndices = new ArrayList();
                // Inserts a toggle row offering to place the card reversed
                if (reversalsOn) {
                    // The reversal row is the first entry added, which is why the flag goes on
                    // items.get(0).
                    addAction(getString(ResourceIds.reversed), ACTION_CHECK_REVERSE);
                    ((HashMap)items.get(0)).put("reverseCHECK", "true");
                }
                // Needs a reading from the intent; curID is the card now in the slot.
                int curID = reading.getSpread().getCardId(slot);
                // Cards are grouped by deck group. A group header is written only before the
                // group's first card that is available (remaining, or the slot's current card) and
                // allowed by reading.matchesRule for this slot, so groups with no such card get no
                // header.
                for (int group = 0; group < reading.getDeck().groupCount; group++) {
                    boolean first = true;
                    for (int j = 0; j < reading.getDeck().getCardRelations(group).length; j++) {
                        int cardID = reading.getDeck().getCardRelations(group)[j];
                        if ((reading.getShuffle().containsRemaining(cardID) || cardID == curID)
                                && reading.matchesRule(cardID, slot)) {
                            if (first) {
                                addHeader(reading.getDeck().getGroupName(group));
                                first = false;
                            }
                            visibleIndices.add(items.size());
                            addCard(cardID, reading.getDeck());
                        }
                    }
                }
                break;
            }
            case MODE_CARD_PICKER:
            case MODE_MULTI_CARD: {
                // Both modes list every card of the current deck under its group header, with no
                // availability check. The card picker instead colours unavailable cards red in
                // getView.
                items = new ArrayList();
                visibleIndices = new ArrayList();
                CardDeck deck = CardDeck.getCurrentDeck();
                for (int i = 0; i < deck.groupCount; i++) {
                    String name = deck.getGroupName(i);
                    addHeader(name);
                    int[] cardIds = deck.getCardRelations(i);
                    for (int j = 0; j < cardIds.length; j++) {
                        visibleIndices.add(items.size());
                        addCard(cardIds[j], deck);
                    }
                }
                break;
            }
            case MODE_ADD_CARD_PICKER: {
                // A fresh session is created here only to get a deck for naming the card ids
                // stored by Prefs.getAddedSlots.
                reading = new SpreadSession();
                items = new ArrayList();
                visibleIndices = new ArrayList();
                ArrayList cardIds = Prefs.getAddedSlots();
                for (int i = 0; i < cardIds.size(); i++) {
                    visibleIndices.add(items.size());
                    addCard((Integer)cardIds.get(i), reading.getDeck());
                }
                break;
            }
            case MODE_BOOKS:
                visibleIndices = Assets.listOfType("BOOK");
                break;
            case MODE_DECK_KIND_TAGS: {
                // Tag rows hold the translated name for display and the raw tag, which
                // onItemSelected passes to a deck-info screen. They are appended after the entries
                // already in items, so each recorded index matches its new row.
                String[] tagNames = DeckInfo.getTagNames();
                visibleIndices = new ArrayList();
                for (String tagName : tagNames) {
                    visibleIndices.add(items.size());
                    HashMap m = new HashMap();
                    m.put("title", DeckInfo.translateTag(tagName));
                    m.put("tag", tagName);
                    items.add(m);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * React to item selection
     */
    private void onItemSelected(HashMap item, View view) {
        // Rows with a kind are ACTION rows, headers, or asset and card rows routed through
        // Assets.kindToCode. Rows without a kind, such as the credit and tag rows, are routed by
        // mode. Each path either returns early after finishing, toggling or showing a toast, or
        // leaves an intent to start at the end.
        String kind = (String)item.get("kind");

        Intent intent = null;

        if (kind != null) {

            if (kind.equals("ACTION")) {

                // The action was stored as a string in addActionWithTagLine.
                int action = Integer.parseInt((String)item.get("action"));

                switch (action) {
                    case ACTION_ABOUT:
                        intent = new Intent(this, AboutAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "about");
                        break;
                    case ACTION_PICK_CARD:
                        intent = new Intent(this, PickACardAct.class);
                        break;
                    case ACTION_SHOW_SPREADS:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "spreads");
                        break;
                    case ACTION_SHOW_CLOTHS:
                        intent = new Intent(this, PickAClothAct.class);
                        break;
                    case ACTION_MORE_APPS:
                        // Opens a store search through a market URI with ACTION_VIEW.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:Example%20Publisher"));
                        break;
                    case ACTION_CHECK_REVERSE:
                        // Toggles the reversal without leaving the screen; the refresh redraws the
                        // checkbox row from the new value.
                        reversed = !reversed;
                        adapter.notifyDataSetChanged();
                        return;
                    case ACTION_SHOW_PEOPLE:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "people");
                        break;
                    case ACTION_SHOW_DECK_INFO:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "deck-info");
                        break;
                    case ACTION_SHOW_MULTI_CARD:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "multi-card");
                        break;
                    case ACTION_SHOW_BOOKS:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "books");
                        break;
                    case ACTION_SHOW_KIT_CARDS:
                        intent = new Intent(this, ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "kit-cards");
                        break;
                    default:
                        Toast.makeText(this, "Action " + action, Toast.LENGTH_SHORT).show();
                        return;
                }
            }
            else if (kind.equals("header"))
                return;
            else {
                // Known codes are handled below. An unknown code shows a toast with the id and
                // stays on this screen.
                switch (Assets.kindToCode(kind)) {
                    case 10: // deck info
                        intent = new Intent(this, DeckInfoAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "deck");
                        intent.putExtra("com.misatra.tarot.name", (String)item.get("id"));
                        break;
                    case 0: // kit
                        // In the kits list a tap saves the kit and closes the screen. In the
                        // kit-cards list it opens card picking with that kit.
                        if (mode == MODE_DECKPACKS) {
                            Prefs.setKit((String)item.get("id"));
                            finish();
                            return;
                        }
                        intent = new Intent(this, PickACardAct.class);
                        intent.putExtra("com.misatra.tarot.use.kit", (String)item.get("id"));
                        break;
                    case 1:
                        // Codes 1 and 5 save the entry id as a preference and close the screen.
                        Prefs.setCardStyle((String)item.get("id"));
                        finish();
                        return;
                    case 2: // book
                        intent = new Intent(this, BookReaderAct.class);
                        intent.putExtra("com.misatra.tarot.assetid", (String)item.get("id"));
                        break;
                    case 3: // spread
                        intent = new Intent(this, SpreadDetailAct.class);
                        intent.putExtra("com.misatra.tarot.spread", (String)item.get("id"));
                        break;
                    case 4: // cloth
                        intent = new Intent(this, ClothDetailAct.class);
                        intent.putExtra("com.misatra.tarot.cloth", (String)item.get("id"));
                        break;
                    case 5:
                        Prefs.setDefaultMeanings((String)item.get("id"));
                        finish();
                        return;
                    case 6: // card
                        int cardID = Integer.parseInt((String)item.get("cardID"));
                        // Finds the tapped card in the same sort-key array used to build the list,
                        // then opens the detail view there, passing the whole array so it can move
                        // between cards. For example, with keys {5, 2, 9} a tap on card 9 gives
                        // offset 2; a card not in the array opens at 0.
                        if (mode == MODE_EXPLORE) {
                            int[] cardIds = CardDeck.getCurrentDeck().getAllSortKeys();
                            int offset = -1;
                            for (int i = 0; i < cardIds.length; i++)
                                if (cardID == cardIds[i]) {
                                    offset = i;
                                    break;
                                }
                            if (offset < 0 || offset >= cardIds.length)
                                offset = 0;
                            intent = new Intent(this, CardDetailAct.class);
                            intent.putExtra("com.misatra.tarot.offset", offset);
                            intent.putExtra("com.misatra.tarot.index", cardIds);
                        } else if (mode == MODE_SETTINGS_SIGNIFICATOR) {
                            Prefs.setSignificator(cardID);
                            finish();
                            return;
                        } else if (mode == MODE_READING_SIGNIFICATOR) {
                            // The chosen significator is stored in the reading's settings before
                            // the reading starts and this screen closes.
                            reading.settings.put("significator", cardID);
                            NewReadingAct.startReading(this, reading);
                            finish();
                            return;
                        } else if (mode == MODE_ADD_CARD_PICKER) {
                            // Both card-preference screens receive the card id under the slot
                            // extra, with the mode string selecting alternates or include.
                            intent = new Intent(this, CardPrefsAct.class);
                            intent.putExtra("com.misatra.tarot.mode", "alternates");
                            intent.putExtra("com.misatra.tarot.slot", cardID);
                        } else if (mode == MODE_CARD_PICKER) {
                            intent = new Intent(this, CardPrefsAct.class);
                            intent.putExtra("com.misatra.tarot.mode", "include");
                            intent.putExtra("com.misatra.tarot.slot", cardID);
                        } else if (mode == MODE_MULTI_CARD) {
                            intent = new Intent(this, MultiCardAct.class);
                            intent.putExtra("com.misatra.tarot.mode", "cards");
                            intent.putExtra("com.misatra.tarot.card", cardID);
                        } else {
                            // Reached in MODE_PICK_CARD and MODE_PICK_SIGNIFICATOR. Hands the caller
                            // the slot, the card id (possibly a negative option id) and the
                            // reversal state, which stays false when no reversal row was offered.
                            Intent result = new Intent();
                            result.putExtra("com.misatra.tarot.slot", slot);
                            result.putExtra("com.misatra.tarot.card", cardID);
                            result.putExtra("com.misatra.tarot.reversed", reversed);
                            setResult(RESULT_OK, result);
                            finish();
                            return;
                        }
                        break;
                    case 7: // person
                        intent = new Intent(this, DeckInfoAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "person");
                        intent.putExtra("com.misatra.tarot.name", (String)item.get("title"));
                        break;
                    default:
                        Toast.makeText(this, "Item "
                                + item.get("id"), Toast.LENGTH_SHORT).show();
                        return;
                }
            }
        }
        else if (mode == MODE_DECK_INFO) {
            // Deck rows in deck info mode open the deck page by the map's id.
            intent = new Intent(this, DeckInfoAct.class);
            intent.putExtra("com.misatra.tarot.mode", "deck");
            intent.putExtra("com.misatra.tarot.name", (String)item.get("id"));
        }
        else if (mode == MODE_DECK_INCLUDE) {
            // Toggles inclusion: status 2 becomes 0 and any other status becomes 2, and
            // setDeckExcluded gets true only for 2. The tapped row's icon is updated directly,
            // without a full refresh.
            int newState = DeckIds.deckStatus((String)item.get("id")) == 2 ? 0 : 2;
            DeckIds.setDeckExcluded((String)item.get("id"), newState == 2);
            updateDeckIcon(view, newState);
            return;
        }
        else if (mode == MODE_CREDITS) {
            intent = new Intent(this, DeckInfoAct.class);
            intent.putExtra("com.misatra.tarot.mode", "person");
            intent.putExtra("com.misatra.tarot.name", (String)item.get("title"));
        }
        else if (mode == MODE_DECK_KIND_TAGS) {
            // Opens another instance of this screen in deck-info mode, filtered to this row's raw
            // tag.
            intent = new Intent(this, ExploreAct.class);
            intent.putExtra("com.misatra.tarot.mode", "deck-info");
            intent.putExtra("com.misatra.tarot.tag", (String)item.get("tag"));
        }
        else
            return;

        // Each path that reaches here has set intent; the others returned earlier.
        startActivity(intent);
    }

    /**
     * Adds a Manual row when a Manual-BOOK entry exists. new HashMap copies the map, so the title
     * override and removed tagLine leave the shared entry unchanged. The row's index is the last
     * position after the add.
     */
    private void addManualBook() {
        // Links to the manual book
        HashMap item = Assets.getEntry("Manual-BOOK");
        if (item != null) {
            item = new HashMap(item);
            item.put("title", getString(ResourceIds.manual));
            item.remove("tagLine");
            items.add(item);
            visibleIndices.add(items.size() - 1);
        }
    }

    /**
     * Status 0 and 1 have their own icons, and any other value shows the state-2 icon. Padding is
     * reapplied each time since the view may be recycled.
     */
    private void updateDeckIcon(View view, int newState) {
        ImageView img = (ImageView)view.findViewById(IdRes.deckIconView);
        img.setPadding(0, 0, ViewUtils.dpToPx(10), 0);
        img.setImageResource(newState == 0 ? DrawableIds.iconState0
                : (newState == 1 ? DrawableIds.iconState1 : DrawableIds.iconState2));
    }

    /**
     * Inflates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.exploreMenu, menu);
        return true;
    }

    /**
     * Ensures that the up navigation options is honored
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebound on return, so values read in getView, such as card availability and
        // deck status, reflect changes made on other screens.
        adapter.notifyDataSetChanged();
        // SoundPlayer.hold here pairs with scheduleStop in onPause, in the same three picking
        // modes.
        if (mode == MODE_PICK_CARD || mode == MODE_PICK_SIGNIFICATOR
                || mode == MODE_READING_SIGNIFICATOR)
            SoundPlayer.hold();
    }

    @Override
    public void onPause() {
        // Runs before super.onPause, and only in the picking modes that called hold in onResume.
        if (mode == MODE_PICK_CARD || mode == MODE_PICK_SIGNIFICATOR
                || mode == MODE_READING_SIGNIFICATOR)
            SoundPlayer.scheduleStop();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Saves the scroll position and search text. onCreate restores the scroll and then
        // re-applies the text, which reruns the filter.
        state.putParcelable("listView", listView.onSaveInstanceState());
        state.putString("search", searchBox.getText().toString());
    }
}
