/*
 * Builds a card list screen in code. onCreate picks the deck (the kit's deck through SpreadSession
 * when the use.kit extra is present, otherwise the session's own), takes its sort keys as the row
 * order and backs a ListView with CardListAdapter, which reads deck and cardIds. A tap starts
 * CardDetailAct with the tapped position and the whole id array, plus the kit's deck id, so the
 * detail screen can step through the same list. The Up button simply finishes.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.ResourceIds;

import app.ui.ViewUtils;

/**
 * Lists the cards of the current deck, or of the deck of the kit passed in, to open one in detail
 */
public class PickACardAct extends Activity {
    private CardDeck deck;
    private int[] cardIds;
    /**
     * Set only when a kit is given; null tells the click handler to send no deck id.
     */
    private String deckID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);

        String kit = getIntent().getStringExtra("com.misatra.tarot.use.kit");
        SpreadSession session = new SpreadSession();
        if (kit != null) {
            session.applyKit(kit);
            deckID = (String) session.settings.get("deckID");
        }
        deck = session.getDeck();
        // The rows follow this order, and a row's position indexes this array.
        cardIds = deck.getAllSortKeys();

        ListView listView = new ListView(this);
        listView.setAdapter(new CardListAdapter());
        listView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
        listView.setDivider(new ColorDrawable(0xFF000000));
        // 1 dp rounded to whole pixels; for example, density 2.625 gives 3 px.
        listView.setDividerHeight((int) (ViewUtils.density * 1.0f + 0.5f));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // browse mode of the card detail, as from the explore list
                Intent intent = new Intent(PickACardAct.this, CardDetailAct.class);
                // offset is the row position in the index array, not a card id.
                intent.putExtra("com.misatra.tarot.offset", position);
                intent.putExtra("com.misatra.tarot.index", cardIds);
                if (deckID != null)
                    intent.putExtra("com.misatra.tarot.deckid", deckID);
                startActivity(intent);
            }
        });

        setContentView(listView);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The kit entry's title when a kit is given, otherwise the cards string.
        actionBar.setTitle(kit != null ? Assets.getTitle(Assets.getEntry(kit)) : getString(ResourceIds.cards));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CardListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CardListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cardIds.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects; rows are built from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : inflater.inflate(LayoutIds.cardListItem, parent, false);
            // Layout params are reset on every call, recycled views included, so every row is 120
            // dp high.
            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(120)));

            Bitmap thumb = deck.getCardBitmap(cardIds[position], ViewUtils.dpToPx(120));
            ImageView cardImage = (ImageView) view.findViewById(IdRes.cardImage);
            cardImage.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
            cardImage.setImageBitmap(thumb);
            // Keeps the image's aspect ratio at the row height: a 300×500 bitmap in a 240 px row
            // gets 300*240/500 = 144 px. Multiplying before dividing keeps integer precision.
            cardImage.setLayoutParams(new LinearLayout.LayoutParams(
                    thumb.getWidth() * ViewUtils.dpToPx(120) / thumb.getHeight(), LayoutParams.MATCH_PARENT));

            TextView title = (TextView) view.findViewById(IdRes.cardTitle);
            title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            title.setText(deck.getCardName(cardIds[position]));

            // The list item's detail view is hidden in this list.
            view.findViewById(IdRes.cardDetail).setVisibility(View.GONE);
            return view;
        }
    }
}
