/*
 * Shows one of two HTML pages in a rounded card text view: the deck's about page or a credits
 * page. reloadContent picks the source for the current aboutMode and loads it into the text view,
 * with deckPath as the base folder for its assets. It then labels the mode button with the other
 * page and the action bar with the shown page. onCreate takes aboutMode from the launching intent,
 * lets saved state override it, builds the layout and buttons, and then calls reloadContent; the
 * mode button flips aboutMode and reloads, and onSaveInstanceState keeps the flag across
 * recreation.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Map;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.DrawableIds;
import app.cards.LocaleUtil;
import app.cards.MenuRes;
import app.cards.ResourceIds;
import app.ui.ViewUtils;

import book.BookBuilder;
import book.CardTextView;

/**
 * Registers itself as the CardTextView's link listener, so taps on links in the shown HTML arrive
 * in onLinkClicked.
 */
public class AboutAct extends Activity implements CardTextView.CardTextListener {
    /**
     * True shows the deck description page; false shows the credits page.
     */
    private boolean aboutMode;
    private CardTextView textView;
    private Button buyButton;
    private Button manualButton;
    private Button modeButton;
    /**
     * Asset folder of the loaded content; reloadContent may switch it to the menu asset folder,
     * and the buy button builds its URL from whatever value it holds at click time.
     */
    private String deckPath;

    private void reloadContent()
    {
        String html, credits;
        // Reset to the default deck's folder on every reload, so a fallback to the menu folder
        // from an earlier credits load does not stick.
        Map<?, ?> deckInfo = Assets.getEntry(Assets.getDefaultId("DECK"));
        deckPath = (String) deckInfo.get("path");

        if (aboutMode) {
            html = CardDeck.getCurrentDeck().deckDesc;
            // A deck description containing the ###ABOUT### marker has it replaced by generated
            // about HTML; a description without it is shown as is.
            if (html.indexOf("###ABOUT###") >= 0)
                html = html.replace("###ABOUT###", DeckInfo.buildAboutHtml());
        } else {
            credits = Assets.readAssetText(deckPath, "Credits.html");
            // A deck without its own Credits.html falls back to the credits in the default menu
            // asset, and deckPath follows so relative links resolve against that folder.
            if (credits == null) {
                Map<?, ?> menuInfo = Assets.getEntry(Assets.getDefaultId("MENU"));
                deckPath = (String) menuInfo.get("path");
                credits = Assets.readAssetText(deckPath, "Credits.html");
            }
            // A short file starting with LANGS=" is a redirect rather than content: substring(7)
            // drops that prefix, the text up to the closing quote goes to
            // LocaleUtil.resolveLanguage, and the result picks the file; for example LANGS="en,fr"
            // leads to reading Credits.html.<resolved language> from the same folder. The
            // 1024-character limit keeps long real pages from being tested this way.
            if (credits.length() < 1024 && credits.startsWith("LANGS=\"")) {
                credits = credits.substring(7);
                // Without a closing quote the whole remainder is used as the language list.
                int endp = credits.indexOf('"');
                if (endp >= 0) credits = credits.substring(0, endp);
                String fname = "Credits.html" +
                    "." + LocaleUtil.resolveLanguage(credits);
                credits = Assets.readAssetText(deckPath, fname);
            }
            // Text beginning with %%%BOOK is book markup and is rendered to HTML first; either
            // kind then has its placeholders expanded with this activity.
            String s = credits.startsWith("%%%BOOK") ?
                BookBuilder.render(credits) : credits;
            html = DeckInfo.expandPlaceholders(s, this);
        }

        textView.loadHtml(html, deckPath);
        // modeButton is built only when isCatalog is false; its label names the page a tap will
        // switch to, the opposite of the action bar title set below.
        if (modeButton != null)
            modeButton.setText(aboutMode ?
                getResources().getStringArray(ArrayIds.titles)[8] :
                getString(ResourceIds.aboutTitle));
        getActionBar().setTitle(aboutMode ?
            getString(ResourceIds.aboutTitle) :
            getResources().getStringArray(ArrayIds.titles)[8]);
    }

    @Override
    public void onLinkClicked(String url)
    {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browser);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String mode;

        super.onCreate(savedInstanceState);
        ViewUtils.initScreenSize(this);
        // Only the exact extra value "about" starts in about mode; a missing or different value
        // starts on credits.
        mode = getIntent().getStringExtra("com.misatra.tarot.mode");
        aboutMode = (mode != null && mode.equals("about"));
        // After recreation the saved flag wins over the intent, so a switch made with the mode
        // button is kept.
        if (savedInstanceState != null) {
            aboutMode = savedInstanceState.getBoolean("aboutp", aboutMode);
        }

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        textView = new CardTextView(this, this);
        // Height 1 with weight 1 lets the text view take all the vertical space left after the
        // button row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        int pad = ViewUtils.dpToPx(5);
        textView.setPadding(pad, 2*pad, pad, 2*pad);
        textView.setRadius(ViewUtils.dpToPx(10));
        mainLayout.addView(textView);

        // On large screens and in landscape the buttons sit side by side; otherwise they stack
        // vertically.
        boolean landscape = (ViewUtils.isLargeScreen ||
                             getResources().getConfiguration().orientation ==
                                 Configuration.ORIENTATION_LANDSCAPE);
        if (!TarotApp.isCatalog) {
            LinearLayout buttonLayout = new LinearLayout(this);
            if (!landscape) buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setBackgroundColor(Color.BLACK);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            mainLayout.addView(buttonLayout);
            // One params object is shared by all buttons: in landscape each gets width 1 with
            // weight 1 so they split the row evenly, in portrait each fills the width, and the
            // height is 44 dp in both.
            lp = new LinearLayout.LayoutParams(
                landscape ?
                    1 : LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(44));
            lp.weight = 1;

            // The buy button appears only when the build is none of sampler, multi-deck or store.
            if (!TarotApp.isSampler && !TarotApp.isMultiDeck && !TarotApp.isStore) {
                buyButton = new Button(this);
                buyButton.setBackgroundResource(DrawableIds.buttonBackground);
                buyButton.setPadding(0, 0, 0, 0);
                buyButton.setText(getString(ResourceIds.buyLabel));
                buyButton.setLayoutParams(lp);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check if we have multiple buy names.
                        String names = TarotApp.getStringSetting("buyNames");
                        // More than one comma-separated buy name opens a chooser; with zero or one
                        // name the store page for the current deckPath opens, built as baseURL +
                        // "buy/" + deckPath + "?l=" + locale.
                        if (names != null && names.split(",").length > 1) {
                            DialogFragment fragment = new BuyDeckDialog();
                            fragment.show(getFragmentManager(), "TAG");
                        } else {
                            String locale = LocaleUtil.getLocaleTag();
                            String url = TarotApp.getStringSetting("baseURL") +
                                "buy/" + deckPath + "?l=" + locale;

                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browser);
                        }
                    }
                });
                buttonLayout.addView(buyButton);
            }

            manualButton = new Button(this);
            manualButton.setBackgroundResource(DrawableIds.buttonBackground);
            manualButton.setPadding(0, 0, 0, 0);
            manualButton.setText(getString(ResourceIds.manualLabel));
            manualButton.setLayoutParams(lp);
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AboutAct.this, BookReaderAct.class);
                    // Opens the book reader on the asset with id Manual-BOOK rather than on the
                    // default book.
                    intent.putExtra("com.misatra.tarot.assetid", "Manual-BOOK");
                    startActivity(intent);
                }
            });
            buttonLayout.addView(manualButton);

            modeButton = new Button(this);
            modeButton.setBackgroundResource(DrawableIds.buttonBackground);
            modeButton.setPadding(0, 0, 0, 0);
            modeButton.setLayoutParams(lp);
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aboutMode = !aboutMode;
                    reloadContent();
                }
            });
            buttonLayout.addView(modeButton);
        }

        // reloadContent uses textView and modeButton, so it runs after they are built.
        reloadContent();
        setContentView(mainLayout);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // Replaces the title reloadContent just set: in about mode, sampler, store and catalog
        // builds show the info title instead of the about title. Later toggles go through
        // reloadContent and show the about title again.
        bar.setTitle(aboutMode ?
            getString(TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog ?
                ResourceIds.infoTitle : ResourceIds.aboutTitle) :
            getResources().getStringArray(ArrayIds.titles)[8]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(MenuRes.aboutMenu, menu);
        return true;
    }

    // Handle the menu selections.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // When the home button is pressed, return to the previous page.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the key onCreate reads back, so the page shown survives recreation.
        savedInstanceState.putBoolean("aboutp", aboutMode);
    }

    /**
     * Chooser listing the comma-separated buyNames setting; picking entry n opens entry n of the
     * comma-separated buyURLs setting in a browser.
     */
    public static class BuyDeckDialog extends DialogFragment
     implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dismiss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setCancelable(true);
            setStyle(STYLE_NORMAL, 0);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Which deck are you interested in?");
            // Cancel only dismisses the dialog, through onClick above.
            builder.setNegativeButton("Cancel", this);

            String names = TarotApp.getStringSetting("buyNames");
            String[] items = names.split(",");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String buyUrls = TarotApp.getStringSetting("buyURLs");
                    if (buyUrls == null) return;
                    String[] urls = buyUrls.split(",");
                    // Names and URLs are matched by index alone; a name without a matching URL, or
                    // a missing URL setting, does nothing.
                    if (which >= 0 && which < urls.length) {
                        Intent browser = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(urls[which]));
                        getActivity().startActivity(browser);
                    }
                }
            });
            return builder.create();
        }
    }
}
