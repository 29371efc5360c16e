package com.misatra.tarot;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the preferences, the journal and the user's card meanings.
 */
public class TarotBackupAgent extends BackupAgentHelper
{
	/**
	 * Tells the backup manager that the user's data changed.
	 * @param context any context
	 */
	public static void requestBackup(Context context)
	{
		BackupManager backupmgr = new BackupManager(context); 
		// Only marks data as changed; the backup itself is scheduled by the system.
		backupmgr.dataChanged();
	}
	@Override public void onCreate()
	{
		// Default shared preferences are stored under this file name.
		String prefsName = TarotApp.getAppContext().getPackageName()
						+ "_preferences";
		
		SharedPreferencesBackupHelper prefsBkup = 
						new SharedPreferencesBackupHelper(this, prefsName);
		
		addHelper("prefs", prefsBkup);
		
		// Names are relative to the app's files directory, the same place openOutputFile writes.
		FileBackupHelper journalBackup =
				new FileBackupHelper(this, "journal.dat");
		addHelper("journal", journalBackup);

		FileBackupHelper userMeanings = 
					new FileBackupHelper(this, "UserCardDesc.dat");
		addHelper("meanings", userMeanings);
	}
}
