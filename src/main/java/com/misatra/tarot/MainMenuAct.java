/*
 * Builds the app's main menu at run time from asset-described layouts. After the first layout pass
 * gives the screen size, it picks one of six design sizes by aspect ratio and scales it to fit. It
 * then places a background, an optional extra image, text or image buttons and text overlays on an
 * absolute layout. Each button click goes through remapMenuIndex into openMenuItem, which starts a
 * plain screen or builds a SpreadSession for a card draw. In sampler, store and catalog builds, a
 * timer that runs while the screen is resumed refreshes the label or skin of the button at
 * position 8 when news or update state changes.
 */
package com.misatra.tarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.CycleInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.DeckInfo;
import app.cards.LocaleUtil;
import app.cards.ResourceIds;
import app.cards.DeckIds;
import app.cards.UpdateManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.ViewUtils;

public class MainMenuAct extends Activity {
	private static final String TAG = "MainMenu";

	/**
	 * Last news and pending-update states applied to the promo button; refreshPromoButtons acts
	 * only when the current state differs from one of these.
	 */
	private boolean lastNewsState;
	private boolean lastPendingState;
	/**
	 * Set only when the button at zero-based position 8 is built in a sampler, store or catalog
	 * build; until then refreshPromoButtons changes nothing.
	 */
	private boolean promoActive;
	/**
	 * True when the promo is an ImageButton reskinned from buttonKey, false when it is a text
	 * Button relabelled through menuLabel(9).
	 */
	private boolean imageButtonMode;
	private String buttonKey;
	private String assetPath;
	/**
	 * Non-null only between onResume and onPause in builds that refresh the promo button.
	 */
	private Timer timer;

	/**
	 * Rating prompt: the positive button opens this package's store page, and either button
	 * dismisses it.
	 */
	public static class RateDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
				startActivity(intent);
			}
			dismiss();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With cancelling off, back presses and outside taps do not close the dialog; only its
			// two buttons do.
			setCancelable(false);
			setStyle(STYLE_NORMAL, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(String.format(getString(ResourceIds.rateTitle), FeedbackAct.getDeckName()));
			builder.setMessage(String.format(getString(ResourceIds.rateMessage), FeedbackAct.getDeckName(),
					FeedbackAct.getAppVersion(getActivity()), "Google Play Store"));
			builder.setPositiveButton(getString(ResourceIds.rateButton), this);
			builder.setNegativeButton(getString(ResourceIds.laterButton), this);
			return builder.create();
		}
	}

	/**
	 * Takes a zero-based menu position and remaps it for the catalog build. Cases that break share
	 * the final startActivity; cases that build a reading start their own activity and return
	 * early.
	 */
	private void openMenuItem(int item) {
		Intent intent;

		item = remapMenuIndex(item);
		switch (item) {
		case 0:
			intent = new Intent(this, NewReadingAct.class);
			break;
		case 1:
			SpreadSession session = new SpreadSession();
			session.enableLogging();
			// Decks that pair cards or draw two get a two-card spread; the same test picks the
			// target screen below.
			session.settings.put("spreadID", session.getDeck().usesPairedCards() || session.getDeck().usesTwoCardDraw() ? "TwoCard-SPREAD" : "OneCard-SPREAD");
			session.getShuffle().shuffle();
			int card = session.getShuffle().draw();
			// In the sampler the first draw chooses a deck: its id becomes both deck and
			// description id, caches are dropped so the new deck loads, and a fresh random card is
			// taken from that deck.
			if (TarotApp.isSampler) {
				String id = DeckIds.cardId(card);
				session.settings.put("deckID", id);
				session.settings.put("descID", id);
				session.invalidateCaches();
				card = ViewUtils.randomInt(session.getDeck().getCardCount());
			}
			session.getSpread().setCardId(card, 0);
			session.getSpread().setShowing(true, 0);
			// Reversed only when reversals are enabled and the random draw is positive.
			session.getSpread().setReversed(Prefs.reversals && (ViewUtils.randomInt(2) > 0), 0);
			session.settings.put("thisDate", new Date());
			if (session.getDeck().usesPairedCards() || session.getDeck().usesTwoCardDraw()) {
				card = session.getShuffle().draw();
				session.getSpread().setCardId(card, 1);
				session.getSpread().setShowing(true, 1);
				session.getSpread().setReversed(Prefs.reversals && (ViewUtils.randomInt(2) > 0), 1);
				intent = new Intent(this, ReadingTableAct.class);
				// The reading travels as a map extra; the owner flag is set on every reading
				// started from this menu.
				intent.putExtra("com.misatra.tarot.reading", session.toMap());
				intent.putExtra("com.misatra.tarot.owner", true);
				startActivity(intent);
				return;
			} else {
				// A single card skips the reading table and opens straight into the card detail
				// view.
				session.settings.put("detailOnly", Boolean.TRUE);
				intent = new Intent(this, CardDetailAct.class);
				intent.putExtra("com.misatra.tarot.reading", session.toMap());
				intent.putExtra("com.misatra.tarot.slot", 0);
				intent.putExtra("com.misatra.tarot.owner", true);
				startActivity(intent);
				return;
			}
		case 2:
			if (TarotApp.isSampler) {
				session = MultiCardAct.createReading();
				session.enableLogging();
				intent = new Intent(this, MultiCardAct.class);
				intent.putExtra("com.misatra.tarot.mode", "reading");
				intent.putExtra("com.misatra.tarot.reading", session.toMap());
				startActivity(intent);
				return;
			} else {
				session = new SpreadSession();
				session.enableLogging();
				session.settings.put("spreadID", "CardOfTheDay-SPREAD");
				session.getShuffle().shuffle();
				// low 15 bits hold the card, bit 15 marks it reversed
				int cardOfDay = TarotApp.getCardOfTheDay();
				// For example 0x8005 gives card 5, shown reversed only if reversals are enabled.
				session.getSpread().setCardId(cardOfDay & 0x7fff, 0);
				session.getSpread().setShowing(true, 0);
				session.getSpread().setReversed(Prefs.reversals && ((cardOfDay & 0x8000) != 0), 0);
				session.settings.put("thisDate", new Date());
				session.settings.put("detailOnly", Boolean.TRUE);
				intent = new Intent(this, CardDetailAct.class);
				intent.putExtra("com.misatra.tarot.reading", session.toMap());
				intent.putExtra("com.misatra.tarot.slot", 0);
				intent.putExtra("com.misatra.tarot.owner", true);
				startActivity(intent);
				return;
			}
		case 3:
			intent = new Intent(this, ExploreAct.class);
			break;
		case 4:
			intent = new Intent(this, JournalAct.class);
			break;
		case 5:
			intent = new Intent(this, FeedbackAct.class);
			break;
		case 6:
			intent = new Intent(this, Prefs.class);
			break;
		case 7:
			intent = new Intent(this, AboutAct.class);
			intent.putExtra("com.misatra.tarot.mode", "credits");
			break;
		case 8:
			if (TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog) {
				intent = new Intent(this, UpdatesAct.class);
				break;
			}
			// without an updates screen, item 8 falls through to the books menu
		default:
			// In the catalog build, items 9 to 11 come from positions 0 to 2 after remapping.
			if (item == 9 && TarotApp.isCatalog) {
				intent = new Intent(this, ExploreAct.class);
				intent.putExtra("com.misatra.tarot.mode", "deck-info");
			} else if (item == 10 && TarotApp.isCatalog) {
				intent = new Intent(this, ExploreAct.class);
				intent.putExtra("com.misatra.tarot.mode", "deck-tag");
			} else if (item == 11 && TarotApp.isCatalog) {
				ArrayList<HashMap<String, String>> decks = DeckInfo.getDecks();
				HashMap<String, String> deck = decks.get(ViewUtils.randomInt(decks.size()));
				intent = new Intent(this, DeckInfoAct.class);
				intent.putExtra("com.misatra.tarot.mode", "deck");
				intent.putExtra("com.misatra.tarot.name", deck.get("id"));
				startActivity(intent);
				return;
			} else {
				// Books are listed in a comma-separated spec and indexed by item minus 8, so item
				// 9 opens ids[1]; item 8 reaches ids[0] only in builds without an updates screen.
				// A missing entry or an index out of range starts nothing.
				HashMap<String, String> books = Assets.getEntry("BOOKS-MENU");
				if (books != null) {
					String spec = books.get("spec");
					if (spec != null) {
						String[] ids = spec.split(",");
						int bookIndex = item - 8;
						if (bookIndex >= 0 && bookIndex < ids.length) {
							intent = new Intent(this, BookReaderAct.class);
							intent.putExtra("com.misatra.tarot.assetid", ids[bookIndex]);
							startActivity(intent);
						}
					}
				}
				return;
			}
		}
		startActivity(intent);
	}

	/**
	 * Catalog builds reorder positions: 0 to 2 become 9 to 11, 3 becomes 0, 4 becomes 8, 5 to 7
	 * stay, and 8 or more shift up by 4, so position 8 opens book index 4. Other builds and
	 * negative values pass through unchanged.
	 */
	private static int remapMenuIndex(int item) {
		if (TarotApp.isCatalog) {
			if (item >= 0 && item <= 2)
				item += 9;
			else if (item == 3)
				item = 0;
			else if (item == 4)
				item = 8;
			else if (item >= 5 && item <= 7)
				{ /* nothing */ }
			else if (item >= 8)
				item += 4;
		}
		return item;
	}

	private static String menuLabel(int item) {
		// Takes a one-based position, remaps it in zero-based form and converts back; in the
		// catalog build label 1 becomes remap(0) + 1 = 10. The string array is indexed by this
		// one-based value.
		item = remapMenuIndex(item - 1) + 1;
		if ((item >= 1 && item <= 8) || (item == 9 && (TarotApp.isSampler || TarotApp.isStore)) || (TarotApp.isCatalog && item >= 9 && item <= 12)) {
			String s = TarotApp.getAppResources().getStringArray(ArrayIds.menuLabels)[item];
			// Label 9 is the updates button; a pending update takes priority over news.
			if (item == 9 && (TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog)) {
				if (UpdateManager.hasPendingUpdate())
					s = TarotApp.getAppContext().getString(ResourceIds.updatesAvailableLabel);
				else if (UpdateManager.hasNewNews())
					s = TarotApp.getAppContext().getString(ResourceIds.newsAvailableLabel);
			}
			return s;
		} else if (item >= 9)
			return TarotApp.getAppResources().getString(ResourceIds.menuExtraLabel);
		else
			return TarotApp.getAppResources().getString(ResourceIds.menuFallbackLabel);
	}

	private void refreshPromoButtons() {
		boolean haveNews = UpdateManager.hasNewNews();
		boolean havePending = UpdateManager.hasPendingUpdate();

		// Rebuilds only on a change, so the one-second ticks cost nothing while both states stay
		// the same.
		if (promoActive && (haveNews != lastNewsState || havePending != lastPendingState)) {
			lastNewsState = haveNews;
			lastPendingState = havePending;
			String key = buttonKey;
			if (key != null) {
				// For example a key "promo.png" becomes "get-promo.png" while an update is
				// pending, "news-promo.png" when there is only news, and stays bare otherwise.
				if (havePending)
					key = "get-" + key;
				else if (haveNews)
					key = "news-" + key;
				promoImageButton.setBackgroundDrawable(Assets.loadDrawable(assetPath, key, false, 1));
			}
			if (!imageButtonMode) {
				// One-based label 9 is the label of zero-based position 8, the promo button.
				String label = menuLabel(9);
				promoButton.setText(label);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtils.initScreenSize(this);

		menuLayout = new AbsoluteLayout(this);
		backgroundView = new ImageView(this);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backgroundView.setBackgroundColor(0xff000000);
		menuLayout.addView(backgroundView);
		setContentView(menuLayout);

		// The "cod" mode opens the card of the day at once, before the task-root check below.
		String mode = getIntent().getStringExtra("com.misatra.tarot.mode");
		if (mode != null) {
			if (mode.equals("cod"))
				openMenuItem(2);
		}
		
		// An instance that is not the task root closes, and the existing menu remains underneath.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		
		// Created on the main thread, so timer ticks posted through it run there.
		handler = new Handler();

		// View sizes are known only after layout; the listener removes itself first so that the
		// menu is built once.
		menuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				menuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	
				int screenX = menuLayout.getWidth();
				int screenY = menuLayout.getHeight();
				int menuX;
				int menuY;
				float aspect = (float) screenX / screenY;
				String menuName, defaultImageName, backgroundImageName;
				boolean ipad = false;
	
				// Each threshold sits midway between the aspect ratios of neighbouring layouts.
				// For example, 0.615 lies between 320/568 = 0.563 and 320/480 = 0.667, and 1.6375
				// lies between 480/320 = 1.5 and 568/320 = 1.775. A square screen (aspect = 1) takes
				// the 1024x768 layout.
				if (aspect < 1) {
					if (aspect < 0.615) {
						defaultImageName = "Menu/Default-568h@2x.png";
						backgroundImageName = "Menu/background320Tall.jpg";
						menuX = 320;
						menuY = 568;
					} else if (aspect < 0.708) {
						defaultImageName = "Menu/Default@2x.png";
						backgroundImageName = "Menu/background320.jpg";
						menuX = 320;
						menuY = 480;
					} else {
						defaultImageName = "Menu/Default-Portrait@2x.png";
						backgroundImageName = "Menu/background768.jpg";
						ipad = true;
						menuX = 768;
						menuY = 1024;
					}
				} else {
					if (aspect > 1.6375) {
						defaultImageName = "Menu/backdropLandscape568@2x.png";
						backgroundImageName = "Menu/background568.jpg";
						menuX = 568;
						menuY = 320;
					} else if (aspect > 1.41665) {
						defaultImageName = "Menu/backdropLandscape@2x.png";
						backgroundImageName = "Menu/background480.jpg";
						menuX = 480;
						menuY = 320;
					} else {
						defaultImageName = "Menu/Default-Landscape@2x.png";
						backgroundImageName = "Menu/background1024.jpg";
						menuX = 1024;
						menuY = 768;
						ipad = true;
					}
				}
				
				if (menuX == 320 && menuY == 568)
					menuName = "320Tall-MENU";
				else
					menuName = Integer.valueOf(menuX).toString() + "-MENU";

				Point screen = new Point(screenX, screenY);
				// One scale maps every design coordinate to pixels; dx and dy centre the scaled
				// design and round halves up.
				float scale = ViewUtils.containScale(new Point(menuX, menuY), screen);
				int dx = (int) ((screenX - menuX * scale) / 2 + 0.5);
				int dy = (int) ((screenY - menuY * scale) / 2 + 0.5);
				// An optional extra image is given as "x,y,file"; a file name containing @2x is
				// drawn at half its bitmap size.
				HashMap<String, String> extra = Assets.getEntry(menuName + "-EXTRA");
				if (extra != null) {
					String path = extra.get("path");
					String spec = extra.get("spec");
					if (spec != null && spec.length() > 0) {
						String[] values = spec.split(",");
						if (values.length == 3) {
							float imageScale = values[2].contains("@2x") ? 0.5f : 1.0f;
							int px = (int) (Integer.parseInt(values[0]) * scale + 0.5f);
							int py = (int) (Integer.parseInt(values[1]) * scale + 0.5f);
							ImageView iv = new ImageView(MainMenuAct.this);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							Bitmap b = Assets.loadBitmap(path, values[2]);
							iv.setBackgroundDrawable(new BitmapDrawable(b));
							AbsoluteLayout.LayoutParams ip = new AbsoluteLayout.LayoutParams(
									(int) (b.getWidth() * scale * imageScale), (int) (b.getHeight() * scale * imageScale), px + dx, py + dy);
							iv.setLayoutParams(ip);
							menuLayout.addView(iv);
						}
					}
				}
				HashMap<String, String> menu = Assets.getEntry(menuName);
				String fileName = menu.get("path");
				String spec = menu.get("spec");
				if (spec == null)
					Log.e(TAG, "No menu spec for " + menuName + "!");
				else {
					// each menu entry takes five spec values: x, y, width, height, label
					String[] values = spec.split(",");
					// Every fifth value is a label string, so its slot in specs stays 0 and the
					// text is read from values instead.
					int[] specs = new int[values.length];
					for (int j = 0; j < values.length; ++j) {
						if (j % 5 == 4)
							continue;
						specs[j] = Integer.parseInt(values[j]);
					}
					// The default image is tried first, and the plain background only if that
					// fails to load.
					Bitmap background = Assets.loadBitmap(fileName, defaultImageName);
					if (background == null)
						background = Assets.loadBitmap(fileName, backgroundImageName);
					backgroundView.setImageBitmap(background);
					AbsoluteLayout.LayoutParams bp = new AbsoluteLayout.LayoutParams(screenX, screenY, 0, 0);
					backgroundView.setLayoutParams(bp);
					Typeface textFont = null;
					int currentMenuItem = 0, currentOffsetY = 0, currentSizeX = menuX, currentSizeY = menuY;
					String lang;
					String langSpec = menu.get("langSpec");
					if (langSpec != null && langSpec.length() > 0)
						lang = LocaleUtil.resolveLanguage(langSpec);
					else
						lang = null;
					// Only whole groups of five are read, so a trailing partial group is ignored.
					// A negative y, width or height keeps the previous value, so later buttons can
					// share a row or size; sizes start at the unscaled design size.
					for (int j = 0; j + 4 < specs.length; j += 5) {
						int buttonX = (int) (specs[j + 0] * scale);
						if (specs[j + 1] >= 0)
							currentOffsetY = (int) (specs[j + 1] * scale);
						if (specs[j + 2] >= 0)
							currentSizeX = (int) (specs[j + 2] * scale);
						if (specs[j + 3] >= 0)
							currentSizeY = (int) (specs[j + 3] * scale);
						int angle = 0;
						// An optional "angle:" prefix sets the rotation; "15:btn.png" gives 15
						// degrees and "btn.png". A leading colon is not a prefix and marks a text
						// button.
						String text = values[j + 4];
						if (text != null && text.length() > 0) {
							int colon = text.indexOf(':');
							if (colon <= 0)
								{ /* nothing */ }
							else {
								angle = Integer.parseInt(text.substring(0, colon));
								text = text.substring(colon + 1);
							}
						}
						// Text buttons are colon-separated: parts[1] font file, parts[2] size in
						// design pixels, parts[3] alignment with optional "upper", parts[4]
						// colour, parts[5] two Y/N shadow flags.
						if (text == null || text.length() < 1 || text.charAt(0) == ':') {
							if (text == null)
								text = ":";
							String[] parts = text.split(":");

							Button b = new Button(MainMenuAct.this);
							// Label positions are one-based, so group j/5 uses label j/5 + 1.
							String label = menuLabel(j / 5 + 1);
							if (parts.length > 3 && parts[3].endsWith("upper"))
								label = label.toUpperCase(Locale.getDefault());
							b.setText(label);
							b.setTextColor(0xff000000);
							b.setBackgroundColor(0x00000000);
							int padx = (int) (10 * scale + 0.5);
							b.setPadding(padx, 0, padx, 0);
							if (parts.length > 3 && parts[3].startsWith("right"))
								b.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
							else if (parts.length > 3 && parts[3].startsWith("left"))
								b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
							// The font named by the first text button is reused for all later
							// ones, so later font names are ignored.
							// An empty label names no font or size; its button keeps the default size.
							if (textFont == null && parts.length > 1)
								textFont = Typeface.createFromAsset(getAssets(), "fonts/" + parts[1]);
							b.setTypeface(textFont);
							if (parts.length > 2)
								b.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(parts[2]) * scale);
							if (parts.length > 4)
								b.setTextColor(ViewUtils.parseColor(parts[4]));
							// First flag Y gives a radius of 2 dp when the second flag is also Y,
							// else 0, raised to 1 pixel, with an offset of 1.3 or 2 times density;
							// first flag N gives 5 or 10 dp with an offset of 1 times density. The
							// flag string needs at least two characters.
							if (parts.length > 5) {
								int shadowRadiusMultiplier;
								boolean firstFlag = parts[5].charAt(0) == 'Y', secondFlag = parts[5].charAt(1) == 'Y';
								if (firstFlag)
									shadowRadiusMultiplier = secondFlag ? 2 : 0;
								else
									shadowRadiusMultiplier = ipad ? 10 : 5;
								int shadowRadius = ViewUtils.dpToPx(shadowRadiusMultiplier);
								int shadowRadiusPixels = shadowRadius == 0 ? 1 : shadowRadius;
								float distanceMultiplier = (float) (firstFlag ? (ipad ? 2.0 : 1.3) : 1.0);
								float offsetPixels = distanceMultiplier * ViewUtils.density;
								b.setShadowLayer(shadowRadiusPixels, offsetPixels, offsetPixels, Color.BLACK);
							}
							AbsoluteLayout.LayoutParams bp2 = new AbsoluteLayout.LayoutParams(currentSizeX, currentSizeY, buttonX + dx,
									currentOffsetY + dy);
							if (angle != 0)
								b.setRotation(angle);
							b.setLayoutParams(bp2);
							// The captured value is the zero-based position of this group, passed
							// later to openMenuItem.
							final int clickIndex = currentMenuItem;
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The one-cycle interpolator fades the button and brings it
									// back within 400 ms.
									b.animate().alpha(0.1f).setDuration(400).setInterpolator(new CycleInterpolator(1));
									openMenuItem(clickIndex);
								}
							});
							menuLayout.addView(b);
							// Zero-based position 8 is the promo button; in text mode
							// refreshPromoButtons relabels it and does not use a key.
							if ((TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog) && currentMenuItem == 8) {
								promoActive = true;
								buttonKey = null;
								imageButtonMode = false;
								lastNewsState = false;
								promoButton = b;
							}
						} else {
							ImageButton b = new ImageButton(MainMenuAct.this);
							// Swaps the first "en" for the resolved language and keeps the dash
							// after it: "btn-en-x.png" with "fr" gives "btn-fr-x.png".
							if (lang != null && text.contains("en-")) {
								int i = text.indexOf("en-");
								text = text.substring(0, i) + lang + text.substring(i + 2);
							}
							b.setBackgroundDrawable(Assets.loadDrawable(fileName, text, false, 1));
							AbsoluteLayout.LayoutParams bp2 = new AbsoluteLayout.LayoutParams(currentSizeX, currentSizeY, buttonX + dx,
									currentOffsetY + dy);
							if (angle != 0)
								b.setRotation(angle);
							b.setLayoutParams(bp2);
							final int clickIndex = currentMenuItem;
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									b.animate().alpha(0.1f).setDuration(400).setInterpolator(new CycleInterpolator(1));
									openMenuItem(clickIndex);
								}
							});
							menuLayout.addView(b);
							if ((TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog) && currentMenuItem == 8) {
								promoActive = true;
								// The stored key already carries the language swap, so the "get-"
								// and "news-" variants stay localised.
								buttonKey = text;
								assetPath = fileName;
								imageButtonMode = true;
								lastNewsState = false;
								promoImageButton = b;
							}
						}
						++currentMenuItem;
					}
					// Text overlays are '^'-separated, each made of ':'-separated key=value
					// clauses; a clause without exactly one '=' is dropped. The x, y and size keys
					// must be present and numeric.
					String speclist = menu.get("text");
					if (speclist != null) {
						String[] descs = speclist.split("\\^");
						for (String str : descs) {
							String[] clauses = str.split(":");
							HashMap<String, String> overlay = new HashMap<String, String>();
							for (String clause :clauses) {
								String[] mapping = clause.split("=");
								if (mapping.length == 2)
									overlay.put(mapping[0], mapping[1]);
							}
							int originX = Integer.valueOf(overlay.get("x")), originY = Integer.valueOf(overlay.get("y"));
							int textSize = Integer.valueOf(overlay.get("size"));
							String sColor = overlay.get("color");
							if (sColor == null)
								sColor = "black";
							int color = ViewUtils.parseColor(sColor);
							String align = overlay.get("align");
							String textKey = "string";
							String key = overlay.get("langSpecKey");
							// Looks up the localised "string.<language>" first and falls back to
							// the plain "string" key.
							if (key != null)
								textKey += "." + LocaleUtil.resolveLanguage(key);
							String overlayText = overlay.get(textKey);
							if (overlayText == null)
								overlayText = overlay.get("string");
							String fontName = overlay.get("font");
							if (overlayText == null)
								{ /* nothing */ }
							else if (overlayText.length() < 1)
								{ /* nothing */ }
							else {
								TextView tv = new TextView(MainMenuAct.this);
								tv.setText(overlayText);
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
								tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontName));
								tv.setTextColor(color);
								int px = (int) (originX * scale + 0.5), py = (int) (originY * scale + 0.5);
								Rect r = new Rect();
								Paint p = tv.getPaint();
								p.getTextBounds(overlayText, 0, overlayText.length(), r);
								// Width is taken from the text bounds plus 2 pixels, and height
								// from font ascent plus descent, rounded.
								int w = r.width() + 2;
								Paint.FontMetrics fm = p.getFontMetrics();
								int h = (int) (-fm.ascent + fm.descent + 0.5);
								// The x value is the left edge for "left", the right edge for
								// "right", and the centre otherwise.
								if (align != null && align.equals("left"))
									{ /* nothing */ }
								else if (align != null && align.equals("right"))
									px -= w;
								else
									px -= w / 2;
								tv.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, px + dx, py + dy));
								menuLayout.addView(tv);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The new intent is ignored and getIntent keeps the old one, so a later "cod" request does not
	 * reopen the card of the day.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		/* nothing */
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog) {
			TarotApp.initData();
			if (timer == null) {
				timer = new Timer();
				// Ticks run on a timer thread, starting after 100 ms and then every second, and
				// hand the UI work to the main-thread handler.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								refreshPromoButtons();
							}
						});
					}
				}, 100, 1000);
			}
		}
		// The rating dialog opens when Prefs.dismissNag() returns true.
		if (Prefs.dismissNag()) {
			DialogFragment frag = new RateDialog();
			frag.show(getFragmentManager(), "TAG");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			// Cancelling stops later ticks; clearing the field lets the next onResume start a
			// fresh timer.
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Assigned in onCreate only after the task-root check, so it stays null in an instance that
	 * finishes there.
	 */
	private Handler handler = null;
	private AbsoluteLayout menuLayout;
	private ImageView backgroundView;
	private Button promoButton;
	private ImageButton promoImageButton;
}
