/*
 * Lists every card of the current deck in a ListView, each row showing the card image beside the
 * user's own meaning text, with the card name as a hint when no meaning is set. Tapping a row
 * starts EditTextAct with the card id and current meaning. The edited text comes back in
 * onActivityResult, is stored through CardMeanings, and the list is redrawn. The options menu
 * copies an export of all meanings to the clipboard or imports them from a plain-text clip, and
 * the paste item is hidden when no such clip is present. Meanings are saved through CardMeanings
 * whenever the activity pauses.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.cards.CardDeck;
import app.cards.CardMeanings;
import app.cards.IdRes;
import app.cards.MenuRes;
import app.cards.ResourceIds;

import app.ui.ViewUtils;

/**
 * An Activity for users to view, create and edit their own card meaning set.
 */
public class UserMeaningAct extends Activity {
	
	private CardDeck cardDeck;
	/**
	 * Card ids in deck sort order; a row position indexes this array and the value becomes the row
	 * id.
	 */
	private int[] cardIds;
    private ListView listView;
    /**
     * Pixel width given to each row's image view, computed in onCreate from the card's aspect
     * ratio plus side padding.
     */
    private int imageWidth;
    private MeaningAdapter adapter;
    private ClipboardManager clipboard;

	/**
	 * Adapter linking source data to ListView.
	 */
    public class MeaningAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return cardIds.length;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returning the card id lets onItemClick receive it as its id argument.
			return cardIds[position];
		}

        /**
         * Get a View to display data at the specified position in the data set.
         * @param i index of card to show
         * @param view possible view from caller to recycle
         * @param viewGroup the parent of the returned view, unused
         * @return  a view of the item with an image view and a text view
         */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
            final int cardId = cardIds[i];
            final ImageView cardImage;
            final TextView userMeaning;

            if (view == null) {     // Create a new view.
                // Create a horizontal linear layout to display the item.
                LinearLayout result = new LinearLayout(UserMeaningAct.this);
                view = result;
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(80)));

                // Create image view and save a reference to it for easy access later.
                cardImage = new ImageView(UserMeaningAct.this);
                // The image view gets the precomputed imageWidth, which already includes its 8 dp
                // padding on each side, so images line up across rows.
                cardImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, ViewUtils.dpToPx(80)));
                cardImage.setPadding(ViewUtils.dpToPx(8), 0, ViewUtils.dpToPx(8), 0);
                cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Fixed ids let a recycled row find its two children again in the else branch
                // below.
                cardImage.setId(344865);
                result.addView(cardImage);

                // Create text view.
                userMeaning = new TextView(UserMeaningAct.this);
                // A width of 1 with weight 1 makes the text take all the width left after the
                // image.
                LinearLayout.LayoutParams usermeaningParams = new LinearLayout.LayoutParams(1, ViewUtils.dpToPx(80));
                usermeaningParams.weight = 1.0f;
                userMeaning.setLayoutParams(usermeaningParams);
                // A multi-line input type with horizontal scrolling off lets long meanings wrap
                // inside the row.
                userMeaning.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                userMeaning.setMaxLines(Integer.MAX_VALUE);    // Unlimited lines
                userMeaning.setHorizontallyScrolling(false);
                userMeaning.setTransformationMethod(null);
                userMeaning.setId(74565);
                userMeaning.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                result.addView(userMeaning);
            } else {
                // Get reference to existing view.
                cardImage = (ImageView) view.findViewById(344865);
                userMeaning = (TextView) view.findViewById(74565);
            }

            // Set card image and description.
            cardImage.setImageBitmap(cardDeck.getCardBitmap(cardId, ViewUtils.dpToPx(80)));
            // The hint shows the card name only while the meaning text is empty.
            userMeaning.setHint(cardDeck.getCardName(cardId));
            userMeaning.setText(CardMeanings.getUserMeaning(cardId));
            return view;
        }

		@Override
		public boolean hasStableIds() {
			// Ids stay stable because each one is a card id taken from cardIds.
			return true;
		}
    }

    /**
     * Handle result from edit text activity.
     * @param requestCode unused
     * @param resultCode  if did not return ok, do nothing
     * @param data        if invalid or not user-meaning, do nothing
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with RESULT_OK and the user-meaning key are applied; requestCode is not
        // checked.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("com.misatra.tarot.key").equals("user-meaning")) {
            // -1 marks a missing card extra, and such results are dropped.
            int cardId = data.getIntExtra("com.misatra.tarot.card", -1);
            if (cardId >= 0) {
                String result = data.getStringExtra("com.misatra.tarot.text");
                if (result != null) {
                    CardMeanings.setUserMeaning(result, cardId);
                    // Rebinds the visible rows so the edited meaning appears.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Activity initialization.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.initScreenSize(this);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cardDeck = CardDeck.getCurrentDeck();
        cardIds = cardDeck.getAllSortKeys();
        // Calc image width based on height.
        Point cardBounds = cardDeck.getCardPoint(ViewUtils.dpToPx(80));
        // Scales the card's width to an 80 dp height, rounding to nearest via the added half
        // height, then adds both paddings; if dpToPx(80) is 160, dpToPx(8) is 16 and cardBounds is
        // 300 by 520, then (48000 + 260) / 520 = 92, plus 32 gives 124.
        imageWidth = (cardBounds.x * ViewUtils.dpToPx(80) + cardBounds.y / 2) / cardBounds.y + ViewUtils.dpToPx(8) * 2;
        listView = new ListView(this);
        adapter = new MeaningAdapter();
        listView.setAdapter(adapter);
        // The list background follows the paperColor setting.
        listView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight((int)(1 * ViewUtils.density + .5f));  // Must set a dip-based height or will not work.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The card id comes from getItemId; the current meaning is passed only when one
                // exists, and the reply returns through onActivityResult.
                Intent intent = new Intent(UserMeaningAct.this, EditTextAct.class);
                intent.putExtra("com.misatra.tarot.key", "user-meaning");
                intent.putExtra("com.misatra.tarot.title", cardDeck.getCardName((int) id));
                intent.putExtra("com.misatra.tarot.card", (int) id);
                String str = CardMeanings.getUserMeaning((int) id);
                if (str != null) intent.putExtra("com.misatra.tarot.text", str);
                startActivityForResult(intent, 0);
            }
        });
        setContentView(listView);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(ResourceIds.userMeaningTitle));
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.userMeaning, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == IdRes.menuCopy) {
            // Copy places CardMeanings' export of all meanings on the clipboard as plain text.
            ClipData data = ClipData.newPlainText("text", CardMeanings.buildExport());
            clipboard.setPrimaryClip(data);
            return true;
        } else if (id == IdRes.menuPaste) {
            // Paste reads only the text of the first clip item, and a null clip, item or text
            // leads to no action.
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                ClipData.Item dataItem = clip.getItemAt(0);
                if (dataItem != null) {
                    CharSequence clipboardText = dataItem.getText();
                    if (clipboardText != null) {
                        // On a failed import the adapter is not refreshed and an import-failed
                        // toast is shown instead.
                        if (CardMeanings.importMeanings(clipboardText.toString())) {
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(ResourceIds.importFailed), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // The paste item is reported as handled whether or not anything was imported.
            return true;
        } else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
        // Saving before super.onPause persists edits and imports each time the user leaves the
        // screen.
        CardMeanings.save();
		super.onPause();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The paste item is visible only when the clipboard holds a clip whose description has the
        // plain-text type; this is rechecked each time the menu is prepared.
        boolean show = clipboard.hasPrimaryClip();
        if (show) {
            ClipDescription desc = clipboard.getPrimaryClipDescription();
            show = desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
        }
        MenuItem menuItem = menu.findItem(IdRes.menuPaste);
        menuItem.setVisible(show);
        return true;
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

}
