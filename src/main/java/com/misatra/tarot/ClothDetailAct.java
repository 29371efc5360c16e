package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.cards.Assets;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.DeckIds;

import app.cards.MenuRes;

import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays a tablecloth background and four cards dealt at random
 */
public class ClothDetailAct extends Activity {
    /**
     * Holds positions into entries for the CLOTH entries only; clothIndex indexes this list, not
     * entries.
     */
    private ArrayList clothIndices;
    private ArrayList entries;
    private ClothView clothView;
    private ImageView[] cardViews;
    
    private int[] drawnCardIds;
    private int[] savedCardIds;

    private boolean dragging;
    private int dragX;
    private int dragY;

    private int clothIndex;

    /**
     * Changes to a different tablecloth and shows it in the
     * ClothView widget.
     * @param delta direction and amount to rotate, if any.
     */
    private void rotateCloth(int delta) {
        // load rotation
        clothIndex += delta;

        // Wraps around for steps no larger than the list, e.g. with 5 cloths, 4 + 1 gives 0 and 0
        // - 1 gives 4.
        if (clothIndex >= clothIndices.size())
            clothIndex -= clothIndices.size();
        if (clothIndex < 0)
            clothIndex += clothIndices.size();

        // load and show the new cloth
        clothView.setAssetID((String) ((HashMap)entries.get((Integer) clothIndices.get(clothIndex))).get("id"));

        getActionBar().setTitle(Assets.getTitle((HashMap)entries.get((Integer) clothIndices.get(clothIndex))));

        invalidateOptionsMenu(); // menu items depend on the current cloth
    }

    /**
     * Deals four cards onto the cloth, or restores the saved ones.
     */
    private void drawCards() {
        SpreadSession session = new SpreadSession();

        // sampler build: choose the deck to draw from
        if (TarotApp.isSampler) {
            session.settings.put("deckID", DeckIds.randomCardId(4));
        }

        session.getShuffle().shuffle();

        // The array is reused across deals, so onSaveInstanceState always saves the cards
        // currently shown.
        if (drawnCardIds == null)
            drawnCardIds = new int[4];

        for (int i = 0; i < 4; i++) {
            // Saved ids are used for one deal after a restore, then cleared below so later swipes
            // deal fresh cards.
            if (savedCardIds != null)
                drawnCardIds[i] = savedCardIds[i];
            else
                drawnCardIds[i] = session.getShuffle().draw();

            // Cards are sized to a fifth of the larger screen dimension, e.g. 1920 px gives 384
            // px.
            cardViews[i].setImageBitmap(session.getDeck().getCardBitmap(drawnCardIds[i], ViewUtils.screenMaxPx / 5));
        }

        savedCardIds = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The request code must match the one passed to startActivityForResult for the photo
        // picker.
        if (requestCode == 765412 && resultCode == Activity.RESULT_OK) {
            // the user selected a document
            Uri uri = resultData.getData();

            if (uri != null) {
                Prefs.saveUserPhoto(this, uri);

                // the first cloth shows the picked photo, so reload it
                if (clothIndex == 0) {
                    clothView.reload();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.initScreenSize(this);

        entries = Assets.getEntries();
        clothIndices = Assets.listOfType("CLOTH");

        // check for the tablecloth to display
        String cloth = getIntent().getStringExtra("com.misatra.tarot.cloth");

        // An extra starting with a digit is parsed as a list index; the whole string must be an
        // integer, or parseInt throws NumberFormatException.
        if (cloth != null && cloth.length() > 0 && Character.isDigit(cloth.charAt(0))) {
            // index passed
            clothIndex = Integer.parseInt(cloth);
        } else if (cloth != null && cloth.length() > 0) {
            // folder name passed
            clothIndex = 0;
            // Looks the cloth up by its id. If nothing matches, the loop ends at size(), and the
            // clamp below turns that into the last cloth.
            while (clothIndex < clothIndices.size()) {
                if (((String) ((HashMap)entries.get((Integer) clothIndices.get(clothIndex))).get("id")).equals(cloth))
                    break;
                if (clothIndex >= clothIndices.size())
                    clothIndex = 0;
                clothIndex++;
            }
        } else
            // use first cloth
            clothIndex = 0;

        // restore last cloth and saved card ids
        if (savedInstanceState != null) {
            // A saved state takes precedence over the intent extra, so rotation keeps the cloth
            // the user swiped to.
            clothIndex = savedInstanceState.getInt("cloth", clothIndex);
            savedCardIds = savedInstanceState.getIntArray("cards");
        }

        // ensures index is set to a valid value
        if (clothIndex >= clothIndices.size())
            clothIndex = clothIndices.size() - 1;
        if (clothIndex < 0)
            clothIndex = 0;

        setContentView(LayoutIds.clothDetail);
        
        // get tablecloth view and load background image
        clothView = (ClothView) findViewById(IdRes.clothView);
        clothView.setAssetID((String) ((HashMap)entries.get((Integer) clothIndices.get(clothIndex))).get("id"));

        // get card views
        cardViews = new ImageView[4];
        cardViews[0] = (ImageView) findViewById(IdRes.card1);
        cardViews[1] = (ImageView) findViewById(IdRes.card2);
        cardViews[2] = (ImageView) findViewById(IdRes.card3);
        cardViews[3] = (ImageView) findViewById(IdRes.card4);

        drawCards();

        // init swipe events
        final GestureDetector detector = new GestureDetector(this, new ClothGestureListener());
        // Thresholds are in dp; drag distances are divided by density before comparing.
        final int minDrag = 25;
        final int maxDrag = 30;

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View whichView, MotionEvent motionEvent) {
                // The detector sees every event first, so onScroll and onFling have run before
                // ACTION_UP is checked here.
                boolean handled = detector.onTouchEvent(motionEvent);

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        // drag finished
                        dragging = false;

                        // A horizontal drag needs at most 30 dp of vertical movement and at most a
                        // third of the horizontal. For example, -120 dp across with 20 dp down
                        // passes both tests and moves on to the next cloth, as a fling does.
                        if (Math.abs(dragY) / ViewUtils.density <= maxDrag &&
                                Math.abs(dragY) / ViewUtils.density <= Math.abs(dragX) / 3) {
                            // horizontal swipe
                            if (-dragX / ViewUtils.density > minDrag) {
                                rotateCloth(1);
                                return true;
                            } else if (dragX / ViewUtils.density > minDrag) {
                                rotateCloth(-1);
                                return true;
                            }
                        }

                        // Both upward and downward drags deal new cards.
                        if (Math.abs(dragX) / ViewUtils.density <= maxDrag &&
                                Math.abs(dragX) / ViewUtils.density <= Math.abs(dragY) / 3) {
                            // vertical swipe
                            if (-dragY / ViewUtils.density > minDrag) {
                                drawCards();
                                handled = true;
                            } else if (dragY / ViewUtils.density > minDrag) {
                                drawCards();
                                handled = true;
                            }
                        }
                    }
                }

                return handled;
            }
        };

        // init card area listeners
        findViewById(IdRes.cardArea).setOnTouchListener(touchListener);

        // UI init (display after contents are loaded)
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Assets.getTitle((HashMap)entries.get((Integer) clothIndices.get(clothIndex))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuRes.clothDetail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        
        if (menuId == android.R.id.home) {
            finish();
            return true;
        } else if (menuId == IdRes.pickPhoto) {
            // just tap to prompt for a photo
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(intent, 765412);
            return true;
        } else if (menuId == IdRes.setDefaultCloth) {
            // set current cloth as default for readings
            Prefs.setReadingCloth((String) ((HashMap)entries.get((Integer) clothIndices.get(clothIndex))).get("id"));
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cloth 0 shows the user's photo, so picking a photo is offered only there.
        menu.findItem(IdRes.pickPhoto).setVisible(clothIndex == 0);

        // disable the "set as default cloth" item if no changes
        menu.findItem(IdRes.setDefaultCloth).setEnabled(
                !((String) ((HashMap) entries.get((Integer) clothIndices.get(clothIndex))).get("id"))
                    .equals(Prefs.readingCloth));

        return true;
    }

    /**
     * Saves the index of the displayed cloth and the dealt cards. This bundle
     * will be passed to onCreate restoring the activity later
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cloth", clothIndex);
        
        // drawnCardIds is null only if no cards were ever dealt.
        if (drawnCardIds != null)
            outState.putIntArray("cards", drawnCardIds);        
    }   

    class ClothGestureListener extends GestureDetector.SimpleOnGestureListener {
        // In dp, as the fling deltas are.
        private final int minDrag = 25;
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector tracking the gesture, so scroll and fling are
            // reported.
            return true;
        }

        /**
         * Motion event callback for the cards area. Switches to the
         * previous/next cloth or draws new cards.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling clears the drag flag so the ACTION_UP handler does not act on the same
            // gesture a second time.
            dragging = false;
            boolean handled = false;

            try {
                // deltaY is kept unsigned because both vertical directions deal cards; deltaX
                // keeps its sign to pick the rotation direction.
                int deltaY = Math.abs((int) ((e2.getY() - e1.getY()) / ViewUtils.density));
                int deltaX = (int) ((e2.getX() - e1.getX()) / ViewUtils.density);

                if (deltaY >= minDrag || Math.abs(deltaX) >= minDrag) {
                    if (deltaY <= Math.abs(deltaX) / 3) {
                        if (deltaX > 0) {
                            rotateCloth(-1);
                            handled = true;
                        }
                        else if (deltaX < 0) {
                            rotateCloth(1);
                            handled = true;
                        }
                     } else if (Math.abs(deltaX) <= deltaY / 3) {
                        if (deltaY != 0) {
                            drawCards();
                            handled = true;
                        }
                    }
                }
            } catch (Exception e) {}

            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragging = true;
            dragX = Math.round(e2.getX() - e1.getX());
            dragY = Math.round(e2.getY() - e1.getY());
            // Returning false leaves the touch unconsumed; the drag is only recorded for the
            // ACTION_UP handler.
            return false;
        }
    }
}
