package com.misatra.tarot;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.cards.Assets;
import app.cards.CardDeck;
import app.cards.CardMeanings;
import app.cards.DeckInfo;
import app.cards.LocaleUtil;
import app.cards.DeckIds;
import app.cards.UpdateManager;

import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Application holding the app-wide settings and
 * initializing the static data.
 */
public class TarotApp extends Application
{
    public static boolean isSampler;
    public static boolean isMultiDeck;
    public static boolean isStore;
    public static boolean isCatalog;
    public static boolean restricted;

    private static HashMap settings;
    private static Context context;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// Flush the caches:
    	LocaleUtil.clearCache();
    	Prefs.applyLanguagePrompts();
    	CardDeck.reset();
    	CardMeanings.reset();
    }

	@Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        // Default settings:
        settings = new HashMap();
        settings.put("paperColor",			"#FEF3E3");
        settings.put("textColor",			"black");
        settings.put("linkColor",			"purple");
        settings.put("tagLineColor",		"darkGray");
        settings.put("headerColor",			"#444444");
        settings.put("placeholderColor",	"#F0F0FF");
        settings.put("placeholderEdgeColor","darkGray");
        settings.put("baseURL",				"http://www.cardsite.example/");
        Assets.init(this);
        isSampler = this.getBoolSetting("isSampler");
        isMultiDeck = this.getBoolSetting("isMultiDeck");
        isStore = this.getBoolSetting("isStore");
        isCatalog = this.getBoolSetting("isCatalog");
        restricted = isCatalog;
        // Store and catalog builds always count as multi-deck.
        if (isStore || isCatalog)
        {
        	isMultiDeck = true;
        }
        Prefs.initPreferences(this);
        DeckInfo.loadDecks();
        DeckIds.rebuild();
        Journal.initialize(this);
        // Check for any updates to assets:
        if (TarotApp.isSampler || TarotApp.isStore || TarotApp.isCatalog)
        {
        	UpdateManager.init();
        	UpdateManager.checkForUpdates();
        }
    }
	@Override
    public void onTerminate()
    {
    	super.onTerminate();
    }

    /**
     * Return string as a boolean/primitive Boolean,
     * according to some arbitrary conventions.
     * @param key
     * @return primitive boolean, defaults to false.
     */
    public static boolean getBoolSetting(String key)
    {
    	boolean result = false;
    	String val = (String) settings.get(key);
    	if (val != null)
    	{
    		// Matching is exact and case-sensitive; "yes" or "True" gives false.
    		result = val.equals("true") || val.equals("1") || val.equals("YES");
    	}
    	return result;
    }
    /**
     * Return string as an integer androidColor,
     * according to arbitrary conventions.
     * @param key
     * @return int
     */
    public static int getColorSetting(String key)
    {
    	String val = (String) settings.get(key);
    	return ViewUtils.parseColor(val);
    }
    public static int getIntValue(String key)
    {
    	String val = (String) settings.get(key);
    	// A missing or empty value gives 0. A non-numeric value throws NumberFormatException.
    	if (val != null && val.length() > 0)
    		return Integer.parseInt(val);
    	return 0;
    }
    public static String getStringSetting(String key)
    {
    	return (String) settings.get(key);
    }
    public static Resources getAppResources()
    {
    	return context.getResources();
    }
	/**
	 * Adds the key-value pairs of an incoming map to the settings.
	 * @param map an incoming map of key-value pairs
	 */
	public static void addSettings(HashMap map)
	{
		settings.putAll(map);
	}

	/**
	 * Converts a date to an index of days since 1970-1-1,
	 * adjusting for local time zone. To obtain a day of the
	 * week in the range 0-6, you can take
	 * <pre>
	 * int day = (4 + dayIndexOf(date)) % 7;
	 * </pre>
	 * @param date any date
	 * @return days since 1970-1-1
	 */
	public static int dayIndexOf(Date date)
	{
		Calendar cal = new GregorianCalendar();
		int offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
		// 86400000 ms is one day. Shifting back two hours makes 01:30 local time still count as
		// the previous day.
		long days = date.getTime() + offset - 7200000; // Day changes at 2 hours.
		return (int) (days / 86400000);
	}
		
	public static int todayIndex()
	{
		Calendar cal = new GregorianCalendar();
		int offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
		long days = System.currentTimeMillis() + offset - 7200000; // Day changes at 2 hours.
		return (int) (days / 86400000);
	}
	/**
	 * Returns the card of the day, picking a new one when the day
	 * index stored in the preference differs from today's.
	 * The preference holds the day index above the low 16 bits,
	 * the card in the low 15 bits and a random flag in bit 0x8000.
	 * @return card with the 0x8000 flag bit
	 */
	public static int getCardOfTheDay()
	{
		int day = todayIndex();
		long stored = Prefs.getLongPref("cardOfTheDay");
		// The low 16 bits hold the card including the 0x8000 flag; bits above hold the day index.
		// A missing preference reads as day 0, which differs from today.
		int card = (int) (stored & 0xffff);
		if (day == ((int) (stored >> 16))) return card; // Same day.
		// Pick a new card for this day:
		SpreadSession session = new SpreadSession();

		session.getShuffle().shuffle();
		// Avoid repeating previous card.
		do
		{
			card = session.getShuffle().draw();
		}
		while (card == (stored & 0x7fff));
		boolean reversed = ViewUtils.randomInt(2) > 0;
		if (reversed) card += 0x8000;
		// For example, day 100 with card 5 and the flag set stores (100 << 16) + 0x8005.
		stored = (((long) day) << 16) + card;
		Prefs.putLongPref("cardOfTheDay", stored);
		return card;
	}
	/**
	 * Return FileInputStream to file under app's local 'files'
	 * directory.
	 * @param name
	 * @return input stream, or null on failure
	 */
	public static FileInputStream openInputFile(String name)
	{
		FileInputStream file = null;
		// Any failure, including a missing file, is swallowed and yields null.
		try { file = context.openFileInput(name); } catch (Exception e) {}
		return file;
	}

	/**
	 * Return FileOutputStream to file under app's local 'files'
	 * directory.
	 * @param name
	 * @return output stream, or null on failure
	 */
	public static FileOutputStream openOutputFile(String name)
	{
		FileOutputStream file = null;
		// MODE_PRIVATE replaces any existing file of that name.
		try { file = context.openFileOutput(name, Context.MODE_PRIVATE); } catch (Exception e) {}
		return file;
	}
	
	public static void playSound(String prefix, int variants)
	{
		if (!Prefs.usagePrompts || prefix == null || prefix.length() < 1)
			return;
		// More than one variant: a random number is appended.
		// Zero or one variant: "0" is appended.
		// Negative: the plain name is used.
		if (variants > 1)
			prefix = prefix + ViewUtils.randomInt(variants);
		else if (variants >= 0)
			prefix = prefix + "0";
		SoundPlayer.play(Prefs.speakerNames[Prefs.deckOffset] + File.separator + prefix + ".mp3");
	}
	/**
	 * Reloads the asset data if an update has been installed.
	 */
	public static void initData()
	{
		// Reloads in the same order as onCreate, so SynthIndex sees the new decks.
		if (UpdateManager.hasInstalledUpdate())
		{
			Assets.init(context);
	    	DeckInfo.loadDecks();
	        DeckIds.rebuild();
	        UpdateManager.init();
		}
	}
	public static Context getAppContext()
	{
		return context;
	}
}
