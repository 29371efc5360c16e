/*
 * Picks a display language for content that lists its available language codes. It prefers the
 * device language, then the alternate language chosen in Prefs, then English. resolveLanguage
 * memoizes the pick for each code list, and clearCache drops both the preference list and the memo
 * so they are rebuilt on next use.
 */
package app.cards;

import com.misatra.tarot.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class LocaleUtil
{
	private static ArrayList languages;
	private static HashMap cache;
	
	public static final String[] languageCodes = {"en", "es", "de", "fr", "it", "ru", "nl", "pt"};
	public static final String[] languageNames = {"English", "Español", "Deutsch", "Français", "Italiano", "Русский", "Nederlands", "Português"};

	private static void refreshLanguages()
	{
		ArrayList newLangs; 
		boolean update = false;
		
		newLangs = new ArrayList();
		newLangs.add(Locale.getDefault().getLanguage());
		// Prefs.altLanguage must be a valid index into languageCodes, 0 to 7.
		newLangs.add(languageCodes[Prefs.altLanguage]);
		newLangs.add("en");
		if (languages == null || newLangs.size() != languages.size())
			update = true;
		else
		{
			int i = 0;
			
			while (i < newLangs.size() && newLangs.get(i).equals(languages.get(i)))
				i++;
			if (i < newLangs.size())
				update = true;
		}
		if (update)
		{
			languages = newLangs;
			// Cached picks were made against the old preference order, so they are dropped when
			// that order changes.
			cache.clear();
		}
	}
	
	private static String pickLanguage(String langStr)
	{
		if (languages == null)
			refreshLanguages();
		// The first preference found in the comma list wins. For "fr,de" with device language de
		// the result is de, and with no match it is en.
		String[] langCodes = langStr.split(",");
		for (String lang : (ArrayList<String>)languages)
			for (String lc : langCodes)
				if (lang.equals(lc))
					return lang;
		return "en";
	}
	
	public static boolean matchesLanguage(String langStr)
	{
		return resolveLanguage(langStr).equals(languages.get(0));
	}
	
	public static void clearCache()
	{
		languages = null;
		cache = null;
	}
	
	public static String getLocaleTag()
	{
		String lang = Locale.getDefault().getLanguage();
		String ctry = Locale.getDefault().getCountry();
		if (ctry != null && ctry.length() > 0)
			lang += "-" + ctry;
		return lang;
	}
	
	public static String resolveLanguage(String langStr)
	{
		String lang;
		
		if (cache == null)
			cache = new HashMap();
		lang = (String)cache.get(langStr);
		if (lang == null)
		{
			lang = pickLanguage(langStr);
			cache.put(langStr, lang);
		}
		return lang;
	}
}
