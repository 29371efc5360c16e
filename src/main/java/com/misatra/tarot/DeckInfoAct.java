/*
 * Shows an HTML info page in a CardTextView, either for one person or for one deck. In person mode
 * the page has the person's bio, followed by every deck found for that person as author or artist.
 * In deck mode it has the deck's details, followed by its sample card images. Mode and name come
 * from the launching intent, or from saved state after a restart. renderPage also sets the base
 * path used for relative links. Link clicks open web URLs in a viewer, or open card thumbnails in
 * CardDetailAct.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import app.cards.CardDeck;
import app.cards.DeckIds;
import app.cards.DeckInfo;
import app.cards.MenuRes;

import book.CardTextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.ViewUtils;

public class DeckInfoAct extends Activity implements CardTextView.CardTextListener {
  private CardTextView readerView;
  /**
   * personMode and name are the whole page state: they are saved in onSaveInstanceState and read
   * back in onCreate.
   */
  private boolean personMode;
  private String name, path;

  //----------------------------------------------------------------------------

  private void renderPage() {
    StringBuilder html = new StringBuilder();
    html.append("<!DOCTYPE html><html><head>\n");
    html.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
    html.append("</head><body>\n\n");

    if (personMode) {
      HashMap<String, String> person = DeckInfo.getPerson(name);
      if (person == null) {
        html.append("Unknown person: ").append(name);
        // With no person found, the page is just the error line, and relative links resolve
        // against "./".
        path = "./";
      } else {
        html.append("&nbsp;<br>\n\n");
        // The bio value is appended as it is, so any markup in it becomes part of the page.
        html.append(person.get("bioKey"));
        path = person.get("path");

        ArrayList<HashMap<String, String>> decks = DeckInfo.findByAuthorOrArtist(name);
        html.append("<div><hr></div>&nbsp;<br>\n\n");
        html.append("<h2 style=\"text-align:center;\">Decks with ").append(name).append("</h2>\n\n");
        for (HashMap<String, String> deck : decks) {
          DeckInfo.appendDeckHtml(deck, html, false);
          html.append("&nbsp;<br>\n\n");
        }
      }
    } else {
      HashMap<String, String> deck = DeckInfo.getDeck(name);
      // Deck mode expects the deck to exist: getDeck's result is used without a null check, here
      // and again for the title in onCreate.
      path = deck.get("path");
      html.append("&nbsp;<br>\n");
      DeckInfo.appendDeckHtml(deck, html, true);

      CardDeck cd = CardDeck.forName(DeckIds.deckId(deck.get("id")));
      if (cd != null && cd.getSampleCount() > 0) {
        html.append("<p style=\"text-align:center;\">\n");
        // One thumbnail per card index below getSampleCount. Outside store and catalog builds each
        // is wrapped in a "#index" link that onLinkClicked turns back into a card offset.
        for (int i=0; i < cd.getSampleCount(); i++) {
          // Store and catalog builds show thumbnails without links, so a tap on a card opens
          // nothing there.
          if (!TarotApp.isStore && !TarotApp.isCatalog)
            html.append("<a href=\"#").append(i).append("\">");
          html.append("<img src=\"").append(cd.getCardLabel(i, false)).
                  append("\" alt=\"").append(cd.getCardName(i)).append("\">");
          html.append((TarotApp.isStore || TarotApp.isCatalog) ? "\n" : "</a>\n");
        }
        html.append("</p>\n\n");
      }
    }

    html.append("</body></html>\n");
    // path is the base that relative image sources such as the card labels resolve against.
    readerView.loadHtml(html.toString(), path);
  }

  //----------------------------------------------------------------------------

  @Override
  public void onLinkClicked(String href) {
    Intent i;
    // Only http and https links go to the outside viewer.
    if (href.startsWith("http://") || href.startsWith("https://")) {
      // Some outside link.
      i = new Intent("android.intent.action.VIEW", Uri.parse(href));
    } else if (!personMode && href.startsWith("#") && href.length() > 1 &&
            Character.isDigit(href.charAt(1))) {
      // Card image.
      i = new Intent(this, CardDetailAct.class);
      i.putExtra("com.misatra.tarot.deckid", DeckIds.deckId(name));
      // A "#" link followed by a digit becomes a card offset; for example, "#12" opens offset 12
      // of this deck. Person pages never build these links, and a bare "#" is ignored.
      i.putExtra("com.misatra.tarot.offset", Integer.parseInt(href.substring(1)));
    } else {
      // Something we don't expect.
      return;
    }
    startActivity(i);
  }

  //----------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtils.initScreenSize(this);
    Intent i = getIntent();

    String mode = i.getStringExtra("com.misatra.tarot.mode");
    personMode = (mode != null && mode.equals("person"));
    name = i.getStringExtra("com.misatra.tarot.name");

    if (savedInstanceState != null) {
      personMode = savedInstanceState.getBoolean("personp", personMode);
      // Saved state takes priority over the intent; if no name was stored, getString gives null.
      name = savedInstanceState.getString("name");
    }

    LinearLayout outerLayout = new LinearLayout(this);
    outerLayout.setOrientation(LinearLayout.VERTICAL);

    readerView = new CardTextView(this, this);
    // A height of 1 with weight 1 lets the reader take all the vertical space in the column.
    LinearLayout.LayoutParams rvParams =
            new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
    rvParams.weight = 1;
    readerView.setLayoutParams(rvParams);
    int space = ViewUtils.dpToPx(5);
    readerView.setPadding(space, space * 2, space, space * 2);
    readerView.setRadius(ViewUtils.dpToPx(10));
    outerLayout.addView(readerView);
    // The page is built before the layout is attached, so the reader already has its content when
    // it first appears.
    renderPage();
    setContentView(outerLayout);

    ActionBar ab = getActionBar();
    ab.setDisplayHomeAsUpEnabled(true);

    String title = personMode ? name :
            (String)DeckInfo.getDeck(name).get("title");
    ab.setTitle(title);
  }

  //----------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(MenuRes.deckInfo, menu);
    return true;
  }

  //----------------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  //----------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("personp", personMode);
    // The keys must match the ones onCreate reads back.
    savedInstanceState.putString("name", name);
  }

}
