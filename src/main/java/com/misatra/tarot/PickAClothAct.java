/*
 * Shows every cloth entry from the asset catalogue as one ListView row with a colour swatch, a
 * title, a tag line and a check mark on the default cloth. A list position is never used on
 * entries directly: it goes through clothIndices to an index into entries, and then to that
 * entry's HashMap. The adapter and the click handler both use that same lookup. The mode is read
 * once in onCreate. onResume refreshes every row so that the check mark follows the stored
 * default.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.Assets;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.ResourceIds;

import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the table cloths; in "pick" mode a tap sets the reading cloth, otherwise it opens the cloth
 */
public class PickAClothAct extends Activity {
    /**
     * The full catalogue from Assets, with each item a HashMap of fields. It is only reached
     * through clothIndices, never by list position.
     */
    private ArrayList entries;
    /**
     * Integer indices into entries for the entries of type CLOTH, in row order. Its size is the
     * row count.
     */
    private ArrayList clothIndices;
    /**
     * True only when the mode extra is exactly "pick". A missing extra gives false.
     */
    private boolean pickMode;
    /**
     * Kept as a field so that onResume can ask the list to rebind its rows.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);

        // The constant comes first, so a null extra compares as false instead of throwing.
        pickMode = "pick".equals(getIntent().getStringExtra("com.misatra.tarot.mode"));
        entries = Assets.getEntries();
        clothIndices = Assets.listOfType("CLOTH");

        ListView listView = new ListView(this);
        adapter = new ClothListAdapter();
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
        listView.setDivider(new ColorDrawable(0xFF000000));
        // One dp of divider, rounded to whole pixels. For example, density 2.0 gives 2.5 and casts
        // to 2 px, and density 0.75 gives 1.25 and casts to 1 px.
        listView.setDividerHeight((int) (ViewUtils.density * 1.0f + 0.5f));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (pickMode) {
                    // the caller shows the new default cloth when it resumes
                    Prefs.setReadingCloth(getClothId(position));
                    finish();
                } else {
                    // a numeric extra is read by ClothDetailAct as the index into the cloth list
                    Intent intent = new Intent(PickAClothAct.this, ClothDetailAct.class);
                    // The list position is sent as text, and it counts rows of clothIndices, not
                    // entries.
                    intent.putExtra("com.misatra.tarot.cloth", "" + position);
                    startActivity(intent);
                }
            }
        });

        setContentView(listView);

        ActionBar actionBar = getActionBar();
        // The home arrow's tap arrives in onOptionsItemSelected as android.R.id.home, which closes
        // the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(ResourceIds.cloths));
    }

    /**
     * Two-step lookup. For example, if clothIndices holds [3, 5], position 1 reads clothIndices[1]
     * = 5, which unboxes to the int index, and returns entries[5]. A position outside clothIndices
     * throws IndexOutOfBoundsException.
     */
    private HashMap getCloth(int position) {
        return (HashMap) entries.get((Integer) clothIndices.get(position));
    }

    /**
     * The cloth's "id" field. It is both the value stored as the reading cloth and the value
     * compared with the default cloth in getView.
     */
    private String getClothId(int position) {
        return (String) getCloth(position).get("id");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true consumes the event, so the up arrow only finishes this Activity.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the default cloth may have been changed in ClothDetailAct
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer Activity's entries and clothIndices directly, and builds one row per cloth.
     */
    private class ClothListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ClothListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return clothIndices.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position through getCloth, so no item object is handed out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, so the click listener's id and position arguments always
            // agree.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still shows the previous cloth. That is why every view below is set
            // on each call, including the empty tag line and the cleared check mark.
            View view = convertView != null ? convertView
                    : inflater.inflate(LayoutIds.rowLayout, parent, false);
            // Forces each row to the full width and a fixed height of 60 dp.
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(60)));
            HashMap cloth = getCloth(position);

            // a swatch of the cloth's colour
            ImageView image = (ImageView) view.findViewById(IdRes.rowImage);
            // The stored colour has no leading "#", so one is prefixed before parsing.
            image.setImageDrawable(new ColorDrawable(ViewUtils.parseColor("#" + cloth.get("color"))));
            image.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(8), ViewUtils.dpToPx(10), ViewUtils.dpToPx(8));

            ((TextView) view.findViewById(IdRes.rowTitle)).setText(Assets.getTitle(cloth));
            // A cloth without a tag line gets an empty string, so a recycled row does not keep the
            // old text.
            String tagLine = (String) cloth.get("tagLine");
            ((TextView) view.findViewById(IdRes.rowTagLine)).setText(tagLine != null ? tagLine : "");

            // mark the current cloth
            ImageView checkMark = (ImageView) view.findViewById(IdRes.deckIconView);
            // The default id is fetched again on every bind, which is what lets
            // notifyDataSetChanged in onResume move the mark. A null drawable clears the mark on
            // recycled rows.
            if (getClothId(position).equals(Assets.getDefaultId("CLOTH")))
                checkMark.setImageResource(DrawableIds.checkMark);
            else
                checkMark.setImageDrawable(null);
            return view;
        }
    }
}
