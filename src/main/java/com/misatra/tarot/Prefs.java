package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import app.cards.ArrayIds;
import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.ExtraResourceIds;
import app.cards.IdRes;
import app.cards.LayoutIds;
import app.cards.LocaleUtil;
import app.cards.MenuRes;
import app.cards.ResourceIds;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.ViewUtils;

/**
 * Centralized access to preferences, with default values checked on load, plus the settings screen
 * that edits them.
 */

public class Prefs extends Activity {
    static private SharedPreferences prefs = null;    // saved and persistent values

    static private int groupCount, slotCount;         // linked slot support
    static private int []slotMap, reverseMap;
    static private ArrayList added;
    static private SparseArray<ArrayList> alterGroups;
    static private int altCount;

    static private boolean prefsLoaded = false;
    static private int savedVer, nagCount = 0;
    static final private int NAG_MIN = 20, NAG_NEVER = 30;

    public static int altLanguage, cardBack;

    public static int significator, whichMeaning, drawFrom, detailShows, fontSize;
    public static int startOffset, deckOffset, optionalCards, portionOf, manWoman, genericMeanings;
    public static boolean skipShuffle, shuffled, majorsOnly, portionFixed;
    public static boolean reversals, faceUp;
    public static boolean usagePrompts, cardPrompts, initialized;

    public static String readingCloth, cardStyle, defaultMeanings, kit;

    public static String[] speakerNames = {"Avery"};   // default when no names are configured

    // ----------------------------------------------------------------------------------------------
    /**
     * load up preferences, or verify and update loaded prefs.
     *
     * @param ctx the first context to use settings
     */
    public static void loadPreferences(Context ctx) {
        // The first call binds the shared preferences; every later call re-reads all values into
        // the static fields and resets the per-reading state below.
        if ( ! prefsLoaded) {
            prefsLoaded = true;
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        else if (prefs == null)
            return;
        String langSpec = TarotApp.getStringSetting("langSpec");
        reversals = prefs.getBoolean("reversals", false);
        initialized = true;
        significator = prefs.getInt("significator", -1);
        cardStyle = prefs.getString("card_style", Assets.getDefaultId("DECK"));
        readingCloth = prefs.getString("reading_cloth", Assets.getDefaultId("CLOTH"));
        defaultMeanings = prefs.getString("default_meanings", Assets.getDefaultId("DESC"));
        kit = prefs.getString("kit", Assets.getDefaultId("KIT"));
        // Needs prefs already bound, because it reads the prompt flags from it and may force them
        // off for non-English languages.
        applyLanguagePrompts();   // will change our mind about audio
        // List-style values are stored as strings, which is why the setters write "" + value; a
        // non-numeric string here throws NumberFormatException.
        fontSize = Integer.valueOf(prefs.getString("font_size", "1"));
        // True when zero or one portion is defined, in which case the portion choice is hidden and
        // majors_only may be offered instead.
        portionFixed = ctx.getResources().getStringArray(ArrayIds.portions).length <= 1;
        majorsOnly = prefs.getBoolean("majors_only", false);
        portionOf = Integer.valueOf(prefs.getString("portion_of", "1"));
        drawFrom = Integer.valueOf(prefs.getString("draw_from", "0"));
        skipShuffle = prefs.getBoolean("skip_shuffle", false);
        faceUp = prefs.getBoolean("face_up", false);

        // Offsets and the shuffled flag are per-reading state and are cleared on every load.
        startOffset = 0;      // reset
        detailShows = Integer.valueOf(prefs.getString("detail_shows", "0"));
        cardBack = prefs.getInt("card_back", 0);
        whichMeaning = Integer.valueOf(prefs.getString("which_meaning", "3"));
        optionalCards = prefs.getInt("optional_cards", TarotApp.getIntValue("optionalCards"));
        deckOffset = 0;       // reset
        shuffled = false;

        manWoman = Integer.valueOf(prefs.getString("man_woman", "0"));
        savedVer = prefs.getInt("current_version", -1);
        nagCount = prefs.getInt("nag_count", 0);
        // Multi-language specs (any comma in langSpec) default to "1", single-language ones to
        // "0".
        genericMeanings = Integer.valueOf(prefs.getString("generic_meanings",
                (langSpec != null && langSpec.indexOf(',') >= 0) ? "1" : "0"));
        // -1 means this install never saved version state. First run writes version 0 and a zero
        // count, then applies the app's allowReversals setting ("true" or "1") once, so later user
        // choices are not overwritten on reload.
        if (savedVer < 0) {
            savedVer = 0;   nagCount = 0;
            saveVersionState();
            String val = TarotApp.getStringSetting("allowReversals");
            if (val != null && (val.equals("true") || val.equals("1")))
                setReversals(true);
        }
    }

    /**
     * get an arbitrary long preference
     *
     * @param key the preference key, which should be lower-case
     * @return the numeric value identified
     */
    public static long getLongPref(String key) {
        // Keys are lower-cased with Locale.US so a device locale with different case rules cannot
        // map one key to two entries. A missing key reads as 0.
        return prefs.getLong(key.toLowerCase(Locale.US), 0L);
    }

    public static void setReversals(boolean state) {
        reversals = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("reversals", reversals);
        editor.apply();
    }

    public static void setFaceUp(boolean state) {
        faceUp = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("face_up", faceUp);
        editor.apply();
    }

    public static void setMajorsOnly(boolean state) {
        majorsOnly = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("majors_only", majorsOnly);
        editor.apply();
    }

    public static void setManWoman(int which) {
        manWoman = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("man_woman", "" + manWoman);
        editor.apply();
        // Requires initSlots to have run, since the slot map is updated at once.
        applyManWomanSlots(CardDeck.getCurrentDeck());
    }

    public static void setDrawFrom(int val) {
        drawFrom = val;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("draw_from", "" + drawFrom);
        editor.apply();
    }

    public static void setPortionOf(int val) {
        portionOf = val;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("portion_of", "" + portionOf);
        editor.apply();
    }

    public static void setSkipShuffle(boolean state) {
        skipShuffle = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_shuffle", skipShuffle);
        editor.apply();
    }


    public static void setGenericMeanings(int generic) {
        genericMeanings = generic;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("generic_meanings", "" + generic);
        editor.apply();
    }

    /**
     * put an arbitrary long preference
     *
     * @param key the preference key, which should be lower-case
     * @param num the numeric value identified
     */
    public static void putLongPref(String key, long num) {
        // Skips the write when nothing changed; since a missing key reads as 0, storing 0 for an
        // absent key writes nothing.
        long then = getLongPref(key);
        if (num != then) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key.toLowerCase(Locale.US), num);
            editor.apply();
        }
    }

    public static void setCardPrompts(boolean state) {
        cardPrompts = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("card_prompts", cardPrompts);
        editor.apply();
    }

    public static void setUsagePrompts(boolean state) {
        usagePrompts = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("usage_prompts", usagePrompts);
        editor.apply();
    }

    public static void applyLanguagePrompts() {
        String langSpec = TarotApp.getStringSetting("langSpec");
        // A missing langSpec is treated as "en,es".
        String resolved = LocaleUtil.resolveLanguage(langSpec == null ? "en,es" : langSpec);
        // Both prompt flags are forced off unless the resolved language is exactly "en"; the
        // forced value is not saved, so the stored choice comes back if the language becomes
        // English.
        if (resolved == null || !"en".equals(resolved))   // prompts only for English
            cardPrompts = usagePrompts = false;
        else {
            // Both prompt flags default to on for English.
            usagePrompts = prefs.getBoolean("usage_prompts", true);
            cardPrompts = prefs.getBoolean("card_prompts", true);
            // No generic card prompts?
            if (TarotApp.getBoolSetting("noCardPrompts"))
                cardPrompts = false;
        }
    }

    /**
     * Overwrites map entries 27 and 28 from the chosen card, so slotMap must exist (initSlots
     * first) and hold at least 29 entries. These two entries are not saved as slot links; they are
     * rebuilt from manWoman.
     */
    public static void applyManWomanSlots(CardDeck deck) {
        // apply Man-Woman setting to deck
        slotMap[27] = deck.getCardRank(manWoman);
        slotMap[28] = deck.getCardIndex(manWoman);
    }

    // methods for determining links and preferred alternates for cards

    /**
     * return the slot to use for a particular card, based on alternate-card choices
     *
     * @param which card slot in the standard deck
     * @return the actual slot to use, or the value passed in if no alternates
     */
    static public int getSlot(int which) {
        // Before initSlots, or for out-of-range input, the slot maps to itself. slotCount must not
        // exceed the array length from initSlots, or this indexes past the end.
        if (slotMap == null || which < 0 || which >= slotCount)
            return which;
        return slotMap[which];
    }

    /**
     * add a slot definition for an added card set.
     *
     * @param which card slot (zero-based) to add
     */
    static public void addSlot(int which) {
        // Requires initSlots first, and which must be below its limit. Each added set starts a
        // group holding only itself, and its slot is restored from any link saved with setSlot.
        added.add(which);
        ArrayList group = new ArrayList();
        group.add(which);
        alterGroups.put(which, group);
        slotMap[which] = loadSlot(which);
        // altCount drives the settings screen: 0 hides the alternate-cards entry, 1 opens the
        // single-card screen, more opens the explorer.
        altCount++;
    }

    /**
     * link a card to a group
     *
     * @param slot the card in the deck slot map (usually newly added)
     * @param group the value with already-existing group entries
     */
    static public void linkSlot(int slot, int group) {
        // The reverse link is always stored, but the slot joins a group list only if addSlot
        // already created a group for that number.
        reverseMap[slot] = group;
        ArrayList<Integer> slots = alterGroups.get(group);
        if (slots != null)
            slots.add(slot);
    }

    /**
     * initialize slot configuration to map each slot to itself
     *
     * @param limit the number of slots to create
     */
    static public void initSlots(int limit) {
        // Discards all added sets and groups and maps every slot and group to itself.
        added = new ArrayList();
        alterGroups = new SparseArray();
        slotCount = limit;
        groupCount = limit;
        slotMap = new int[limit];
        for (int i = 0 ; i < slotCount ; i++)
            slotMap[i] = i;
        reverseMap = new int[groupCount];
        for (int i = 0 ; i < groupCount ; i++)
            reverseMap[i] = i;
        altCount = 0;
    }

    /**
     * set the number of active slots for the current deck
     *
     * @param count of slots
     */
    static public void setSlotCount(int count) {
        // Only narrows the range getSlot accepts; the arrays keep the size given to initSlots.
        slotCount = count;
    }

    /**
     * see if program version has changed. If so, save the new value and reset the nag count;
     * if not, bring an out-of-range nag count back into range
     */
    private static void checkVersion() {
        // Version changed: store it and reset the nag count to 0. Same version with a count from 0
        // to 30: nothing is written. Same version with a count above 30: clamp to 30 (e.g. 45
        // becomes 30). A negative count resets to 0.
        int reset = 0;
        int newVer = 0;
        // If the package lookup fails, the running version counts as 0.
        try {
            newVer = TarotApp.getAppContext().getPackageManager().getPackageInfo(
                    TarotApp.getAppContext().getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
        }

        if (newVer != savedVer)
            savedVer = newVer;
        else if (nagCount >= 0) {
            reset = NAG_NEVER;
            if (nagCount <= NAG_NEVER)
                return;
        }
        nagCount = reset;
        saveVersionState();
    }

    /**
     * get the saved link for a slot.
     *
     * @param which slot position in the current deck
     * @return the linked slot, or the slot itself if none is saved
     */
    static public int loadSlot(int which) {
        // An unsaved slot reads back as its own number, which is the identity mapping.
        return prefs.getInt("slot-" + which, which);
    }

    /**
     * save a photo supplied to us
     *
     * @param ctx a base context
     * @param photo the content URI of the photo to resize
     */
    static public void saveUserPhoto(Context ctx, Uri photo) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode reads the photo's width and height without allocating pixels, so
        // very large photos can be measured before any bitmap is built.
        opts.inJustDecodeBounds = true;

        try (InputStream in = ctx.getContentResolver().openInputStream(photo)) {
            BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception | OutOfMemoryError e) {
            // Faking a 1x1 size keeps the sampling loop below at scale 1; the second decode then
            // decides whether anything can be saved.
            opts.outWidth = opts.outHeight = 1;   // crude way of saying something is wrong
        }
        int size = ViewUtils.screenMaxPx;         // shorter is saved, to give overhang for cropping
        int scale = 1;                            // scale into memory via sampling
        // Picks the largest sample divisor that still leaves both sides at least screen size. For
        // a 8000x6000 photo and size 1920: 2 gives 4000x3000, 3 gives 2666x2000, 4 gives
        // 2000x1500, which is too short, so scale is 3.
        while (opts.outWidth / (scale + 1) >= size && opts.outHeight / (scale + 1) >= size)
            scale++;
        // A fresh Options clears inJustDecodeBounds, so this decode returns real pixels,
        // subsampled by scale.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        Bitmap source = null, result = null;
        // The content stream is opened again because the bounds decode consumed the first one.
        try (InputStream in = ctx.getContentResolver().openInputStream(photo)) {
            source = BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception | OutOfMemoryError e) {
        }
        if (source == null)
            return;
        int cropSize = -1, srcWidth = source.getWidth(), srcHeight = source.getHeight();
        float scaleFactor;
        // The shorter side is scaled to exactly size pixels, and a centred square of that side's
        // length is cut from the longer side. For a 3000x2000 source and size 1080: scaleFactor
        // 0.54, cropSize 2000, crop starts at x 500, y 0, and the output is 1080x1080.
        if (srcHeight < srcWidth) {   // skinny on height? match screen height by scaling,
            scaleFactor = (float) size / (float) srcHeight;
            cropSize = size * srcHeight / size;      // and crop width
        } else {                      // wide-open? match width (if crop is legal)
            scaleFactor = (float) size / (float) srcWidth;
            cropSize = size * srcWidth / size;       // crop height
        }
        // Squares under 10 pixels, or larger than the source in either direction, are dropped and
        // nothing is written.
        if (cropSize < 10 || cropSize > srcHeight || cropSize < 10 || cropSize > srcWidth)
            return;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleFactor, scaleFactor);
        try {
            result = Bitmap.createBitmap(source, (srcWidth - cropSize) / 2,
                    (srcHeight - cropSize) / 2, cropSize, cropSize, matrix, true);
        } catch (Exception | OutOfMemoryError e) {
        }
        // The source is only needed for the crop, so it is recycled right after, whether or not
        // the crop succeeded.
        source.recycle();
        if (result == null)
            return;

        FileOutputStream out = TarotApp.openOutputFile("user.jpg");
        if (out != null) {
            try (out) {
                // Saved as JPEG at quality 40 under "user.jpg"; write failures are swallowed, so
                // callers cannot tell whether a file was produced.
                result.compress(Bitmap.CompressFormat.JPEG, 40, out);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * get the list of cards that can be used in place of the requested card.
     *
     * @param which the slot to alter
     * @return an array of alternates
     */
    static public ArrayList getSlotGroup(int which) {
        // Null for a slot with no group. The stored list itself is returned, so changes made by
        // the caller change the group.
        return alterGroups.get(which);
    }

    /**
     * get list of slots that aren't in the standard deck,
     */
    static public ArrayList getAddedSlots() {
        // The stored list itself is returned, not a copy.
        return added;
    }

    /**
     * save the optional-cards setting
     */
    static public void saveOptionalCards() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("optional_cards", optionalCards);
        editor.apply();
    }

    /**
     * increase the nag count, unless it has reached its limit
     *
     * @param important parm is true to increment more
     */
    static public void bumpNagCount(boolean important) {
        // The version check runs first, so an app update restarts the count before it is bumped.
        checkVersion();
        // Counting stops once the count reaches NAG_MIN; an important bump from 19 can leave it at
        // 21.
        if (nagCount < NAG_MIN) {
            nagCount++;
            if (important)
                nagCount++;
            saveVersionState();
        }
    }

    /**
     * stop nagging, if the nag count has reached its limit
     *
     * @return true if nag count is now changed to high value
     */
    static public boolean dismissNag() {
        checkVersion();
        // Dismissing only works once nagging has started (count at least NAG_MIN) and not already
        // at NAG_NEVER, so it returns true at most once per version.
        if (nagCount < NAG_MIN || nagCount >= NAG_NEVER)
            return false;
        nagCount = NAG_NEVER;
        saveVersionState();
        return true;
    }

    /**
     * save nag-related values
     */
    private static void saveVersionState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_version", savedVer);
        editor.putInt("nag_count", nagCount);
        editor.apply();
    }

    // methods for changing and dealing with variable prefs
    /**
     * set a link for a slot number, saving it off in permanent preferences
     *
     * @param which card slot number (zero-based)
     * @param linkTo the index of the card that can be used in its place,
     *               or the slot number to use to reset
     */
    static public void setSlot(int which, int linkTo) {
        // The link is kept in memory and under "slot-<which>", which addSlot reads back through
        // loadSlot on a later start.
        slotMap[which] = linkTo;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("slot-" + which, linkTo);
        editor.apply();
    }

    /**
     * set which cloth to render the reading on
     *
     * @param which asset id
     */
    public static void setReadingCloth(String which) {
        readingCloth = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reading_cloth", readingCloth);
        editor.apply();
    }

    /**
     * save card-back choice
     *
     * @param which the card back to use for face-down cards.
     */
    public static void setCardBack(int which) {
        cardBack = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("card_back", cardBack);
        editor.apply();
    }

    /**
     * set which deck is in usage
     *
     * @param which asset id
     */
    public static void setCardStyle(String which) {
        cardStyle = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("card_style", cardStyle);
        editor.apply();
    }

    /**
     * set which kit to use on startup
     *
     * @param id asset id
     */
    public static void setKit(String id) {
        kit = id;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kit", kit);
        editor.apply();
    }

    /**
     * set which meanings to use by default
     *
     * @param which asset id
     */
    public static void setDefaultMeanings(String which) {
        defaultMeanings = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_meanings", defaultMeanings);
        editor.apply();
    }

    /**
     * set up the significator
     *
     * @param which the zero-based card slot
     */
    public static void setSignificator(int which) {
        significator = which;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("significator", significator);
        editor.apply();
    }

    /**
     * record font size change.
     *
     * @param size which size to use, which should be an int from 0-2
     * @return true if the size was changed
     */
    public static boolean setFontSize(int size) {
        // Sizes outside 0 to 2 and unchanged sizes are ignored and return false, so callers only
        // redraw on a real change.
        if (fontSize != size && size >= 0 && size <= 2) {
            fontSize = size;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("font_size", "" + fontSize);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * read speaker names from the app settings, load preferences and apply the Man-Woman slots
     *
     * @param ctx the context to use settings
     */
    public static void initPreferences(Context ctx) {
        String names = TarotApp.getStringSetting("speakerNames");
        // Names are split on commas as written; an empty or missing setting keeps the default
        // list.
        if (names != null && names.length() > 0)
            speakerNames = names.split(",");
        // Preferences must be loaded first because applyManWomanSlots uses the stored manWoman
        // value.
        loadPreferences(ctx);
        CardDeck deck = CardDeck.getCurrentDeck();
        // Same condition the settings screen uses to offer the Man-Woman choice; the slot map must
        // already be set up.
        if (deck.hasReversals() && deck.getManWomanCount() > 1)
            applyManWomanSlots(deck);
    }

    /**
     * return the group a slot is linked to
     *
     * @param slot card slot in the deck
     * @return the linked group, or the value passed in if out of range
     */
    static public int getGroup(int slot) {
        if (reverseMap == null || slot < 0 || slot >= groupCount)
            return slot;
        return reverseMap[slot];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.prefsActivity);
        getFragmentManager().beginTransaction().add(IdRes.prefsContainer, new PrefsFragment()).commit();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getStringArray(ArrayIds.screenTitles)[7]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.prefs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

 // class and methods for setting and viewing preferences via the user interface ----------------

    public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Preference drawFromPref, fontSizePref, altLanguagePref, cardStylePref, sourceWisdomPref, detailShowsPref, whichMeaningPref;
        private Preference readingClothPref, cardBackPref,portionOfPref, genericMeaningsPref, kitPref, manWomanPref;
        private Preference alternateCardsPref, optionalCardsPref, significatorPref, majorsOnlyPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The XML must be loaded before any findPreference call below.
            addPreferencesFromResource(ExtraResourceIds.preferences);
            CardDeck deck = CardDeck.getCurrentDeck();

            // where to draw from - base or major-arcana portion
            majorsOnlyPref = findPreference("majors_only");
            // majors_only is kept only when portions are fixed, group -1 has cards,
            // and the deck has neither reversals nor images.
            if (!portionFixed || deck.getGroupSize(-1) <= 0 || deck.hasReversals() || deck.hasImages())
                ((PreferenceCategory)findPreference("which_category")).removePreference(majorsOnlyPref);

            portionOfPref = findPreference("portion_of");
            if (portionFixed)    // depends on how many portions are defined
                ((PreferenceCategory)findPreference("which_category")).removePreference(portionOfPref);
            else
                updateSummary("portion_of");

            // Man-Woman option, only if there's reversals and 2 man/woman options
            manWomanPref = findPreference("man_woman");
            if (deck.hasReversals() && deck.getManWomanCount() >= 2) {
                updateSummary("man_woman");
                manWomanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), CardPrefsAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "man-woman");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            }
            else   // remove it
                ((PreferenceCategory)findPreference("which_category")).removePreference(manWomanPref);

            // "show me" for significator
            significatorPref = findPreference("significator");
            if (TarotApp.isCatalog || TarotApp.getBoolSetting("noSignificator"))
                ((PreferenceCategory)findPreference("which_category")).removePreference(significatorPref);
            else
                significatorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "settings-significator");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });

            // deck subset choice, only for sampler
            Preference deckPref = findPreference("decks_include");
            if (TarotApp.isSampler)
                deckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "deck-include");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            else
                ((PreferenceCategory)findPreference("which_category")).removePreference(deckPref);

            // card subset choice, only for sampler
            Preference cardsPref = findPreference("cards_include");
            if (TarotApp.isSampler)
                cardsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "card-include");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            else
                ((PreferenceCategory)findPreference("which_category")).removePreference(cardsPref);

            // which cloth (underlay) to use in reading
            readingClothPref = findPreference("reading_cloth");
            readingClothPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PickAClothAct.class);
                    intent.putExtra("com.misatra.tarot.mode", "pick");
                    getActivity().startActivity(intent);
                    return true;
                }
            });

            // which deck to use
            cardStylePref = findPreference("card_style");
            if (TarotApp.isSampler || TarotApp.isMultiDeck || TarotApp.isCatalog || Assets.listOfType("DECK").size() <= 1)
                ((PreferenceCategory)findPreference("appearance_category")).removePreference(cardStylePref);
            else {
                cardStylePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "deck");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
                updateSummary("card_style");
            }

            // choose a kit
            kitPref = findPreference("kit");
            if (Assets.listOfType("KIT").size() >= 2) {
                kitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "kit");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
                updateSummary("kit");
            }
            else
                ((PreferenceCategory)findPreference("which_category")).removePreference(kitPref);

            // default card back to use
            cardBackPref = findPreference("card_back");
            if (deck.getBackCount() > 1)
                cardBackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), CardPrefsAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "backs");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            else
                ((PreferenceCategory)findPreference("appearance_category")).removePreference(cardBackPref);

            // which alternate cards to use
            alternateCardsPref = findPreference("alternate_cards");
            // Entries that open other activities change values while this screen is paused;
            // onResume refreshes their summaries.
            if (altCount > 0)
                alternateCardsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent;
                        if (altCount > 1) {
                            intent = new Intent(getActivity(), ExploreAct.class);
                            intent.putExtra("com.misatra.tarot.mode", "alternates");
                        }
                        else {
                            intent = new Intent(getActivity(), CardPrefsAct.class);
                            intent.putExtra("com.misatra.tarot.mode", "alternates");
                            // With a single added set, its slot is passed straight to the card
                            // screen; the raw list yields an Object, hence the cast.
                            intent.putExtra("com.misatra.tarot.slot", (Serializable) getAddedSlots().get(0));
                        }
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            else
                ((PreferenceCategory)findPreference("appearance_category")).removePreference(alternateCardsPref);

            // get the optional cards, if any
            optionalCardsPref = findPreference("optional_cards");
            if (CardDeck.getCurrentDeck().getGroupSize(CardDeck.getCurrentDeck().groupCount) > 0)
                optionalCardsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), CardPrefsAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "optional");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            else
                ((PreferenceCategory)findPreference("appearance_category")).removePreference(optionalCardsPref);

            // get audio settings, based on language. Non-English readings don't get these
            String langSpec = TarotApp.getStringSetting("langSpec");
            String resolved = LocaleUtil.resolveLanguage(langSpec == null ? "en,es" : langSpec);
            // The voice category is removed for non-English languages, matching
            // applyLanguagePrompts, which forces both prompt flags off.
            if (resolved == null || !"en".equals(resolved)) {
                PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
                screen.removePreference(findPreference("voice_category"));
            }
            else   // add prefs
                if (TarotApp.getBoolSetting("noCardPrompts")) {
                Preference cardPromptsPref = findPreference("card_prompts");
                PreferenceCategory cat = (PreferenceCategory)findPreference("voice_category");
                cat.removePreference(cardPromptsPref);
            }

            // how to pick cards from deck
            drawFromPref = findPreference("draw_from");
            updateSummary("draw_from");

            // font size
            fontSizePref = findPreference("font_size");
            updateSummary("font_size");

            // language to use, selectable versions of readings for non-English/multi-lang decks:
            ListPreference langPref = (ListPreference) (altLanguagePref = findPreference("alt_language"));
            if (langSpec != null && langSpec.indexOf(',') >= 0) {
                String nameArray[] = getResources().getStringArray(ArrayIds.languageNames);
                String valArray[] = getResources().getStringArray(ArrayIds.languageValues);
                int choices = langSpec.split(",").length;
                // make filtered arrays based on which languages are in the sequence
                String entries[] = new String[choices], entryValues[] = new String[choices];
                int at = 0;
                // Entries keep the order of the resource arrays; names and values are parallel
                // arrays, and a language is kept when its code occurs anywhere in langSpec.
                for (int i = 0 ; i < nameArray.length && at < choices ; i++) {
                    int code = Integer.valueOf(valArray[i]);
                    if (langSpec.indexOf(LocaleUtil.languageCodes[code]) >= 0) {
                        entries[at] = nameArray[i];
                        entryValues[at++] = valArray[i];
                    }
                }
                langPref.setEntries(entries);
                langPref.setEntryValues(entryValues);
                updateSummary("alt_language");
            }
            else   // else disable language option
                ((PreferenceCategory) findPreference("text_category")).removePreference(langPref);

            // drop the language option if it is still there
            Preference languageOption = findPreference("alt_language");
            if (languageOption != null) {
                ((PreferenceCategory) findPreference("text_category")).
                        removePreference(languageOption);
            }

            // What meanings to use?
            sourceWisdomPref = findPreference("source_wisdom");
            // The meanings chooser needs at least two DESC assets and is never shown in sampler
            // builds.
            if (TarotApp.isSampler || Assets.listOfType("DESC").size() <= 1)
                ((PreferenceCategory)findPreference("meaning_category")).removePreference(sourceWisdomPref);
            else {
                sourceWisdomPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ExploreAct.class);
                        intent.putExtra("com.misatra.tarot.mode", "wisdom");
                        getActivity().startActivity(intent);
                        return true;
                    }
                });
            }

            // what to show in slot meanings
            detailShowsPref = findPreference("detail_shows");
            updateSummary("detail_shows");

            // which meaning to show
            whichMeaningPref = findPreference("which_meaning");
            updateSummary("which_meaning");

            // generic meanings, if the deck has them
            genericMeaningsPref = findPreference("generic_meanings");
            if (Assets.getEntry("Generic-DESC") != null) {
                // single-language decks get a reduced generic-vs.-resource prompt
                if (langSpec == null || langSpec.indexOf(',') < 0) {
                    String prompts[] = getResources().getStringArray(ArrayIds.genericMeaningNames),
                            values[] = getResources().getStringArray(ArrayIds.genericMeaningValues);
                    // Single-language decks keep only entries 0 and 2, so both arrays need at
                    // least three items.
                    String reduced[] = { prompts[0], prompts[2] },
                            reducedVal[] = { values[0], values[2] };
                    ((ListPreference)genericMeaningsPref).setEntries(reduced);
                    ((ListPreference)genericMeaningsPref).setEntryValues(reducedVal);
                }
                updateSummary("generic_meanings");
            }
            else     // else disable generic option
                ((PreferenceCategory) findPreference("meaning_category")).removePreference(genericMeaningsPref);

            // user meaning
            findPreference("user_meaning").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), UserMeaningAct.class);
                    getActivity().startActivity(intent);
                    return true;
                }
            });

            // catalog builds drop the reading-related settings
            if (TarotApp.isCatalog) {
                ((PreferenceScreen) findPreference("preference_screen"))
                        .removePreference(findPreference("shufflecutdraw_category"));
                // Other languages have already lost the voice category above.
                if (findPreference("voice_category") != null)
                    ((PreferenceScreen) findPreference("preference_screen"))
                            .removePreference(findPreference("voice_category"));
                ((PreferenceScreen) findPreference("preference_screen"))
                        .removePreference(findPreference("meaning_category"));
                ((PreferenceCategory)findPreference("which_category")).removePreference(majorsOnlyPref);
            }
        }

        @Override
        public void onPause() {
            // Unregistering first means writes made while reloading below do not call back into
            // updateSummary as the screen goes away.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // Re-reads every value so the rest of the app sees edits made on this screen.
            loadPreferences(getActivity());   // after changes, keep essential values in line
            TarotBackupAgent.requestBackup(getActivity());
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Values chosen in the picker activities were saved while no listener was registered,
            // so their summaries are refreshed here.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            updateSummary("card_style");
            updateSummary("significator");
            updateSummary("reading_cloth");
            updateSummary("card_back");
            updateSummary("source_wisdom");
            if (CardDeck.getCurrentDeck().hasReversals())
                updateSummary("man_woman");
            updateSummary("kit");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Fires for any key; keys without a branch in updateSummary are ignored.
            updateSummary(key);
        }

        /**
         * Each branch re-reads its value into the matching static field, so the summary and the
         * rest of the app agree.
         */
        private void updateSummary(String key) {
            if (key.equals("portion_of")) {
                portionOf = Integer.valueOf(prefs.getString("portion_of", "0"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.portions);
                if (portionOf < 0 || portionOf >= names.length)
                    portionOf = 0;
                portionOfPref.setTitle(getString(ResourceIds.portionPrefix) + " " + names[portionOf]);
            }
            else if (key.equals("man_woman")) {
                manWoman = Integer.valueOf(prefs.getString("man_woman", "0"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.manWomanNames);
                if (manWoman < 0 || manWoman >= names.length)
                    manWoman = 0;
                manWomanPref.setTitle(getString(ResourceIds.manWomanPrefix) + " " + names[manWoman]);
            }
            else if (key.equals("significator")) {
                // Negative values are special choices with their own text; zero and above are deck
                // slots named by the current deck.
                significator = prefs.getInt("significator", -1);
                String significatorText;
                // -1, -2 and -4 have their own strings; any other negative value gets the generic
                // one.
                if (significator < 0)
                    significatorText = (significator == -2 ? TarotApp.getAppResources().getString(ResourceIds.significatorMinus2) :
                            significator == -1 ? TarotApp.getAppResources().getString(ResourceIds.significatorMinus1) :
                                    significator == -4 ?
                                            TarotApp.getAppResources().getString(ResourceIds.significatorMinus4) :
                                            TarotApp.getAppResources().getString(ResourceIds.significatorOther));
                else
                    significatorText = CardDeck.getCurrentDeck().getCardName(significator);
                significatorPref.setSummary(significatorText);
            }
            else if (key.equals("card_style")) {
                cardStyle = prefs.getString("card_style", Assets.getDefaultId("DECK"));
                // A stored id that no longer matches an asset is shown as "[unknown]".
                String name = Assets.getName(Assets.getEntry(cardStyle));
                if (name == null)
                    name = "[unknown]";
                cardStylePref.setSummary(name);
            }
            else if (key.equals("reading_cloth")) {
                readingCloth = prefs.getString("reading_cloth", Assets.getDefaultId("CLOTH"));
                String name = Assets.getName(Assets.getEntry(readingCloth));
                if (name == null)
                    name = "[unknown]";
                readingClothPref.setSummary(name);
            }
            else if (key.equals("card_back") && CardDeck.getCurrentDeck().getBackCount() > 1) {
                cardBack = prefs.getInt("card_back", 0);
                cardBackPref.setSummary(CardDeck.getCurrentDeck().getBackName(cardBack));
            }
            else if (key.equals("draw_from")) {
                drawFrom = Integer.valueOf(prefs.getString("draw_from", "0"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.drawFromNames);
                if (drawFrom < 0 || drawFrom >= names.length)
                    drawFrom = 0;
                drawFromPref.setSummary(names[drawFrom]);
            }
            else if (key.equals("font_size")) {
                // update select list and set default
                fontSize = Integer.valueOf(prefs.getString("font_size", "1"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.fontSizeNames);
                if (fontSize < 0 || fontSize >= names.length)
                    fontSize = 1;
                fontSizePref.setSummary(names[fontSize]);
            }
            else if (key.equals("alt_language")) {
                // update select list and set default summary
                altLanguage = Integer.valueOf(prefs.getString("alt_language", "0"));
                // Any index outside the language code table falls back to 0.
                if (altLanguage < 0 || altLanguage >= LocaleUtil.languageCodes.length)
                    altLanguage = 0;
                altLanguagePref.setSummary(LocaleUtil.languageNames[altLanguage]);
            }
            else if (key.equals("source_wisdom")) {
                // The summary for source_wisdom comes from the default_meanings value that the
                // explorer stores.
                defaultMeanings = prefs.getString("default_meanings", Assets.getDefaultId("DESC"));
                String name = Assets.getName(Assets.getEntry(defaultMeanings));
                if (name == null)
                    name = "[unknown]";
                sourceWisdomPref.setSummary(name);
            }
            else if (key.equals("detail_shows")) {
                detailShows = Integer.valueOf(prefs.getString("detail_shows", "0"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.detailShowsNames);
                if (detailShows < 0 || detailShows >= names.length)
                    detailShows = 0;
                detailShowsPref.setSummary(names[detailShows]);
            }
            else if (key.equals("which_meaning")) {
                whichMeaning = Integer.valueOf(prefs.getString("which_meaning", "3"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.whichMeaningNames);
                if (whichMeaning < 0 || whichMeaning >= names.length)
                    whichMeaning = 3;
                whichMeaningPref.setSummary(names[whichMeaning]);
            }
            else if (key.equals("generic_meanings")) {
                String langSpec = TarotApp.getStringSetting("langSpec");
                genericMeanings = Integer.valueOf(prefs.getString("generic_meanings",
                        (langSpec != null && langSpec.indexOf(',') >= 0) ? "1" : "0"));
                String names[] = TarotApp.getAppResources().getStringArray(ArrayIds.genericMeaningNames);
                if (genericMeanings < 0 || genericMeanings >= names.length)
                    genericMeanings = 1;
                genericMeaningsPref.setSummary(names[genericMeanings]);
            }
            else if (key.equals("kit")) {
                // Only when more than one kit exists, matching onCreate, which removes the entry
                // otherwise.
                if (Assets.listOfType("KIT").size() > 1) {
                    kit = prefs.getString("kit", Assets.getDefaultId("KIT"));
                    String name = Assets.getName(Assets.getEntry(kit));
                    if (name == null)
                        name = "[unknown]";
                    kitPref.setSummary(name);
                }
            }
        }
    }
}
