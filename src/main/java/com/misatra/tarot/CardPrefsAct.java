/*
 * Lets the user pick among card options or toggle which cards are included, as one scrolling list
 * of card thumbnails. onCreate turns the intent's mode string into an integer mode and, for the
 * slot-based modes, reads the slot and its list of card ids. That mode then drives the row count,
 * each row's preview and check state in CardListAdapter, the click action and the action bar
 * title. Single-choice modes store the picked row in Prefs and close the screen. Toggle modes flip
 * a flag and redraw, so several rows can be changed in one visit.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.ArrayIds;
import app.cards.CardDeck;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.ResourceIds;
import app.cards.DeckIds;

import app.cards.MenuRes;

import java.util.ArrayList;

import app.ui.ViewUtils;

/**
 * Displays a list of cards to be set or hidden
 */
public class CardPrefsAct extends Activity {
    private CardListAdapter adapter;
    private ListView listView;

    private int mode;
    /**
     * Holds Integer card ids for modes 3 and 4 only; other modes leave it null, and every use of
     * it is guarded by one of those two modes.
     */
    private ArrayList cardIds;
    /**
     * Set only in modes 3 and 4, from the slot extra, defaulting to 0 when the extra is absent.
     */
    private int slot;
    private CardDeck deck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);

        // get data from intent
        String modeExtra = getIntent().getStringExtra("com.misatra.tarot.mode");
        // Modes: 0 picks a card back, 1 toggles optional cards, 2 picks a man and woman pair, 3
        // toggles which samples of a card are included, and 4 picks one card for a slot.
        if (modeExtra.equals("backs"))
            this.mode = 0;
        else if (modeExtra.equals("man-woman"))
            this.mode = 2;
        else if (modeExtra.equals("alternates"))
            this.mode = 4; // choose among a set of cards
        else if (modeExtra.equals("include"))
            this.mode = 3;  // choose among all cards of a type
        else // any other mode: show/hide optional cards
            this.mode = 1;

        if (this.mode == 4) {
            // get the set of cards mapped to a slot
            this.slot = getIntent().getIntExtra("com.misatra.tarot.slot", 0);
            cardIds = Prefs.getSlotGroup(slot);
        } else if (this.mode == 3) {
            // just get the requested slot
            this.slot = getIntent().getIntExtra("com.misatra.tarot.slot", 0);
        }

        // In mode 3 the list shows a separate deck built for the slot, so deck no longer points at
        // the current deck; other modes list cards of the deck in use.
        if (this.mode == 3) {
            // load the deck holding the slot's samples
            deck = CardDeck.forName(DeckIds.allCardsId(slot));
            cardIds = DeckIds.samplersOfCard(slot);
        } else {
            // use the current deck
            deck = CardDeck.getCurrentDeck();
        }

        // init views
        listView = new ListView(this);
        adapter = new CardListAdapter();
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
        listView.setDivider(new ColorDrawable(0xFF000000));
        // One dp rounded to whole pixels, so at density 1.5 the divider is (int)(1.5 + 0.5) = 2
        // px.
        listView.setDividerHeight((int) (ViewUtils.density * 1.0f + 0.5f));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (mode == 0)
                    Prefs.setCardBack(position);
                else if (mode == 1) {
                    // Row position is also the bit index, so tapping row 2 XORs bit value 4,
                    // turning that card on if it was off and off if it was on.
                    Prefs.optionalCards ^= 1 << position;
                    Prefs.saveOptionalCards();
                    adapter.notifyDataSetChanged();
                    // Toggle modes return before finish() so the list stays open for more changes.
                    return;
                } else if (mode == 2)
                    Prefs.setManWoman(position);
                else if (mode == 3) {
                    // Passes the inverse of current availability, so an included sample becomes
                    // excluded and an excluded one included on each tap.
                    DeckIds.setExcluded(slot, (Integer)cardIds.get(position),
                            !DeckIds.isSampleAvailable(slot, (Integer)cardIds.get(position)));
                    adapter.notifyDataSetChanged();
                    return;
                } else
                    Prefs.setSlot(slot, (Integer)cardIds.get(position));
                // Reached only by the single-choice modes 0, 2 and 4, which close once the pick is
                // stored.
                finish();
            }
        });

        setContentView(listView);

        // UI init (display after contents are loaded)
        String title = null;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (mode == 0)
            title = getString(ResourceIds.cardBacksTitle);
        else if (mode == 1)
            title = getString(ResourceIds.optionalCardsTitle);
        else if (mode == 2)
            title = getString(ResourceIds.manWomanTitle);
        else {
            // In mode 3 deck holds the samples deck, so the slot's name is taken from the current
            // deck instead.
            CardDeck currentDeck = (mode == 3) ? CardDeck.getCurrentDeck() : deck;
            title = currentDeck.getCardName(slot);
        }

        actionBar.setTitle(title);     
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuRes.cardPrefs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves UI state changes to the savedInstanceState.
     * This bundle will be passed to onCreate if the process is
     * killed and restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds nothing of its own; onCreate rebuilds mode, slot and list from the intent, not from
        // the bundle.
        super.onSaveInstanceState(savedInstanceState);
    }


    public class CardListAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;

        public CardListAdapter() {
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count must match the index space each mode uses in getView and the click
            // listener.
            if (mode == 0) // choose a card back
                return deck.getBackCount();
            if (mode == 1) // show/hide optional cards
                return deck.getGroupSize(deck.groupCount);
            if (mode == 2) // choose an alternate for the man & woman cards
                return deck.getManWomanCount();
            if (mode == 3) // choose a set of samples
                return deck.getSampleCount();
            
            return cardIds.size(); // choose a specific alternate for a card
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, which is why hasStableIds can return true.
            return position;
        }   

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int width;
            Bitmap thumb;
            String titleText;
            int spreadPosition;
            
            // The checkbox is added only when a row is first inflated; recycled rows already carry
            // it, since the mode is fixed for the activity.
            if (convertView == null) {
                view = inflater.inflate(LayoutIds.cardListItem, parent, false);

                // if showing checkboxes, add them dynamically
                if (mode == 1 || mode == 3) {
                    CheckBox checkBox = new CheckBox(CardPrefsAct.this);
                    checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(44), LayoutParams.MATCH_PARENT));
                    checkBox.setPadding(0, 0, ViewUtils.dpToPx(10), 0);
                    checkBox.setGravity(Gravity.CENTER);
                    // Not focusable or clickable, so taps reach the list's item click listener,
                    // which owns the toggle, and the box only shows state.
                    checkBox.setFocusable(false);
                    checkBox.setClickable(false);
                    ((LinearLayout)view).addView(checkBox);
                }
            } else {
                view = convertView;
            }

            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(120)));
            ImageView cardImage = (ImageView) view.findViewById(IdRes.cardImage);
            cardImage.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);

            // display a preview of the card in the list
            if (mode == 0) {
                titleText = deck.getBackName(position);

                // Prefs.cardBack is set to this row while the back bitmap (card id -1) is drawn,
                // then put back so building previews leaves the user's choice as it was.
                int oldId = Prefs.cardBack;
                Prefs.cardBack = position;
                thumb = deck.getCardBitmap(-1, ViewUtils.dpToPx(120));
                Prefs.cardBack = oldId;
            } else if (mode == 1) {
                spreadPosition = deck.getGroupCard(deck.groupCount, position);
                titleText = deck.getCardName(spreadPosition);
                thumb = deck.getCardBitmap(spreadPosition, ViewUtils.dpToPx(120));
            } else if (mode == 2) {
                titleText = getResources().getStringArray(ArrayIds.manWomanNames)[position];
                spreadPosition = deck.getCardRank(position);

                Bitmap card = deck.getCardBitmap(spreadPosition, ViewUtils.dpToPx(120));

                // generate a composite card image
                int spaceAdj = card.getHeight() / ViewUtils.dpToPx(120) * 12;
                thumb = null;

                // If the double-width bitmap cannot be allocated, the catch leaves thumb null and
                // the row falls back to the single card.
                try {
                    thumb = Bitmap.createBitmap(2 * card.getWidth() + spaceAdj, card.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // some devices might not be able to create this bitmap
                }

                if (thumb != null) {
                    Canvas canvas = new Canvas(thumb);
                    canvas.drawBitmap(card, 0, 0, null);

                    // draw the alternate for this card index
                    spreadPosition = deck.getCardIndex(position);
                    Bitmap person = deck.getCardBitmap(spreadPosition, ViewUtils.dpToPx(120));
                    canvas.drawBitmap(person, person.getWidth() + spaceAdj, 0, null);
                } else {
                    // no memory to display joined image
                    thumb = card;
                }
            } else if (mode == 3) {
                titleText = deck.getCardName(position);
                thumb = deck.getCardBitmap(position, ViewUtils.dpToPx(120));
            } else {
                int cardId = (Integer)cardIds.get(position);
                titleText = deck.getCardName(cardId);
                thumb = deck.getCardBitmap(cardId, ViewUtils.dpToPx(120));
            }

            cardImage.setImageBitmap(thumb);

            // Scales the width to keep the image's aspect ratio at the row height; a 160x240 thumb
            // at a 240 px target gets width 160.
            width = thumb.getWidth() * ViewUtils.dpToPx(120) / thumb.getHeight();
            cardImage.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
            
            TextView title = (TextView)view.findViewById(IdRes.cardTitle);
            title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            title.setText(titleText);

            // hide detail
            ((TextView) view.findViewById(IdRes.cardDetail)).setVisibility(View.GONE);

            // Toggle rows show their state in the checkbox appended after the layout's own
            // children; mode 1 reads the row's bit in Prefs.optionalCards and mode 3 reads the
            // sample's availability.
            if (mode == 1)
                ((CheckBox) ((LinearLayout)view).getChildAt(4)).setChecked(((1 << position) & Prefs.optionalCards) != 0);
            else if (mode == 3)
                ((CheckBox) ((LinearLayout)view).getChildAt(4)).setChecked(DeckIds.isSampleAvailable(slot, (Integer)cardIds.get(position)));
            else {
                // show check selected item
                ImageView checkMark = (ImageView) view.findViewById(IdRes.checkMark);
                checkMark.setPadding(0, 0, ViewUtils.dpToPx(10), 0);

                // Single-choice rows get a check mark when they match the saved choice: the back
                // index in mode 0, the pair index in mode 2, or the slot's stored card id in mode
                // 4.
                boolean checked = (mode == 0) ? position == Prefs.cardBack
                        : ((mode == 2) ? position == Prefs.manWoman
                        : (Integer)cardIds.get(position) == Prefs.getSlot(slot));
                if (checked) {
                    checkMark.setImageResource(DrawableIds.checkMark);
                } else {
                    checkMark.setImageDrawable(null);
                }
                return view;
            }

            adapter.notifyDataSetChanged();
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }
}
