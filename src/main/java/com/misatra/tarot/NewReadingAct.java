/*
 * Builds the screen where the user types a question, picks a spread and changes reading settings,
 * then turns the chosen spread into a SpreadSession and routes it to the next activity. buildRows
 * copies the asset entries into listItems, appends header and special rows, and records the
 * display order in rowIndices. ReadingAdapter draws each position from rowIndices and reports the
 * listItems index as the item id, which the click listener uses to hand the entry to
 * onRowSelected. A spread click calls the static startReading, which pre-fills fixed and
 * significator slots before launching significator choice, pick-by-slot, shuffle or the reading
 * table. If the shuffle is too short, the session waits in pendingReading for
 * ConfirmReadingDialog, and it is kept in the saved state across recreation.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DrawableIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.LocaleUtil;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.cards.Spread;
import app.cards.DeckIds;
import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity from which the user can choose a spread and begin a reading. The layout is a
 * ListView containing a question field, the spreads grouped by folder, and reading settings.
 */
public class NewReadingAct extends Activity {

    /**
     * Each special row stores one of these constants as its "special" string, and onRowSelected
     * and getView parse it back. specialHeader and specialSpread are never stored; they are
     * derived from the row's "kind". All thirteen values must therefore stay distinct.
     */
    private final static int specialQuestion = 0;
    private final static int specialKit = 1;
    private final static int specialCloth = 2;
    private final static int specialReversals = 3;
    private final static int specialSignificator = 4;
    private final static int specialMajorsOnly = 5;
    private final static int specialPortion = 6;
    private final static int specialManWoman = 12;
    private final static int specialDrawFrom = 7;
    private final static int specialFaceUp = 8;
    private final static int specialSkipShuffle = 9;
    private final static int specialHeader = 10;
    private final static int specialSpread = 11;

    /**
     * Set once the welcome sound has played. It is saved in onSaveInstanceState so that a
     * recreated activity does not play the sound again.
     */
    private boolean audioPlayed;
    private ReadingAdapter adapter;
    private ListView listView;

    private ArrayList listItems;     // all elements, incl. dup headers
    private ArrayList rowIndices;    //   indices into listItems (may skip) and headers needed

    private EditText questionField;
    /**
     * Holds the question text while no live questionField exists. getView copies the text here
     * when the field's view is recycled, and the saved state restores it.
     */
    private String question;
    private String[] portionNames;
    /**
     * Set only by startReading when the spread has more slots than the shuffle has cards left.
     * ConfirmReadingDialog reads it and clears it.
     */
    private SpreadSession pendingReading;

    // Adds a header row to the listView.
    private void addHeader( String title )
    {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put( "kind", "HEADER" );
        item.put( "title", title );
        // The size before the add is the new item's index. Adding that index to rowIndices places
        // the row at the current end of the display order.
        int row = listItems.size();
        listItems.add( item );
        rowIndices.add( Integer.valueOf(row) );
    }


    // Adds a special row without subtitle.
    private void addSpecial( String title, int kind )
    {
        addSpecialWithTag( title, null, kind );
    }


    // Adds a "special" row with subtitle.
    private void addSpecialWithTag( String title, String tag, int kind )
    {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put( "kind", "SPECIAL" );
        item.put( "title", title );
        if (tag != null)
            item.put( "tagLine", tag );
        // The map holds only strings, so the kind constant is stored as decimal text and read back
        // with Integer.parseInt.
        item.put( "special", ""+kind );
        int row = listItems.size();
        listItems.add( item );
        rowIndices.add( Integer.valueOf(row) );
    }


    // Set up the row layout. See class description above.
    private void buildRows()
    {
        // The copy keeps the appended header and special rows out of the list that Assets returns.
        // The entry maps themselves are shared, because ArrayList.clone is shallow.
        listItems = (ArrayList)Assets.getEntries().clone();
        rowIndices = new ArrayList();
        addHeader( getString(ResourceIds.questionHeader) );
        // The question row has no title; getView shows an EditText for it instead of the row
        // layout.
        addSpecial( null, specialQuestion );
        if (TarotApp.isMultiDeck) {
            addHeader( getString(ResourceIds.kitHeader) );
            addSpecialWithTag( getString(ResourceIds.kitTitle), "???", specialKit );
        }
        addHeader( getString(ResourceIds.spreadsHeader) );
        ArrayList spreadIds = Assets.listOfType( "SPREAD" ); // order by sortOrder and folder
        ArrayList folderIds = Assets.listOfType( "FOLDER" );
        // fi indexes folderIds, and nextSortOrder holds the sortOrder of the folder after the
        // current one. A spread stays under the current folder while its sortOrder is below that
        // value.
        int fi = -1;
        int nextSortOrder = -1;     // force new header
        int i, row;
        for (i = 0; i < spreadIds.size(); i++) {
            row = ((Integer)spreadIds.get(i)).intValue();
            String order = ((HashMap<String,String>)listItems.get(row)).get("sortOrder");
            // Spreads with no sortOrder are sorted last; the first one ends this loop, and they go
            // under the other-spreads header below. A non-numeric sortOrder throws
            // NumberFormatException.
            if (order == null)
                break;
            int sortOrder = (order != null)? Integer.parseInt(order) : Integer.MAX_VALUE - 1;
            // Worked example: with folders at sortOrder 100 and 200 and spreads at 50, 150 and
            // 250, spread 50 moves fi to 0 and nextSortOrder to 100, and since fi is 0 it gets no
            // folder header. Spread 150 moves fi to 1 with nextSortOrder 200 and adds folder 0's
            // header. Spread 250 runs fi past the folders, sets nextSortOrder to MAX_VALUE and
            // adds folder 1's header.
            if (sortOrder >= nextSortOrder) {
                while (sortOrder >= nextSortOrder) {
                    fi++;
                    if (fi < folderIds.size()) {
                        order = ((HashMap<String,String>)listItems.get(((Integer)(folderIds.get(fi))).intValue())).get("sortOrder");
                        nextSortOrder = (order != null)? Integer.parseInt(order) : Integer.MAX_VALUE;
                    } else
                        nextSortOrder = Integer.MAX_VALUE;
                }
                // The header names folder fi-1, the last folder whose sortOrder is at or below
                // this spread's. If the while loop crosses several folders at once, only the last
                // one crossed gets a header, so folders with no spreads get no header.
                if (fi > 0)
                    addHeader( Assets.getTitle((HashMap<String,String>)listItems.get(((Integer)(folderIds.get(fi-1))).intValue())) );
            }
            rowIndices.add( Integer.valueOf(row) );
        }

        // i falls short of the spread count only when the loop broke on a spread with no
        // sortOrder. That spread and every later one are listed under the other-spreads header.
        if (i < spreadIds.size()) {
            addHeader( getString(ResourceIds.otherSpreadsHeader) );
            for ( ; i < spreadIds.size(); i++) {
                row = ((Integer)spreadIds.get(i)).intValue();
                rowIndices.add( Integer.valueOf(row) );
            }
        }

        // The current deck decides which of the optional setting rows appear.
        CardDeck deck = CardDeck.getCurrentDeck();
        String[] titles = getResources().getStringArray( ArrayIds.titles );
        addHeader( titles[7] );
        addSpecialWithTag( getString(ResourceIds.clothTitle), "???", specialCloth );
        addSpecialWithTag( getString(ResourceIds.reversalsTitle), getString(ResourceIds.reversalsTagLine), specialReversals );
	// In catalog mode the settings section holds only the cloth and reversals rows.
	if (!TarotApp.isCatalog) {
            if (!TarotApp.getBoolSetting("noSignificator"))
                addSpecialWithTag( getString(ResourceIds.significatorTitle), "???", specialSignificator );
            // The majors-only row appears only when the portion is fixed and all three deck checks
            // pass. It and the portion row below are never shown together, because each depends on
            // the opposite value of Prefs.portionFixed.
            if (Prefs.portionFixed && deck.getGroupSize( -1 ) > 0 && !deck.hasReversals() && !deck.hasImages())
                addSpecialWithTag( getString(ResourceIds.majorsOnlyTitle), getString(ResourceIds.majorsOnlyTagLine), specialMajorsOnly );
            // onCreate loads portionNames under the same condition, and getView needs it to draw
            // this row.
            if (!Prefs.portionFixed)
                addSpecialWithTag( getString(ResourceIds.portionTitle), getString(ResourceIds.portionTagLine), specialPortion );
            // The man/woman row needs a deck with reversals and at least 2 man/woman options.
            if (deck.hasReversals() && deck.getManWomanCount() >= 2) {
                addSpecialWithTag( getString(ResourceIds.manWomanTitle), "???", specialManWoman );
            }
            addSpecialWithTag( getString(ResourceIds.drawFromTitle), "???", specialDrawFrom );
            addSpecial( getString(ResourceIds.faceUpTitle), specialFaceUp );
            addSpecialWithTag( getString(ResourceIds.skipShuffleTitle), getString(ResourceIds.skipShuffleTagLine), specialSkipShuffle );
        }
    }


    /**
     * Starts a reading using the specified session object.
     * If the spread needs more cards than the shuffle holds and the context is a NewReadingAct,
     * the session is cached in <code>pendingReading</code> and false is returned, so that the
     * caller can offer to start over with the whole deck (see ConfirmReadingDialog).
     * Otherwise the next activity is launched: significator selection, pick by slot,
     * shuffle, or the reading table.
     *
     * @param context context of the calling activity
     * @param reading the newly created session
     * @return true if the calling activity should finish
     */
    public static boolean startReading( Context context, SpreadSession reading )
    {
        // If a sampler deck, replace the chosen deck ID with a "sampler" ID.

	if (TarotApp.isSampler && !((String)reading.settings.get("deckID")).startsWith("SYNTH-SAMPLER")) {
	    // The prefix check leaves a deck ID that already starts with SYNTH-SAMPLER unchanged, so a
	    // session passed through here again keeps its sampler ID. The same ID is written to both
	    // deckID and descID.
	    String samplerId = DeckIds.samplerId();
            reading.settings.put( "deckID", samplerId );
            reading.settings.put( "descID", samplerId );
	}

        reading.getShuffle();
        // Only a NewReadingAct caller is stopped here. With any other context the reading goes
        // ahead even when the shuffle holds fewer cards than the spread has slots.
        if (reading.getSpread().getSlotCount() > reading.getShuffle().remaining() && context instanceof NewReadingAct) {
            ((NewReadingAct)context).pendingReading = reading;
            return false;
        }
        // shouldPickCards overrides whatever pickFrom the session held and sets it to 2. A value
        // of 2 sends the reading to PickBySlotAct below and skips the auto-fill and shuffle paths.
        if (reading.getSpread().shouldPickCards())
            reading.settings.put( "pickFrom", 2 );

        // Pre-assign fixed and significator slots; count the slots still to be picked.

        reading.settings.put( "thisDate", new Date() );  // current time
        // The session's settings must carry an Integer pickFrom here; a missing value fails on
        // unboxing.
        int pickFrom = (Integer)reading.settings.get( "pickFrom" );
        // Counts the slots that still need a card after fixed and preset significator slots are
        // filled. A zero count lets the reading skip both pick-by-slot and the shuffle.
        int nPicks = 0;

        // Fixed slots always get their card face up. A significator slot is handled by its code: a
        // code of 0 or more is a specific card; -4, -3 and -2 each have their own branch; -1
        // either opens the chooser first or, when pickFrom is 2 and the spread has slots, is left
        // unfilled and uncounted. Every other slot adds one pick.
        for (int slotNum = 0; slotNum < reading.getSpread().getSlotCount(); slotNum++)
            if (!reading.getSpread().isFixedSlot( slotNum )) {
                if (reading.getSpread().isSignificator( slotNum )) {
                    // These are the same codes that getView shows as a card name or as the drawn,
                    // chosen and deck-default strings.
                    int n = ((Integer)reading.settings.get("significator")).intValue();
                    if (n >= 0) {
                        reading.getSpread().setCardId( n, slotNum );
                        reading.getSpread().setShowing( true, slotNum );
                        // The chosen card is passed to the shuffle's drawValue, as fixed cards are
                        // below. The deck-default branch does not do this.
                        reading.getShuffle().drawValue( n );
                    }else if (n == -4) {
                        reading.getSpread().setCardId( reading.getDeck().defaultSignificator, slotNum );
                        reading.getSpread().setShowing( true, slotNum );
		    }else if (n == -3)
                        reading.getSpread().setCardId( -2, slotNum );
                    else if (n == -1 &&
                            (pickFrom != 2 || reading.getSpread().getSlotCount() <= 0)) {
                        // Let the user choose the significator first.
                        Intent intent = new Intent( context,  ExploreAct.class );
                        // FLAG_ACTIVITY_NO_HISTORY keeps the chooser out of the back stack.
                        // Returning true here skips the remaining slots, and the whole session
                        // goes to ExploreAct as a map.
                        intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                        intent.putExtra( "com.misatra.tarot.mode", "reading-significator" );
                        intent.putExtra( "com.misatra.tarot.reading", reading.toMap() );
                        context.startActivity( intent );
                        return true;
                    }else if (n == -2)
                        ++nPicks;
                }else
                    ++nPicks;
            }else {
                // The spread's fixed card is placed showing and passed to drawValue on the
                // shuffle, like a specific significator.
                int n = reading.getSpread().getFixed( slotNum );
                reading.getSpread().setCardId( n, slotNum );
                reading.getSpread().setShowing( true, slotNum );
                reading.getShuffle().drawValue( n );
            }

        // Either offer to pick by slot, or proceed.

	if (pickFrom == 2 && reading.getSpread().getSlotCount() > 0 && nPicks > 0) {
            Intent intent = new Intent( context, PickBySlotAct.class );
            intent.putExtra( "com.misatra.tarot.reading", reading.toMap() );
            context.startActivity( intent );
            return true;
	}

	// Only the shuffle and table paths reach this call; the significator and pick-by-slot paths
	// return before it.
	reading.enableLogging();

	Intent intent;
        Boolean skipDraw = (Boolean)reading.settings.get( "skipDraw" );
        // With skipDraw set and pickFrom not 2, every slot still holding -1 is filled through
        // ReadingTableAct.fillSlot and shown face up. The condition below then fails, so the table
        // opens directly.
        if (skipDraw != null && skipDraw.booleanValue() && ((Integer)reading.settings.get("pickFrom")).intValue() != 2) {
            for (int slotNum = 0; slotNum < reading.getSpread().getSlotCount(); slotNum++)
                if (reading.getSpread().getCardId( slotNum ) == -1) {
                    ReadingTableAct.fillSlot( reading, slotNum, 0 );
                    reading.getSpread().setShowing( true, slotNum );
                }
        }
        // The shuffle screen is used only when drawing is not skipped, pickFrom is not 2, and
        // there is a pick to make or the spread is FreeForm-SPREAD. For example, a spread whose
        // slots are all fixed has nPicks 0 and opens the table directly.
        if ((skipDraw == null || !skipDraw) && ((Integer)reading.settings.get("pickFrom")).intValue() != 2
                && (nPicks>0 || reading.getSpread().getId().equals("FreeForm-SPREAD"))) {
            intent = new Intent( context, ShuffleAct.class );
            intent.putExtra( "com.misatra.tarot.reading", reading.toMap() );
        }else {
            intent = new Intent( context, ReadingTableAct.class );
            intent.putExtra( "com.misatra.tarot.reading", reading.toMap() );
            // Only the table path passes the owner flag.
            intent.putExtra( "com.misatra.tarot.owner", true );
        }
        context.startActivity( intent );
        return true;
    }


    // Handles a list item click. Either start a reading or perform a special action like opening
    // another screen, toggling a setting, or displaying a dialog selection box.
    private void onRowSelected( HashMap<String,String> entry )
    {
        String kindText = entry.get( "kind" );
        // SPECIAL rows parse their stored constant, and HEADER rows map to specialHeader. Any
        // other kind, such as an asset entry of kind SPREAD, is treated as a spread.
        int kind = (kindText != null && kindText.equals("SPECIAL"))?  Integer.parseInt(entry.get("special")) :
                   (kindText != null && kindText.equals("HEADER"))? specialHeader : specialSpread;

        switch (kind) {
          case specialSpread:
            // The live field is read because its text may have changed since getView last stored
            // it in question.
            if (questionField != null)
                question = questionField.getText().toString();

            SpreadSession session = new SpreadSession();
            session.settings.put( "spreadID", entry.get("id") );
            if (TarotApp.isMultiDeck)
                session.applyKit( Assets.getDefaultId( "KIT" ));
	    // An empty question is not written to the session at all.
	    if (question != null && question.length() > 0)
		session.settings.put( "question", question );
            SoundPlayer.stop();
            boolean canFinish = startReading( NewReadingAct.this, session );
            // A false result means startReading parked the session in pendingReading. The dialog
            // then asks whether to restart it with the whole deck.
            if (canFinish)
                finish();
            else {
                ConfirmReadingDialog dialog = new ConfirmReadingDialog();
                dialog.show( getFragmentManager(), "TAG" );
            }
            // Returns without refreshing the list, since the activity is either finishing or
            // showing the confirm dialog.
            return;

          case specialDrawFrom:
            FragmentManager fm = getFragmentManager();
            ModeChoiceDialog modeDialog = new ModeChoiceDialog();
            modeDialog.show( fm, "TAG" );
            // break rather than return, so the list refreshes below; the dialog's listener
            // refreshes again after a choice.
            break;

          case specialPortion:
            fm = getFragmentManager();
            PortionChoiceDialog portionDialog = new PortionChoiceDialog();
            portionDialog.show( fm, "TAG" );
            break;

          case specialReversals:
            // Each toggle flips a Prefs value. The refresh at the end of this method redraws the
            // row's checkbox from that value.
            Prefs.setReversals( !Prefs.reversals );
            break;

          case specialSkipShuffle:
            Prefs.setSkipShuffle( !Prefs.skipShuffle );
            break;

          case specialMajorsOnly:
            Prefs.setMajorsOnly( !Prefs.majorsOnly );
            break;

          case specialFaceUp:
            Prefs.setFaceUp( !Prefs.faceUp );
            break;

          // The EditText handles its own input, so a click on this row only refreshes the list.
          case specialQuestion:
            break;

          case specialKit:
            Intent intent = new Intent( this, ExploreAct.class );
            intent.putExtra( "com.misatra.tarot.mode", "kit" );
            startActivity( intent );
            // These screens return without a refresh; onResume refreshes the list when the user
            // comes back, so the tag lines show the new kit, cloth or significator.
            return;

          case specialCloth:
            intent = new Intent( this, PickAClothAct.class );
            intent.putExtra( "com.misatra.tarot.mode", "pick" );
            startActivity( intent );
            return;

          case specialSignificator:
            intent = new Intent( this, ExploreAct.class );
            intent.putExtra( "com.misatra.tarot.mode", "settings-significator" );
            startActivity( intent );
            return;
            
          case specialHeader:
            break;

          case specialManWoman:
            intent = new Intent( this, CardPrefsAct.class );
            intent.putExtra( "com.misatra.tarot.mode", "man-woman" );
            startActivity( intent );
            // Unlike the other screen launches this uses break, so the list also refreshes right
            // away.
            break;
        }

        // Redraws rows whose checkbox or tag line depends on the value just changed.
        adapter.notifyDataSetChanged();
    }


    /**
     * Shown when startReading returns false. The dialog works on the pendingReading of the hosting
     * NewReadingAct.
     */
    public static class ConfirmReadingDialog extends DialogFragment
            implements DialogInterface.OnClickListener
    {
        // Either restart the pending reading with the whole deck, or drop it.
        public void onClick( DialogInterface dialog, int id )
        {
            NewReadingAct actInstance = (NewReadingAct)getActivity();
            if (id == DialogInterface.BUTTON_POSITIVE) {
                // Restarting with the whole deck turns off majors-only and sets portionOf to 0.
                // clearShuffle drops the shuffle that was too short before startReading runs
                // again. The activity finishes whatever startReading returns.
                actInstance.pendingReading.settings.put( "majorsOnly", Boolean.FALSE );
                actInstance.pendingReading.settings.put( "portionOf", Integer.valueOf(0) );
                actInstance.pendingReading.clearShuffle();
                startReading( actInstance, actInstance.pendingReading );
                actInstance.finish();
            }
            // Both buttons clear the pending session after handling it.
            actInstance.pendingReading = null;
            dismiss();
        }

        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            setCancelable( true );
            setStyle( DialogFragment.STYLE_NORMAL, 0 );
        }

        public Dialog onCreateDialog( Bundle savedInstanceState )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( getString(ResourceIds.confirmTitle) );
            // The message depends on whether the portion setting is fixed.
            builder.setMessage( getString( Prefs.portionFixed? ResourceIds.confirmMessageFixed : ResourceIds.confirmMessage ));
            builder.setPositiveButton( getString(ResourceIds.confirmGo), this );
            builder.setNegativeButton( getString(ResourceIds.cancel), this );
            return builder.create();
        }
    }


    /**
     * Lets the user pick the deck portion; the current Prefs.portionOf is shown as the selected
     * item.
     */
    public static class PortionChoiceDialog extends DialogFragment
    	    implements DialogInterface.OnClickListener
    {

            // Nothing to do here; selection handled by choice listener.
        public void onClick( DialogInterface dialog, int id ) { }


        // Called to select the portion of the deck.
        private class PortionChoiceListener implements DialogInterface.OnClickListener
        {
            // Sets the selected value.
            public void onClick( DialogInterface dialog, int id )
            {
                // The chosen index becomes portionOf and later indexes portionNames in getView, so it
                // is kept within the options array.
                if (id >= 0 && id < getResources().getStringArray(ArrayIds.portionOptions).length) {
                    // Writing the preference and refreshing makes the portion row's title show the
                    // new portion name at once.
                    Prefs.setPortionOf( id );
                    ((NewReadingAct)getActivity()).adapter.notifyDataSetChanged();
                }
                dismiss();
            }
        }


        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            setCancelable( true );
            setStyle( DialogFragment.STYLE_NORMAL, 0 );
        }



        public Dialog onCreateDialog( Bundle savedInstanceState )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( getString(ResourceIds.portionDialogTitle) );
            builder.setNegativeButton( getString(ResourceIds.cancel), this );
            builder.setSingleChoiceItems( getResources().getStringArray(ArrayIds.portionOptions),
                                          Prefs.portionOf, new PortionChoiceListener() );
            return builder.create();
        }
    }


    /**
     * Lets the user pick where cards are drawn from; the current Prefs.drawFrom is shown as the
     * selected item.
     */
    public static class ModeChoiceDialog extends DialogFragment
    	    implements DialogInterface.OnClickListener
    {

            // Nothing to do here; selection handled by choice listener.
        public void onClick( DialogInterface dialog, int id ) { }


        // Called to select where cards are drawn from.
        private class ModeChoiceListener implements DialogInterface.OnClickListener
        {
            // Sets the selected value.
            public void onClick( DialogInterface dialog, int id )
            {
                // getView uses Prefs.drawFrom to index drawFromOptions, so only indices inside
                // that array are stored.
                if (id >= 0 && id < getResources().getStringArray(ArrayIds.drawFromOptions).length) {
                    Prefs.setDrawFrom( id );
                    ((NewReadingAct)getActivity()).adapter.notifyDataSetChanged();
                }
                dismiss();
            }
        }


        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            setCancelable( true );
            setStyle( DialogFragment.STYLE_NORMAL, 0 );
        }



        public Dialog onCreateDialog( Bundle savedInstanceState )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( getString(ResourceIds.drawFromDialogTitle) );
            builder.setNegativeButton( getString(ResourceIds.cancel), this );
            builder.setSingleChoiceItems( getResources().getStringArray(ArrayIds.drawFromOptions),
                                          Prefs.drawFrom, new ModeChoiceListener() );
            return builder.create();
        }
    }


    // Adapter implements contents of each list-item row.
    public class ReadingAdapter extends BaseAdapter
    {
        /**
         * Inflates the shared row layout for every row except the question row.
         */
        private LayoutInflater inflater;


        // Attach the inflater.
        public ReadingAdapter()
        {
            inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }


        /**
         * Counts displayed rows only. listItems also holds asset entries that never appear, such
         * as folders, whose titles appear only as headers.
         */
        public int getCount() { return rowIndices.size(); }


        /**
         * Row data is looked up through getItemId instead, so nothing relies on this method.
         */
        public Object getItem( int position ) { return null; }  // unused


        @Override public long getItemId( int position )
        {
            // The id is the row's index into listItems. The click listener in onCreate uses it to
            // fetch the entry, and hasStableIds can be true because each position keeps its index
            // while rowIndices is unchanged.
            return ((Integer)rowIndices.get(position)).intValue();
        }


        // Called by the adapter to generate views. The views are recycled!
        public View getView( int position, View view, ViewGroup parent )
        {
            int row = ((Integer)rowIndices.get(position)).intValue();
            HashMap<String,String> entry = (HashMap<String,String>)listItems.get(row);
            String kindText = entry.get( "kind" );
            int kind = (kindText != null && kindText.equals("SPECIAL"))?  Integer.parseInt(entry.get("special")) :
                       (kindText != null && kindText.equals("HEADER"))? specialHeader : specialSpread;

            // A recycled view that is the question field is about to be rebound. Its text is saved
            // and the reference dropped, and it is taken back below if the position is the
            // question row again.
            if (view != null)
                if (view == questionField) {
                    question = questionField.getText().toString();
                    questionField = null;
                }

            if (kind == specialQuestion) {
                if (view != null && view instanceof EditText)
                    questionField = (EditText)view;
                else {
                    // A new field starts from the saved question text.
                    questionField = new EditText( NewReadingAct.this );
                    questionField.setText( question );
                    questionField.setHint( getString(ResourceIds.questionHint) );
                    questionField.setGravity( Gravity.TOP );
                    questionField.setInputType( InputType.TYPE_CLASS_TEXT |
                                                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT );
                    questionField.setImeOptions( EditorInfo.IME_ACTION_NONE );
                    questionField.setMaxLines( Integer.MAX_VALUE );
                    questionField.setHorizontallyScrolling( false );
                    questionField.setTransformationMethod( null );
                    // Questions are limited to 2048 characters.
                    InputFilter[] filters = { new InputFilter.LengthFilter(2048) };
                    questionField.setFilters( filters );
                    questionField.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
                    // The question row is 120dp tall, against 44dp for a normal row and 30dp for a
                    // header.
                    questionField.setLayoutParams( new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewUtils.dpToPx(120)) );
                }
                view = questionField;
            }else{
                // An EditText lacks the row layout's children, so it is never reused for other
                // rows; a fresh row is inflated instead.
                if (view != null && view instanceof EditText)
                    view = null;
                if (view == null)
                    view = inflater.inflate( LayoutIds.rowLayout, parent, false );
                view.setLayoutParams( new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewUtils.dpToPx(kind == specialHeader? 30 : 44)) );
                if (kind == specialHeader)
                    view.setBackgroundColor( TarotApp.getColorSetting( "headerColor" ));
                else
                    view.setBackgroundDrawable( null );

                // A tag of "???" marks a row whose subtitle shows a current setting. The tag is
                // replaced here with that setting's text for the row's kind.
                String tag = Assets.getLocalizedValue( entry, "tagLine" );
                if (tag != null && tag.equals("???")) {
                    switch (kind) {
                      case specialDrawFrom:
                        // Prefs.drawFrom must be a valid index into drawFromOptions, which
                        // ModeChoiceDialog keeps it to.
                        tag = getResources().getStringArray( ArrayIds.drawFromOptions )[ Prefs.drawFrom ];
                        break;
                      case specialKit:
                        tag = Assets.getTitle( Assets.getEntry( Assets.getDefaultId("KIT") ));
                        break;
                      case specialManWoman:
                        tag = getResources().getStringArray( ArrayIds.manWomanOptions )[ Prefs.manWoman ];
                        break;
                      case specialSignificator:
                        // A code of 0 or more names that card. -2, -1 and -4 each have their own
                        // string. Any other negative code, such as -3, shows the "other" string.
                        int n = Prefs.significator;
                        if (n >= 0)
                            tag = CardDeck.getCurrentDeck().getCardName( n );
                        else if (n == -2)
                            tag = getString( ResourceIds.significatorDrawn );
                        else if (n == -1)
                            tag = getString( ResourceIds.significatorChosen );
                        else if (n == -4)
                            tag = getString( ResourceIds.significatorDeckDefault );
                        else
                            tag = getString( ResourceIds.significatorOther );
                        break;
                      case specialCloth:
                        tag = Assets.getTitle( Assets.getEntry( Assets.getDefaultId("CLOTH") ));
                        break;
                    }
                }

                TextView titleView = (TextView)view.findViewById( IdRes.titleView );
                titleView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewUtils.dpToPx(tag != null || kind == specialHeader? 25 : 44)) );
                // Header text is white on the header color; every other row has black text with no
                // background.
                titleView.setTextColor( (kind == specialHeader)? 0xFFFFFFFF : 0xFF000000 );
                titleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, tag != null || kind == specialHeader? 20 : 24 );
                String title = Assets.getTitle( entry );
                if (kind == specialPortion) {
                    // portionNames is loaded only when the portion is not fixed, which is the only
                    // case in which the portion row exists.
                    title += portionNames[Prefs.portionOf];
                }
                    
                titleView.setText( title );

                TextView subtitleView = (TextView)view.findViewById( IdRes.subtitleView );
                if (tag == null)
                    subtitleView.setVisibility( View.GONE );
                else{
                    subtitleView.setVisibility( View.VISIBLE  );
                    subtitleView.setText( tag );
                }

                LinearLayout topLayout = (LinearLayout)view;
                if (kind == specialReversals || kind == specialMajorsOnly ||
                        kind == specialFaceUp || kind == specialSkipShuffle) {
                    CheckBox checkBox;
                    // The row layout normally has four children, and the checkbox goes in as the
                    // fifth, at index 4. A recycled row that already has one reuses it, and rows
                    // without a toggle remove it below.
                    if (topLayout.getChildCount() <= 4) {
                        checkBox = new CheckBox( NewReadingAct.this );
                        checkBox.setLayoutParams( new LinearLayout.LayoutParams(ViewUtils.dpToPx(44), LinearLayout.LayoutParams.MATCH_PARENT) );
                        checkBox.setPadding( 0, 0, ViewUtils.dpToPx(10), 0 );
                        checkBox.setGravity( Gravity.CENTER );
                        // The checkbox neither takes focus nor handles clicks, so a tap reaches
                        // the list's item click, which flips the preference and redraws the box.
                        checkBox.setFocusable( false );
                        checkBox.setClickable( false );
                        topLayout.addView( checkBox );
                    }else
                        checkBox = (CheckBox)topLayout.getChildAt( 4 );
                    switch (kind) {
                      case specialReversals:
                        checkBox.setChecked( Prefs.reversals );
                        break;
                      case specialMajorsOnly:
                        checkBox.setChecked( Prefs.majorsOnly );
                        break;
                      case specialFaceUp:
                        checkBox.setChecked( Prefs.faceUp );
                        break;
                      case specialSkipShuffle:
                        checkBox.setChecked( Prefs.skipShuffle );
                        break;
                    }
                }else if (topLayout.getChildCount() > 4)
                    topLayout.removeView( topLayout.getChildAt(4) );

                Spread spread;
                Bitmap image = null;
                ImageView iconView = (ImageView)view.findViewById( IdRes.iconView );
		// Only asset spread rows get an icon. The spread is rendered to a 43dp bitmap on white and
		// paper colors each time the row is drawn.
		if (kindText.equals("SPREAD")) {
                    iconView.setPadding( ViewUtils.dpToPx(10), 0, 0, 0 );
                    spread = new Spread( entry.get("id") );
                    image = spread.renderToBitmap( null, ViewUtils.dpToPx(43), ViewUtils.dpToPx(43), 0xFFFFFFFF,
                                                   TarotApp.getColorSetting( "paperColor" ), 0, false );
                }else
                    iconView.setPadding( 0, 0, 0, 0 );
                // Setting null on non-spread rows clears any image left by the view's previous
                // row.
                iconView.setImageBitmap( image );  // recycle view gets old image

                ImageView iconButton = (ImageView)view.findViewById( IdRes.detailButton );
		if (kindText.equals("SPREAD")) {
                    int pad = ViewUtils.dpToPx(5);
                    iconButton.setPadding( pad, pad, pad*2, pad );
                    iconButton.setImageResource( DrawableIds.detailsIcon );
                    // Copied into a final local so the click listener keeps this row's spread ID
                    // even after the view is recycled.
                    final String spreadId = entry.get("id");
                    iconButton.setOnClickListener( new View.OnClickListener()
                    {
                        public void onClick( View view )
                        {
                            SoundPlayer.stop();
                            // The details button opens SpreadDetailAct for this row's spread,
                            // apart from the row click, which starts a reading.
                            Intent intent = new Intent( NewReadingAct.this, SpreadDetailAct.class );
                            intent.putExtra( "com.misatra.tarot.spread", spreadId );
                            startActivity( intent );
                        }
                    } );
                }else {
                    iconButton.setPadding( 0, 0, 0, 0 );
                    iconButton.setImageBitmap( null );
                    iconButton.setOnClickListener( null );  // recycled view may still hold a listener
                }
            }

            return view;
        }


        @Override public boolean hasStableIds() { return true; }
    }


    @Override public void onSaveInstanceState( Bundle savedState )
    {
        super.onSaveInstanceState( savedState );
        // Keeps the list's scroll position along with the question text and the audio flag.
        savedState.putParcelable( "listView", listView.onSaveInstanceState() );
        savedState.putString( "question", question );
        savedState.putBoolean( "audioPlayed", audioPlayed );
        // Kept for the confirm dialog, which the recreated activity shows again.
        if (pendingReading != null)
            savedState.putSerializable( "pendingReading", pendingReading.toMap() );
    }


    @Override public void onResume()
    {
        super.onResume();
        // hold is paired with scheduleStop in onPause. The refresh picks up settings changed on
        // screens opened from this one.
        SoundPlayer.hold();
        adapter.notifyDataSetChanged();
    }


    @Override public void onPause()
    {
        // Asks the player to stop after a delay instead of stopping at once; onResume's hold is
        // paired with it.
        SoundPlayer.scheduleStop();
        super.onPause();
    }


    // Stops any playing audio before leaving.
    @Override public void onBackPressed()
    {
        SoundPlayer.stop();
        super.onBackPressed();
    }


    // Assemble the list view and action bar; attach the adapter and choice listener.
    @Override protected void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );

        ViewUtils.initScreenSize( this );
        // The rows must exist before the adapter is attached, because getCount and getView read
        // listItems and rowIndices.
        buildRows();

        // Starts empty; a saved question replaces it below.
        question = "";
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
	// Loaded under the same condition that adds the portion row in buildRows.
	if (!Prefs.portionFixed) {
	    portionNames = getResources().getStringArray( ArrayIds.portionOptions );
	}

        listView = new ListView( this );
        adapter = new ReadingAdapter();
        listView.setAdapter( adapter );
        listView.setBackgroundColor( TarotApp.getColorSetting( "paperColor" ));
        listView.setDivider( new ColorDrawable(0xFF000000) );
        // A 1dp divider, scaled by screen density.
        listView.setDividerHeight( (int)(ViewUtils.density * 1.0f) );
        // When the list gains focus, focus moves on to the question field if it is on screen.
        listView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View view, boolean isFocused )
            {
                if (isFocused)
                    if (questionField != null)
                        questionField.requestFocus();
            }
        } );

        listView.setOnItemClickListener( new ListView.OnItemClickListener()
        {
            public void onItemClick( AdapterView view, View item, int position, long id )
            {
                // id comes from getItemId, so it is the listItems index of the clicked row.
                onRowSelected( (HashMap<String,String>)listItems.get((int)id) );
            }
        } );

        setContentView( listView );

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled( true );
        String[] titles = getResources().getStringArray( ArrayIds.titles );
        bar.setTitle( titles[1] );

        if (savedState != null) {
            Parcelable liState = savedState.getParcelable( "listView" );
            if (liState != null)
                listView.onRestoreInstanceState( liState );
            question = savedState.getString( "question" );
            audioPlayed = savedState.getBoolean( "audioPlayed", false );
            // A saved pending session is rebuilt from its map, so ConfirmReadingDialog still has a
            // session to work on after recreation.
            if (savedState.getSerializable( "pendingReading" ) != null)
                pendingReading = new SpreadSession( (HashMap)savedState.getSerializable( "pendingReading" ) );
        }

        // The listener removes itself on its first call, so the sound is tried once per creation.
        // audioPlayed stops it from playing again after a recreation.
        final ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout()
                {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    if (!audioPlayed) {
                        TarotApp.playSound( "newReading", 4 );
                        audioPlayed = true;
                    }
                }
            } );
    }


    @Override public boolean onCreateOptionsMenu( Menu menu )
    {
    	String spec = TarotApp.getStringSetting( "langSpec" );
        // A language setting that resolves to anything other than "en" inflates the localized
        // menu.
        if (spec != null && !"en".equals(LocaleUtil.resolveLanguage(spec))) {
            getMenuInflater().inflate( MenuRes.menuLocalized, menu );
	    return true;
        }
	
        getMenuInflater().inflate( MenuRes.menuDefault, menu );
        return true;
    }


    @Override public boolean onPrepareOptionsMenu( Menu menu )
    {
    	String spec = TarotApp.getStringSetting( "langSpec" );
    	// With a non-English language the method returns before touching the prompt menu items.
    	if (spec != null && !"en".equals(LocaleUtil.resolveLanguage(spec)))
    	    return true;
        // Exactly one of the two prompt items is visible, chosen by the current
        // Prefs.usagePrompts.
        MenuItem offItem = menu.findItem( IdRes.menuPromptsOff );
        offItem.setVisible( Prefs.usagePrompts );
        MenuItem onItem = menu.findItem( IdRes.menuPromptsOn );
        onItem.setVisible( !Prefs.usagePrompts );

        return true;
    }


    @Override public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        // The up button finishes this screen after stopping any sound.
        if (id ==  android.R.id.home) {
            SoundPlayer.stop();
            finish();
            return true;
        }else if (id == IdRes.menuPromptsOff || id == IdRes.menuPromptsOn) {
            // After the flip, turning prompts on plays the screen's sound and turning them off
            // stops playback. invalidateOptionsMenu reruns onPrepareOptionsMenu so the other item
            // shows.
            Prefs.setUsagePrompts( !Prefs.usagePrompts );

            if (Prefs.usagePrompts)
                TarotApp.playSound( "newReading", 4 );
            else
                SoundPlayer.stop();
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }


}
