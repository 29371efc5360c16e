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
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.DeckInfo;
import app.cards.IdRes;
import app.cards.MenuRes;
import app.cards.ResourceIds;

import book.CardTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.ui.GestureTouchListener;
import app.ui.RoundBarView;
import app.ui.ViewUtils;

/**
 * Shows a saved reading as a scrollable layout containing all its data.
 */
public class JournalDetailAct extends Activity implements GestureTouchListener.GestureCallback {
    private AbsoluteLayout contentLayout;
    private RoundBarView paperView;
    private ArrayList readings; // of HashMap
    private SpreadSession reading;
    private SpreadSession tappedReading; // the reading whose spread or card itemAt last hit
    private boolean viewOnly;
    private String journalText;
    private int viewWidth;
    private int viewHeight;
    private int contentHeight;
    private volatile float scrollOffset;
    /**
     * The region kept laid out reaches twice this value past each edge of the view.
     */
    private int preloadMargin; // number of pixels to render above and below
    private ArrayList entryMaps; // of HashMap
    /**
     * The top of each entry in content pixels. Index i + 1 holds entry i's bottom, and the list
     * grows by one each time an entry is measured.
     */
    private ArrayList entryOffsets; // of Integer
    private ArrayList entryViews; // of ArrayList of View
    /**
     * 0 no views, 1 views attached, 2 built and waiting to be attached, 3 waiting to be detached.
     */
    private ArrayList entryStates; // of Integer
    LayoutTask layoutTask;

    /**
     * Position the background paper view to match the scroll offset.
     * Shrink the size of the paper if it would go off-screen.
     */
    private void updateLayoutParams() {
        // The paper height is held between viewHeight and viewHeight plus two margins. Example
        // with a 20 px margin, viewHeight 1000, contentHeight 3000 and offset 500: remaining is
        // 1500, so top is 480 and height is 1040, covering 480 to 1520 around the visible 500 to
        // 1500.
        int visibleMargin = ViewUtils.dpToPx(20);
        int height = contentHeight;
        if (height < viewHeight) {
            height = viewHeight;
        }
        if (height > viewHeight + visibleMargin + visibleMargin) {
            height = viewHeight + visibleMargin + visibleMargin;
        }
        int offset = (int) (scrollOffset + 0.5);
        int top;
        if (offset < visibleMargin) {
            top = -offset;
        } else {
            int remaining = contentHeight - offset - viewHeight;
            if (remaining < visibleMargin) {
                if (offset < 0) {
                    top = 0;
                } else {
                    // This equals contentHeight minus height, so near the end the paper's lower
                    // edge lines up with the end of the content.
                    top = offset + viewHeight + remaining - height;
                }
            } else {
                top = offset - visibleMargin;
            }
        }
        ViewGroup.LayoutParams params = new AbsoluteLayout.LayoutParams(
                viewWidth, height, 0, top);
        paperView.setLayoutParams(params);
    }

    /**
     * Build a list of all the readings' entries, for displaying in the scrolling layout.
     * Each entry is a HashMap with the key "kind", having one of the following values:
     * "question" - question text
     * "date" - Date
     * "name" - name of the spread
     * "reading" - the reading, for an image of the whole spread
     * "card" - info for a single card, with the slot as "value" and the "reading"
     * "journal" - journal text
     *
     * @param readings Array of HashMap: Complete list of reading data representing one day
     * @param reading  A current open reading, if this is the active day
     * @return A list of entry objects as above
     */
    public static ArrayList buildEntries(ArrayList readings, SpreadSession reading) {
        // Within each record, entries follow the order question, date, name, reading, cards,
        // journal. A record with no question, date or journal text contributes fewer entries.
        ArrayList entries = new ArrayList();
        for (HashMap rec : (ArrayList<HashMap>) readings) {
            String question = (String) rec.get("question");
            if (question != null && question.length() > 0) {
                HashMap entry = new HashMap();
                entry.put("kind", "question");
                entry.put("value", question);
                entries.add(entry);
            }
            Date date = (Date) rec.get("thisDate");
            if (date != null) {
                HashMap entry = new HashMap();
                entry.put("kind", "date");
                entry.put("value", date);
                entries.add(entry);
            }
            Boolean isBlank = (Boolean) rec.get("spreadIsNull");
            // A record without the spreadIsNull flag counts as having a spread.
            if (isBlank == null || isBlank == false) {
                SpreadSession session;
                // An open reading stands only for its own settings map; every other record is
                // shown through a session built from its own map.
                if (reading != null && rec == reading.settings) {
                    session = reading;
                } else {
                    session = new SpreadSession(rec);
                }
                HashMap entry = new HashMap();
                entry.put("kind", "name");
                entry.put("value", session.getSpread().getTitle());
                entries.add(entry);
                entry = new HashMap();
                entry.put("kind", "reading");
                entry.put("value", session);
                entries.add(entry);
                for (int slot = 0; slot < session.getSpread().getSlotCount(); slot++) {
                    // Slots whose card id is -2 get no card entry. Slots with -1 or any real id
                    // do.
                    if (session.getSpread().getCardId(slot) >= -1) {
                        entry = new HashMap();
                        entry.put("kind", "card");
                        entry.put("value", slot);
                        entry.put("reading", session);
                        entries.add(entry);
                    }
                }
            }
            String text = (String) rec.get("journalText");
            if (text != null && text.length() > 0) {
                HashMap entry = new HashMap();
                entry.put("kind", "journal");
                entry.put("value", text);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Generate the views and layout parameters of an entry at index i.
     * The views are added to the temporary views array.
     * Return the bottom of the entry, which is where the next entry starts.
     */
    private int layoutEntry(int i, ArrayList views) {
        // Entry i needs its own top already in entryOffsets. Out of range, 0 is returned as the
        // bottom.
        if (i < 0 || i >= entryOffsets.size()) {
            return 0;
        }
        HashMap entry = (HashMap) entryMaps.get(i);
        int top = (Integer) entryOffsets.get(i);
        int height;
        View view;
        String type = (String) entry.get("kind");
        if (type.equals("date")) {
            long timestamp = ((Date) entry.get("value")).getTime();
            // The date with year and the time are formatted separately and joined with a comma.
            String date = DateUtils.formatDateTime(this, timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) +
                    ", " + DateUtils.formatDateTime(this, timestamp, DateUtils.FORMAT_SHOW_TIME);
            String text = String.format(TarotApp.getAppResources().getString(ResourceIds.dateText), date);
            view = createTextView(text, top);
            height = view.getLayoutParams().height;
            views.add(view);
        } else if (type.equals("question")) {
            String text = String.format(TarotApp.getAppResources().getString(ResourceIds.journalQuestion),
                    (String) entry.get("value"));
            view = createTextView(text, top);
            height = view.getLayoutParams().height;
            views.add(view);
        } else if (type.equals("name")) {
            String text = String.format(TarotApp.getAppResources().getString(ResourceIds.spreadName),
                    (String) entry.get("value"));
            view = createTextView(text, top);
            height = view.getLayoutParams().height;
            views.add(view);
        } else if (type.equals("reading")) {
            SpreadSession reading = (SpreadSession) entry.get("value");
            // height starts as the 5 dp top plus 5 dp bottom padding and then gains the spread
            // height. The bitmap is 20 dp narrower than the view, matching the 10 dp side padding.
            height = ViewUtils.dpToPx(10);
            ImageView imageView = new ImageView(this);
            imageView.setPadding(height, height / 2, height, height / 2);
            Bitmap spreadImage;
            int spreadHeight = ViewUtils.dpToPx(ViewUtils.isLargeScreen ? 340 : 260);
            int clothColor = ViewUtils.parseHexColor((String)
                    Assets.getEntry((String) reading.settings.get("clothID")).get("color"));
            spreadImage = reading.getSpread().renderToBitmap(reading.getDeck(),
                    viewWidth - ViewUtils.dpToPx(20), spreadHeight, -1, TarotApp.getColorSetting("paperColor"), clothColor, false);
            height += spreadHeight;
            imageView.setImageBitmap(spreadImage);
            AbsoluteLayout.LayoutParams imageParams = new AbsoluteLayout.LayoutParams(
                    viewWidth, height, 0, top);
            imageView.setLayoutParams(imageParams);
            views.add(imageView);
        } else if (type.equals("card")) {
            SpreadSession reading = (SpreadSession) entry.get("reading");
            Integer slot = (Integer) entry.get("value");
            if (slot == null) {
                slot = 0;
            }
            int slotCardID = reading.getSpread().getCardId(slot);
            int faceUpCardID;
            // A slot without a card is drawn as id -2, a face-down card as -1, and only a face-up
            // card as its own id. The same id picks the image, name and text.
            if (slotCardID < 0) {
                faceUpCardID = -2;
            } else {
                boolean isFaceUp = reading.getSpread().isShowing(slot);
                if (isFaceUp) {
                    faceUpCardID = slotCardID;
                } else {
                    faceUpCardID = -1;
                }
            }
            Boolean useReversals = (Boolean) reading.settings.get("reversals");
            if (useReversals == null) {
                useReversals = false;
            }
            // Reversal is shown only when the setting is on and the card is face up. A missing
            // setting counts as off.
            boolean isReversed = (useReversals && faceUpCardID >= 0 &&
                    reading.getSpread().isReversed(slot));
            ImageView imageView = new ImageView(this);
            Point maxCardSize = reading.getDeck().getCardPoint(ViewUtils.dpToPx(120));
            Point paneSize = new Point(ViewUtils.dpToPx(80), ViewUtils.dpToPx(120));
            // The card image is fitted into an 80 by 120 dp pane while keeping the deck's aspect
            // ratio.
            float bestScale = ViewUtils.containScale(maxCardSize, paneSize);
            imageView.setImageBitmap(reading.getDeck().getCardBitmap(faceUpCardID, ViewUtils.dpToPx(120)));
            if (isReversed) {
                imageView.setRotation(180f);
            }
            AbsoluteLayout.LayoutParams imageParams = new AbsoluteLayout.LayoutParams(
                    (int) (maxCardSize.x * bestScale + 0.5f),
                    (int) (maxCardSize.y * bestScale + 0.5f),
                    ViewUtils.dpToPx(10),
                    top + ViewUtils.dpToPx(5));
            imageView.setLayoutParams(imageParams);
            views.add(imageView);
            // minHeight is the image height plus its 5 dp top offset and 5 dp below it. It is the
            // least height this entry may take.
            int minHeight = (int) (maxCardSize.y * bestScale + ViewUtils.dpToPx(10) + 0.5f);

            CardTextView textView = new CardTextView(this);
            int pad = ViewUtils.dpToPx(5);
            textView.setPadding(0, pad, 0, pad);
            textView.setDefaultWidth(viewWidth - ViewUtils.dpToPx(30) -
                    (int) (maxCardSize.x * bestScale));
            String cardHeading = "<p><b>" + reading.getSpread().getSlotTitle(slot) + "<br />" +
                    reading.getDeck().getCardName(faceUpCardID) + " " +
                    (useReversals && faceUpCardID >= 0 ?
                            (isReversed ? TarotApp.getAppResources().getString(ResourceIds.reversed) :
                                    TarotApp.getAppResources().getString(ResourceIds.upright)) : "")
                    + "</b></p>";
            textView.setContent(DeckInfo.expandPlaceholders(cardHeading +
                    reading.getDescription().getShortText(faceUpCardID), this),
                    reading.getDescription().getCardSource(faceUpCardID));
            // The text starts 10 dp right of the image, which sits 10 dp from the left, and ends
            // 10 dp before the right edge. height is assigned here from the text's total height
            // and raised to minHeight below if the image is taller.
            textView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    viewWidth - ViewUtils.dpToPx(30) - (int) (maxCardSize.x * bestScale),
                    height = textView.getTotalHeight(),
                    ViewUtils.dpToPx(20) + (int) (maxCardSize.x * bestScale),
                    top));
            views.add(textView);
            if (height < minHeight) {
                height = minHeight;
            }
        } else if (type.equals("journal")) {
            String text = String.format(TarotApp.getAppResources().getString(ResourceIds.journalText),
                    (String) entry.get("value"));
            view = createTextView(text, top);
            height = view.getLayoutParams().height;
            views.add(view);
        } else {
            // An unknown kind still gets a text entry, so every entry yields a bottom and the
            // chain of offsets continues.
            String text = "Unknown: " + type;
            view = createTextView(text, top);
            height = view.getLayoutParams().height;
            views.add(view);
        }
        return top + height;
    }

    /**
     * Build formatted HTML for an entire set of readings, or for one currently open reading,
     * with header and footer links naming the deck.
     */
    public static String buildJournalHtml(ArrayList readings, SpreadSession reading,
                                          boolean imagesAsSvg) {
        String format;
        StringBuilder html = new StringBuilder(20 * 1024);
        String deck = CardDeck.getCurrentDeck().deckDir;
        boolean isFirst = true;
        for (HashMap rec : (ArrayList<HashMap>) readings) {
            html.append("<p>");
            String question = (String) rec.get("question");
            if (question != null && question.length() > 0) {
                format = TarotApp.getAppResources().getString(ResourceIds.journalQuestionHTML);
                // The question and journal text are escaped. Deck description text below is
                // appended as HTML.
                html.append(String.format(format, escapeHtml(question)));
            }
            // The footer link goes in only once, after the first record's question, however many
            // records follow.
            if (isFirst) {
                format = TarotApp.getAppResources().getString(ResourceIds.journalFooterHTML);
                html.append(String.format(format, TarotApp.getStringSetting("baseURL"), deck, FeedbackAct.getDeckName()));
                isFirst = false;
            }

            Boolean isBlank;
            isBlank = (Boolean) rec.get("spreadIsNull");
            if (isBlank != null && isBlank) {
                html.append("</p>\n\n");
            } else {
                SpreadSession session;
                if (reading != null && rec == reading.settings) {
                    session = reading;
                } else {
                    session = new SpreadSession(rec);
                }
                Point maxCardSize = session.getDeck().getCardPoint(190);
                Point cardContainSize = new Point(190, 190);
                float bestScale = ViewUtils.containScale(maxCardSize, cardContainSize);
                Point paperMaxSize = new Point((int) (maxCardSize.x * bestScale),
                        (int) (maxCardSize.y * bestScale));

                Boolean useReversals = (Boolean) session.settings.get("reversals");
                if (useReversals == null) {
                    useReversals = false;
                }
                format = TarotApp.getAppResources().getString(ResourceIds.spreadNameHTML);
                html.append(String.format(format, session.getSpread().getTitle()));
                Date usedDate;
                usedDate = (Date) session.settings.get("thisDate");
                if (usedDate != null) {
                    format = TarotApp.getAppResources().getString(ResourceIds.cardJournalDateHTML);
                    html.append(String.format(format, usedDate));
                }
                html.append("</p><br>\n\n");

                // A spread with no slots gets a blank-spread note instead of card sections.
                if (session.getSpread().getSlotCount() < 1) {
                    html.append("<p>");
                    html.append(TarotApp.getAppResources().getString(ResourceIds.spreadBlankHTML));
                    html.append("</p><br clear=all>\n\n");
                }
                for (int slot = 0; slot < session.getSpread().getSlotCount(); slot++) {
                    int cardID = session.getSpread().getCardId(slot);
                    int faceUpCardID;
                    // Slots holding -2 are left out, as in buildEntries. A -1 slot is described as
                    // id -2 and a face-down card as -1.
                    if (cardID == -2) {
                        continue;
                    }
                    if (cardID == -1) {
                        faceUpCardID = -2;
                    } else {
                        Boolean isFaceUp = session.getSpread().isShowing(slot);
                        if (isFaceUp) {
                            faceUpCardID = cardID;
                        } else {
                            faceUpCardID = -1;
                        }
                    }
                    Boolean isReversed;
                    isReversed = session.getSpread().isReversed(slot);
                    String cardHeading = "<p><b>" + session.getSpread().getSlotTitle(slot) +
                            "<br />\n" + session.getDeck().getCardName(faceUpCardID) + " " +
                            (useReversals && faceUpCardID >= 0 ? (isReversed ?
                                    TarotApp.getAppResources().getString(ResourceIds.reversed) : TarotApp.getAppResources().getString(ResourceIds.upright)) : "")
                            + "</b></p>\n";
                    html.append(cardHeading);
                    // Only image tags carrying alt text are changed in the description, each
                    // replaced by that text.
                    html.append(stripImageAlts(session.getDescription().getShortText(faceUpCardID)));
                    html.append("<br clear=all><br>\n\n");
                }
            }
            String text = (String) rec.get("journalText");
            if (text != null && text.length() > 0) {
                format = TarotApp.getAppResources().getString(ResourceIds.cardJournalHTML);
                html.append(String.format(format, escapeHtml(text)));
            }
        }

        // The closing footer fills two of its placeholders with baseURL.
        format = TarotApp.getAppResources().getString(ResourceIds.journalFooterHTML2);
        html.append(String.format(format, TarotApp.getStringSetting("baseURL"), deck, FeedbackAct.getDeckName(),
                TarotApp.getStringSetting("baseURL")));
        return html.toString();
    }

    private View createTextView(String message, int top) {
        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        int pad = ViewUtils.dpToPx(10);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        textView.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = textView.getMeasuredHeight();
        textView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                viewWidth, measuredHeight, 0, top));
        return textView;
    }

    /**
     * This expects the entry list from buildEntries, not raw records. It returns the value of the
     * first "date" entry, or null if no record had thisDate.
     */
    private Date findEntryDate(ArrayList entries) {
        for (HashMap entry : (ArrayList<HashMap>) entries) {
            if ("date".equals(entry.get("kind"))) {
                return (Date) entry.get("value");
            }
        }
        return null;
    }

    /**
     * Email all readings and an image of the spread.
     */
    public static void shareAsEmail(Context context, ArrayList readings, SpreadSession reading) {
        // reading must be non-null, because its deck, settings and spread are used throughout. Any
        // exception, including a failed file write, ends in the noMail toast.
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            String cardJournal;
            if (reading.getDeck().isJpDeck()) {
                cardJournal = TarotApp.getAppResources().getString(ResourceIds.cardJournalJP);
            } else if (reading.getDeck().isJmDeck()) {
                cardJournal = TarotApp.getAppResources().getString(ResourceIds.cardJournalJM);
            } else if (reading.getDeck().isJaDeck()) {
                cardJournal = TarotApp.getAppResources().getString(ResourceIds.cardJournalJA);
            } else {
                cardJournal = TarotApp.getAppResources().getString(ResourceIds.cardJournalJ);
            }
            String format = TarotApp.getAppResources().getString(ResourceIds.emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(format, cardJournal));
            // Without a day's records, the open reading's settings map becomes the only record.
            if (readings == null) {
                readings = new ArrayList();
                readings.add(reading.settings);
            }
            String html = buildJournalHtml(readings, reading, false);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));

            // Save a copy of the card spread.
            Bitmap bitmap;
            int clothColor = ViewUtils.parseHexColor((String)
                    Assets.getEntry((String) reading.settings.get("clothID")).get("color"));
            bitmap = reading.getSpread().renderToBitmap(
                    reading.getDeck(), 640, 480, -1, -1, clothColor, true);
            // The spread is written as a 640 by 480 JPEG at quality 50 to the root of external
            // storage, replacing any earlier file of that name, and attached by file URI.
            String root = Environment.getExternalStorageDirectory().toString();
            File dir = new File(root);
            File file = new File(dir, TarotApp.getAppResources().getString(ResourceIds.cardJournalA) + ".jpg");
            OutputStream stream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
            context.startActivity(Intent.createChooser(emailIntent,
                    TarotApp.getAppResources().getString(ResourceIds.sendMail)));
        } catch (Exception e) {
            Toast.makeText(context, TarotApp.getAppResources().getString(ResourceIds.noMail),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Export an image of the spread.
     */
    public static void shareAsImage(Context context, ArrayList readings, SpreadSession reading) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/jpeg");

            // Save a copy of the card spread.
            Bitmap bitmap;
            // With no reading, the chooser opens with no attachment.
            if (reading != null) {
                int clothColor = ViewUtils.parseHexColor((String)
                        Assets.getEntry((String) reading.settings.get("clothID")).get("color"));
                bitmap = reading.getSpread().renderToBitmap(
                        reading.getDeck(), 640, 480, -1, -1, clothColor, true);
                String root = Environment.getExternalStorageDirectory().toString();
                File dir = new File(root);
                File file = new File(dir, TarotApp.getAppResources().getString(ResourceIds.cardJournalA) + ".jpg");
                OutputStream stream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    stream.flush();
                } finally {
                    stream.close();
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            context.startActivity(
                    Intent.createChooser(emailIntent, TarotApp.getAppResources().getString(ResourceIds.sendMail)));
        } catch (Exception e) {
            Toast.makeText(context, TarotApp.getAppResources().getString(ResourceIds.noSave),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Share as plain text (basically HTML, with all the bells&whistles removed).
     * NOTE this must be a static method, so we have to pass the context reference
     * in from the activity.
     */
    public static void shareAsText(Context context, ArrayList readings, SpreadSession reading) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // Without a day's records, the open reading's settings map becomes the only record, so
            // reading must be non-null.
            if (readings == null) {
                readings = new ArrayList();
                readings.add(reading.settings);
            }
            String html = buildJournalHtml(readings, reading, false);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));
            context.startActivity(
                    Intent.createChooser(emailIntent, TarotApp.getAppResources().getString(ResourceIds.sendMail)));
        } catch (Exception e) {
            Toast.makeText(context, TarotApp.getAppResources().getString(ResourceIds.noSave),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Escape <, > and & for HTML, keep runs of spaces with &nbsp; and turn line breaks into <br>.
     */
    private static String escapeHtml(String html) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < html.length(); i++) {
            char tok = html.charAt(i);
            switch (tok) {
                case '<': {
                    result.append("&lt;");
                    break;
                }
                case '>': {
                    result.append("&gt;");
                    break;
                }
                case '&': {
                    result.append("&amp;");
                    break;
                }
                case ' ': {
                    // Two spaces in a row become "&nbsp; " so HTML keeps the run. For "a   b" the
                    // result is "a&nbsp;  b".
                    if (i + 1 < html.length() && html.charAt(i + 1) == ' ') {
                        result.append("&nbsp; ");
                        ++i;
                    } else {
                        result.append(' ');
                    }
                    break;
                }
                case '\n': {
                    result.append("<br>\n");
                    break;
                }
                case '\r': {
                    // CR LF counts as a single break, and a lone CR is a break as well.
                    if (i + 1 < html.length() && html.charAt(i + 1) == '\n') {
                        ++i;
                    }
                    result.append("<br>\n");
                    break;
                }
                default: {
                    result.append(tok);
                }
            }
        }
        return result.toString();
    }

    /**
     * Replace each <img> tag that has an alt attribute with its alt text.
     */
    private static String stripImageAlts(String html) {
        // Example: a<img src="s.png" alt="Sun">b becomes aSunb. Tags without alt are kept as they
        // are.
        int imageOffset = html.indexOf("<img ");
        if (imageOffset < 0) {
            return html;
        }
        StringBuilder builder = new StringBuilder(html);
        while (imageOffset >= 0) {
            int imageClose = builder.indexOf(">", imageOffset);
            // An unterminated tag ends the scan, and any later tags stay unchanged.
            if (imageClose < 0) {
                break;
            }
            ++imageClose;
            int altOffset = builder.indexOf("alt=\"", imageOffset);
            // The alt attribute must come before this tag's closing '>'. Otherwise the tag is left
            // as it is.
            if (altOffset >= 0 && altOffset < imageClose) {
                // Deletes from "<img " through alt=", then moves imageClose back by the number of
                // characters removed so it still points just past '>'.
                builder.delete(imageOffset, altOffset += 5);
                imageClose -= altOffset - imageOffset;
                // The next quote ends the alt text. Everything from it through '>' is deleted,
                // leaving only the alt text where the tag was.
                altOffset = builder.indexOf("\"", imageOffset);
                if (altOffset >= 0 && altOffset < imageClose) {
                    builder.delete(altOffset, imageClose);
                }
            }
            // The search resumes one character later, so a tag left untouched is not found again.
            ++imageOffset;
            imageOffset = imageOffset < builder.length() ?
                    builder.indexOf("<img ", imageOffset) : -1;
        }
        return builder.toString();
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public boolean canRotate(int i) {
        return false;
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public int itemAt(int x, int y) {
        int index;
        // y arrives relative to the screen. Adding the rounded scroll offset turns it into a
        // content position that can be compared with entryOffsets.
        y += (int) (scrollOffset + 0.5f);
        // The loop stops at the first entry starting below y, so index - 1 is the entry containing
        // y. A y beyond the last known bottom gives an index past entryMaps.size(), which falls
        // through to 1.
        synchronized (entryOffsets) {
            for (index = 0; index < entryOffsets.size(); ++index) {
                int entryTop = (Integer) entryOffsets.get(index);
                if (y < entryTop) {
                    break;
                }
            }
        }
        // The return codes are 1 for anything but a spread or card, 2 for the spread image, and 3
        // plus the slot for a card. onSingleTap reads them the same way.
        if (index > 0 && index <= entryMaps.size()) {
            String type = (String) ((HashMap) entryMaps.get(index - 1)).get("kind");
            if (type.equals("reading")) {
                tappedReading = (SpreadSession) ((HashMap) entryMaps.get(index - 1)).get("value");
                return 2;
            } else if (type.equals("card")) {
                tappedReading = (SpreadSession) ((HashMap) entryMaps.get(index - 1)).get("reading");
                return 3 + (Integer) ((HashMap) entryMaps.get(index - 1)).get("value");
            }
        }
        return 1;
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onSwipe(int item, int direction) {
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onSingleTap(int index) {
        // Tapping the spread opens the reading table only for an editable day. Card taps open the
        // detail for slot index - 3 of the tapped reading in either mode.
        if (index == 2 && viewOnly == false) {
            Intent intent = new Intent(this, ReadingTableAct.class);
            intent.putExtra("com.misatra.tarot.reading", tappedReading.toMap());
            startActivity(intent);
        } else if (index >= 3) {
            Intent intent = new Intent(this, CardDetailAct.class);
            intent.putExtra("com.misatra.tarot.reading", tappedReading.toMap());
            intent.putExtra("com.misatra.tarot.slot", index - 3);
            if (journalText != null) {
                intent.putExtra("com.misatra.tarot.journal", journalText);
            }
            startActivity(intent);
        }
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onScale(int item, float dx, float dy, float scale) {
        onPan(item, dx, dy);
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onRotate(int i, float rotation) {
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onScaleEnd(int i) {
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onPan(int item, float dx, float dy) {
        // The upper clamp comes first, so when the content is shorter than the view the offset
        // ends at 0 and never goes negative.
        scrollOffset -= dy;
        if (scrollOffset > contentHeight - viewHeight) {
            scrollOffset = contentHeight - viewHeight;
        }
        if (scrollOffset < 0f) {
            scrollOffset = 0f;
        }
        contentLayout.setScrollY((int) (scrollOffset + 0.5f));
        updateLayoutParams();
        // Only one LayoutTask runs at a time. A running task picks up the new offset when its pass
        // ends, and the field is cleared on the UI thread in onPostExecute or onCancelled.
        if (layoutTask == null) {
            layoutTask = new LayoutTask();
            layoutTask.execute(0);
        }
    }

    /**
     * @see GestureTouchListener.GestureCallback
     */
    @Override
    public void onDoubleTap(int i) {
    }

    /**
     * Sub-activity is returning.
     * This can be a new additional note or a new journal note.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            String key = data.getStringExtra("com.misatra.tarot.key");
            // Key "journal" replaces the journal text that is passed back to the caller on Up. Key
            // "additional" saves a new session holding the note.
            if (key.equals("journal")) {
                String text = data.getStringExtra("com.misatra.tarot.text");
                if (text != null) {
                    journalText = text;
                }
            }
            if (key.equals("additional")) {
                String text = data.getStringExtra("com.misatra.tarot.text");
                if (text != null && text.length() > 0) {
                    // Record a new session with the additional text.
                    SpreadSession session = new SpreadSession();
                    // The new session carries the day's first date as originalDate and the current
                    // time as thisDate.
                    Date entryDate = findEntryDate(entryMaps);
                    session.settings.put("originalDate", entryDate);
                    session.settings.put("thisDate", new java.util.Date());
                    session.settings.put("journalText", text);
                    session.save();

                    // Restart the layout to get a new entry. onCancelled cannot run while this
                    // waits, so the wait is for the task's lock, which a pass holds until it stops.
                    if (layoutTask != null) {
                        layoutTask.cancel(false);
                        synchronized (layoutTask) {
                        }
                    }
                    // removeAllViews also drops the paper, so it is added back first and stays
                    // behind the entries.
                    contentLayout.removeAllViews();
                    contentLayout.addView(paperView);
                    readings = Journal.getInstance().getEntriesForDate(entryDate);
                    // The lists are rebuilt as in onCreate, so layout starts again from the first
                    // entry and includes the new note.
                    entryMaps = buildEntries(readings, reading);
                    entryOffsets = new ArrayList();
                    entryOffsets.add(ViewUtils.dpToPx(5));
                    entryViews = new ArrayList();
                    entryStates = new ArrayList();
                    for (int i = 0; i < entryMaps.size(); ++i) {
                        entryViews.add(new ArrayList());
                        entryStates.add(0);
                    }
                    layoutTask = new LayoutTask();
                    layoutTask.execute(0);
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.initScreenSize(this);

        // Get a reference to the journal entry.
        Intent intent = getIntent();
        Date pickedDate = (Date) intent.
                getSerializableExtra("com.misatra.tarot.date");
        // A date means an editable day: all its records are shown and the first one becomes the
        // open reading. A single reading map means view-only mode.
        if (pickedDate != null) {
            readings = Journal.getInstance().getEntriesForDate(pickedDate);
            reading = new SpreadSession((HashMap) readings.get(0));
        } else {
            HashMap readingMap = (HashMap) intent.
                    getSerializableExtra("com.misatra.tarot.reading");
            if (readingMap != null) {
                readings = new ArrayList();
                readings.add(readingMap);
                reading = new SpreadSession(readingMap);
                viewOnly = true;
            } else {
                Log.e("JournalDetail", "Nothing to display!");
            }
        }
        journalText = intent.
                getStringExtra("com.misatra.tarot.journal");

        // Configure the content layout.
        contentLayout = new AbsoluteLayout(this);
        contentLayout.setBackgroundColor(0xff000000);
        contentLayout.setOnTouchListener(new GestureTouchListener(this));
        setContentView(contentLayout);
        scrollOffset = 0f;

        // Add the round-bar background.
        paperView = new RoundBarView(this);
        paperView.setRadius(ViewUtils.dpToPx(20));
        paperView.setColor(TarotApp.getColorSetting("paperColor"));
        contentLayout.addView(paperView);

        // Prepare to generate entry views as needed when layout or scrolling occurs.
        entryMaps = buildEntries(readings, reading);
        entryOffsets = new ArrayList();
        // entryOffsets starts with only the first entry's top, 5 dp down. It ends with one more
        // element than entryMaps once every entry has been measured.
        entryOffsets.add(ViewUtils.dpToPx(5));
        entryViews = new ArrayList();
        entryStates = new ArrayList();
        // entryViews and entryStates have one slot per entry from the start, unlike entryOffsets.
        for (int i = 0; i < entryMaps.size(); ++i) {
            entryViews.add(new ArrayList());
            entryStates.add(0);
        }

        // Trigger an asynchronous task to build views if they're needed for what's shown.
        // This waits to run until the view's dimensions have been set.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Sizes are zero until the first layout pass, so the first LayoutTask
                        // starts here. The listener removes itself, so this runs once.
                        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        viewWidth = contentLayout.getWidth();
                        viewHeight = contentLayout.getHeight();
                        // Together with the doubling in LayoutTask, entries within four screen
                        // heights above and below the view keep their views.
                        preloadMargin = viewHeight * 2;
                        layoutTask = new LayoutTask();
                        layoutTask.execute(0);
                    }
                });
        // Enable up navigation and set the title.
        ActionBar aBar = getActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setTitle(getString(ResourceIds.spreadTitle));
    }

    /**
     * Trigger the activity menu.  Most options offer sharing, plus adding a note and deleting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When TarotApp.isCatalog is set, no menu is shown.
        if (TarotApp.isCatalog) {
            return false;
        }
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuRes.journal_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The journal text goes back to the caller under key "journal", the same form
            // onActivityResult accepts.
            if (journalText != null) {
                Intent intent = new Intent();
                intent.putExtra("com.misatra.tarot.key", "journal");
                intent.putExtra("com.misatra.tarot.text", journalText);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK);
            }
            finish();
            return true;
        } else if (id == IdRes.actionAddNote) {
            Intent intent = new Intent(JournalDetailAct.this, EditTextAct.class);
            // Key "additional" is the one onActivityResult handles by saving a new session.
            intent.putExtra("com.misatra.tarot.key", "additional");
            intent.putExtra("com.misatra.tarot.title",
                    getString(ResourceIds.cardOverview));
            startActivityForResult(intent, 0);
            return true;
        } else if (id == IdRes.actionDeleteReading) {
            FragmentManager manager = getFragmentManager();
            DeleteConfirmDialog popup = new DeleteConfirmDialog();
            popup.show(manager, "TAG");
            return true;
        } else if (id == IdRes.actionShareEmail) {
            shareAsEmail(JournalDetailAct.this, readings, reading);
            return true;
        } else if (id == IdRes.actionShareText) {
            shareAsText(JournalDetailAct.this, readings, reading);
            return true;
        } else if (id == IdRes.actionShareImage) {
            shareAsImage(JournalDetailAct.this, readings, reading);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = menu.findItem(IdRes.actionAddNote);
        // Adding a note and deleting need an editable day. Email and image sharing are always
        // hidden here.
        menuItem.setVisible(!viewOnly);
        menuItem = menu.findItem(IdRes.actionDeleteReading);
        menuItem.setVisible(!viewOnly);
        menuItem = menu.findItem(IdRes.actionShareEmail);
        menuItem.setVisible(false);
        menuItem = menu.findItem(IdRes.actionShareImage);
        menuItem.setVisible(false);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private class LayoutTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Build view objects and layout parameters for all entries in the reading.
         * Do this as a separate task because it can take several milliseconds, which is
         * far too much time to pause the interactive UI.
         */
        protected synchronized Integer layoutInBackground(Integer... params) {
            float lastScrollOffset;
            do {
                // Go through all entries, laying out those within the current scroll position
                // plus a margin above and below, and dropping the views of the others.
                // If the scroll offset changed while this is processing, run the outer loop again.
                lastScrollOffset = scrollOffset;
                // The kept region reaches two preload margins past each screen edge. With
                // viewHeight 1000 the margin is 2000, so at scrollOffset 3000 the entries
                // overlapping -1000 to 8000 keep their views.
                int visibleTop = (int) (scrollOffset - preloadMargin * 2f + 0.5);
                int visibleBottom = (int) (scrollOffset + viewHeight + preloadMargin * 2f + 0.5);

                for (int i = 0; i < entryMaps.size() && !isCancelled(); ++i) {
                    // Wait until the UI thread has handled any pending add or remove
                    // for this entry before working on it, unless cancelled, since the UI thread
                    // then waits for this pass.
                    while ((Integer) entryStates.get(i) >= 2 && !isCancelled()) {
                        try {
                            Thread.sleep(0L);
                        } catch (Exception e) {
                        }
                    }
                    // If the next entry is before the visible region or this one is after the
                    // visible region, queue this one to be removed from its parent later by the UI,
                    // since views may only be changed on the UI thread.
                    if (i + 1 < entryOffsets.size() &&
                            ((Integer) entryOffsets.get(i + 1) <= visibleTop ||
                                    (Integer) entryOffsets.get(i) >= visibleBottom)) {
                        if ((Integer) entryStates.get(i) == 1) {
                            entryStates.set(i, 3);
                        }
                    }
                    // Else, if this one and the next are both within the visible vertical span,
                    // and it's not ready yet, ask the UI thread to add it.  Generate the view
                    // and definitions, and possibly the next entry's record too.
                    else if (i + 1 >= entryOffsets.size() ||
                            ((Integer) entryStates.get(i) == 0 &&
                                    (Integer) entryOffsets.get(i) < visibleBottom &&
                                    (Integer) entryOffsets.get(i + 1) > visibleTop)) {
                        int nextTop = layoutEntry(i, (ArrayList) entryViews.get(i));
                        if (i + 1 == entryOffsets.size()) {
                            // Taps read the offsets on the UI thread meanwhile.
                            synchronized (entryOffsets) {
                                entryOffsets.add(nextTop);
                            }
                            contentHeight = nextTop + ViewUtils.dpToPx(5);
                        }
                        // An entry laid out only to find the next offset, but lying outside the
                        // region, has its views dropped at once and stays in state 0.
                        if (nextTop > visibleTop &&
                                (Integer) entryOffsets.get(i) < visibleBottom) {
                            entryStates.set(i, 2);
                        } else {
                            ((ArrayList) entryViews.get(i)).clear();
                        }
                    }
                    // Ask the UI thread to add or remove this one if it needs to.
                    if ((Integer) entryStates.get(i) >= 2) {
                        publishProgress(i);
                    }
                }
            } while (lastScrollOffset != scrollOffset);
            return 0;
        }

        /**
         * This runs on the UI thread when the background task is canceled, possibly after a new
         * task has taken its place.
         */
        protected void resetOnCancel(Integer result) {
            if (layoutTask == this) {
                layoutTask = null;
            }
        }

        /**
         * This runs on the UI thread after the background task exits normally.
         */
        protected void resetOnPostExecute(Integer result) {
            layoutTask = null;
        }

        /**
         * Invoked by the background thread for each entry whose views are to be added or removed.
         * This runs on the UI thread, so it is safe to modify the parent view group.
         */
        protected void applyProgress(Integer... params) {
            if (params == null || params.length != 1) {
                return;
            }
            int index = params[0];
            if (index < 0 || index >= entryMaps.size()) {
                return;
            }
            ArrayList addedViews = (ArrayList) entryViews.get(index);
            if ((Integer) entryStates.get(index) == 2) {
                for (int i = addedViews.size(); --i >= 0; ) {
                    contentLayout.addView((View) addedViews.get(i));
                }
                entryStates.set(index, 1);
            } else if ((Integer) entryStates.get(index) == 3) {
                // The loop counts down, so each remove(i) takes the last element and the indexes
                // still to visit do not shift.
                for (int i = addedViews.size(); --i >= 0; ) {
                    contentLayout.removeView((View) addedViews.get(i));
                    addedViews.remove(i);
                }
                entryStates.set(index, 0);
            }
            // contentHeight may have grown while this entry was measured, so the paper is resized
            // and moved after each change.
            updateLayoutParams();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return layoutInBackground(params);
        }

        @Override
        protected void onCancelled(Integer result) {
            resetOnCancel(result);
        }

        @Override
        protected void onPostExecute(Integer result) {
            resetOnPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            applyProgress(params);
        }
    } // end class LayoutTask

    /**
     * Show a warning before deleting the reading.
     */
    public static class DeleteConfirmDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            setCancelable(true);
            setStyle(DialogFragment.STYLE_NORMAL, 0);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(ResourceIds.deleteTitle));
            builder.setMessage(getString(ResourceIds.deleteConfirmation));
            builder.setPositiveButton(getString(ResourceIds.accept), this);
            builder.setNegativeButton(getString(ResourceIds.cancel), this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                JournalDetailAct activity = (JournalDetailAct) getActivity();
                Journal journal = Journal.getInstance();
                // The day to delete is identified by the first date entry of the activity's list,
                // and the activity is finished afterwards.
                Date entryDate = activity.findEntryDate(activity.entryMaps);
                journal.deleteEntry(entryDate);
                activity.finish();
            }
            // Both buttons dismiss the dialog.
            dismiss();
        }
    }
}
