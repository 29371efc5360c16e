/*
 * Keeps the app's content updates current: a status file is fetched and checked, then numbered
 * UpdateN.dat files are downloaded one at a time through Android's DownloadManager, unmasked and
 * MD5-checked into a zip, expanded into a temp directory and moved into the updates directory. All
 * fields are static; the single instance exists only as the DownloadTask listener and as the lock
 * for compareAndSetState, which lets just one check or update sequence run at a time. Each step
 * hands off to the next (downloadNextUpdate, the receiver, processDownloadedDat, extractUpdate,
 * installUpdate, then the next download), and every exit resets state to STATE_NONE and records an
 * updateStatus persisted in Prefs. checkForUpdates must run first, since it creates the
 * directories and registers the receiver, and it resumes a sequence interrupted after download or
 * unmasking.
 */
package app.cards;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

import app.ui.DownloadTask;
import app.ui.Tokenizer;
import app.ui.ViewUtils;
import book.BookBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager implements DownloadTask.DownloadListener {
	/**
	 * STATE_ values are the one phase held in state; anything but STATE_NONE blocks
	 * requestStatusDownload, startPendingUpdate and the resume paths in checkForUpdates.
	 */
	final static int STATE_NONE = 0;
	final static int STATE_CHECK_START = 1;
	final static int STATE_CHECK_UPDATE = 2;
	final static int STATE_START_UPDATE = 3;
	final static int STATE_CANCEL = 4;

	/**
	 * STATUS_ values are the last outcome, persisted and returned by getUpdateStatus, which treats
	 * every value from STATUS_CHECKED_READY upward as a finished check, so their order matters.
	 */
	final static int STATUS_CHECKING = 1;
	final static int STATUS_CHECKED = 2;
	final static int STATUS_CHECKED_READY = 3;
	final static int STATUS_CHECKED_UPTODATE = 4;
	final static int STATUS_CHECKED_OFFLINE = 5;
	final static int STATUS_CHECKED_FAILED = 6;
	final static int STATUS_CHECKED_NOSPACE = 7;
	final static int STATUS_CHECKED_CANCEL = 8;

	static UpdateManager instance;
	static boolean firstLoad = true;
	/**
	 * updateIndex counts installed updates, so the next one fetched is numbered updateIndex + 1;
	 * initialUpdateIndex is that count at init and anchors hasInstalledUpdate and the progress
	 * percentage.
	 */
	static int updateIndex, initialUpdateIndex, state;
	static float progress;
	static boolean beta;

	static File updatesDir, tempDir, downloadDir;
	static int maxNewsSeen, updateStatus, availableUpdates, newsId;
	static long lastCheckTime, nextCheckTime;
	static String newsHtml;

	private static DownloadManager downloadManager;
	/**
	 * -1 means no download in flight; the receiver and updateProgress act only on a real id.
	 */
	private static long downloadId = -1;
	private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver hears every completed DownloadManager download, so the id comparison
			// keeps only the one this class enqueued.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == id) {
				Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						progress = 1f;
						// Unmasking and unzipping are file-heavy, so they run off the thread that
						// delivers the broadcast; a cancelled sequence just returns to idle.
						if (state != STATE_CANCEL)            // start processing update in a new thread!
							new Thread(new Runnable() {
								@Override
								public void run() {
									processDownloadedDat();
								}
							}).start();
						else
							while (!instance.compareAndSetState(state, STATE_NONE))
							{  }
					}
					else if (status == DownloadManager.STATUS_FAILED) {
						// Insufficient space is reported as NOSPACE; every other failure reason is
						// reported as offline.
						setUpdateStatus(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? STATUS_CHECKED_NOSPACE : STATUS_CHECKED_OFFLINE);
						while (!instance.compareAndSetState(state, STATE_NONE)) {  }
					}
				}
				cursor.close();
				// Cleared after handling so updateProgress stops querying a finished download.
				downloadId = -1;
			}
		}
	};

	//------------------------------------------------------------------------------------
	public static void init() {
		// Counts consecutive bundled entries: with Update1-UPDATE and Update2-UPDATE present but
		// no Update3-UPDATE, updateIndex ends at 2 and the next download is Update3.
		updateIndex = 0;
		while (Assets.getEntry("Update" + (updateIndex + 1) + "-UPDATE") != null)
		   ++updateIndex;
		initialUpdateIndex = updateIndex;

		// Prefs are read only on the first call per process; later calls only recount the bundled
		// updates.
		if (firstLoad) {
			firstLoad = false;
			maxNewsSeen = (int) Prefs.getLongPref("maxNewsSeenKey");
			updateStatus = (int) Prefs.getLongPref("lastUpdateStatusKey");
			lastCheckTime = Prefs.getLongPref("lastUpdateCheckKey");
			nextCheckTime = Prefs.getLongPref("nextUpdateCheckKey");

			// A saved status lets availableUpdates and the news be known before the next network
			// check succeeds.
			String status = Assets.readText("~/status.txt");
			if (status != null && status.length() > 0)
				parseStatus(status);
		}
	}

	//------------------------------------------------------------------------------------
	public static void startBetaCheck() {
		// beta stays set for the process, so every later status and update URL gets the -beta
		// suffix.
		beta = true;
		requestStatusDownload();
	}

	//------------------------------------------------------------------------------------
	public static void setUpdateStatus(int newStatus) {
		updateStatus = newStatus;
		// Every status change stamps lastCheckTime and rewrites nextCheckTime, so the persisted
		// next time is whatever requestStatusDownload last computed.
		lastCheckTime = new Date().getTime();
		Prefs.putLongPref("lastUpdateStatusKey", updateStatus);
		Prefs.putLongPref("lastUpdateCheckKey", lastCheckTime);
		Prefs.putLongPref("nextUpdateCheckKey", nextCheckTime);
	}

	//------------------------------------------------------------------------------------
	public static void downloadNextUpdate() {
		// STATUS_CHECKED marks the download phase, the only status for which getUpdateStatus
		// computes a percentage.
		setUpdateStatus(STATUS_CHECKED);
		// With isSampler and isCatalog false, beta off and updateIndex 2, this yields baseURL +
		// "updates/store/Update3.dat".
		String url = TarotApp.getStringSetting("baseURL") + "updates/" +
				(TarotApp.isSampler ? "sampler" : (TarotApp.isCatalog ? "catalog" : "store")) +
				(beta ? "-beta" : "") + "/Update" + (updateIndex + 1) + ".dat";
		enqueueDownload(url, "Update" + (updateIndex + 1) + ".dat");
	}

	//------------------------------------------------------------------------------------
	public static void processDownloadedDat() {
		// enqueueDownload saves into the external files Download directory, which downloadDir
		// points at, under this same name.
		File dat = new File(downloadDir, "Update" + (updateIndex + 1) + ".dat");
		File zip = new File(tempDir, "Update" + (updateIndex + 1) + ".zip");
		boolean success = deobfuscateFile(dat, zip);

		// A partial zip is removed so checkForUpdates will not try to extract it later.
		if (!success)
			zip.delete();

		// Two of these increments follow a finished download, bringing progress to about 1.111;
		// getUpdateStatus divides by 1.1111112 to rescale that to 100.
		progress += 0.055555582f;
		if (!success || (state == STATE_CANCEL)) {
			while (!instance.compareAndSetState(state, STATE_NONE))
			{  }
			setUpdateStatus(STATUS_CHECKED_FAILED);
			return; // bail if no success or if processing is canceled
		}
		extractUpdate();
	}

	//------------------------------------------------------------------------------------
	public static void extractUpdate() {
		// The zip name matches what processDownloadedDat wrote, so a restart can call this
		// directly when only the zip survived.
		File zip = new File(tempDir, "Update" + (updateIndex + 1) + ".zip");
		boolean success = expandZip(zip, tempDir);

		progress += 0.055555582f;
		if (!success || (state == STATE_CANCEL)) {
			while (!instance.compareAndSetState(state, STATE_NONE))
			{  }
			setUpdateStatus(STATUS_CHECKED_FAILED);
			return; // bail if no success or if extract is canceled
		}
		installUpdate();
	}

	//------------------------------------------------------------------------------------
	public static void installUpdate() {
		// The zip is expected to hold a top-level UpdateN directory; only that directory is
		// installed.
		File src = new File(tempDir, "Update" + (updateIndex + 1));
		File dst = new File(updatesDir, "Update" + (updateIndex + 1));

		// Any older copy of this numbered update is removed first so the rename has a free target.
		removePath(dst);
		boolean success = src.renameTo(dst);
		if (success)
			++updateIndex;
		else	// otherwise, we failed
			removeDir(src);

		// The chain continues only for a user-started update with more updates left and at least
		// 60 MB free.
		if (success && state == STATE_START_UPDATE && updateIndex < availableUpdates && getFreeSpaceMb() >= 60)
			downloadNextUpdate();   // we just installed an update, do another!
		else {
			// A failed rename reports CANCEL; otherwise more updates left with under 60 MB free
			// reports NOSPACE, and anything else, including a plain status check, reports up to
			// date.
			int status = STATUS_CHECKED_UPTODATE;
			if (!success)
				status = STATUS_CHECKED_CANCEL;
			else if (state == STATE_START_UPDATE && updateIndex < availableUpdates && getFreeSpaceMb() < 60)
				status = STATUS_CHECKED_NOSPACE;
			setUpdateStatus(status);
			while (!instance.compareAndSetState(state, STATE_NONE))
			{  }
		}
	}

	//------------------------------------------------------------------------------------
	private static void cleanDir(File dir, String excludePrefix) {
		// Deletes a directory's contents recursively but not the directory itself; excludePrefix
		// applies only at the top level, since the recursion passes null.
		if (dir != null && dir.exists() && dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				// skip payload (zip) file and corresponding directory
				if (excludePrefix == null || !file.getName().startsWith(excludePrefix)) {
					if (file.isDirectory())
						cleanDir(file, null);
					file.delete();
				}
			}
		} else {
			Log.e("Updates", "CleanDir missing: " + (dir == null ? "<null>" : dir.toString()));
			Log.e("Updates", "  exists " + dir.exists() + " isDir " + dir.isDirectory());
		}
	}

	//------------------------------------------------------------------------------------
	private static void removeDir(File dir) {
		// Unlike removePath, this also tries to delete dir when it does not exist.
		cleanDir(dir, null);
		dir.delete();
	}

	//------------------------------------------------------------------------------------
	private static void removePath(File dir) {
		// Handles a plain file, a directory tree or a missing path.
		if (dir.exists()) {
			if (dir.isDirectory())
				cleanDir(dir, null);
			dir.delete();
		}
	}

	//------------------------------------------------------------------------------------
	private static boolean verifyChecksum(String filename, byte[] data) {
		// The data must hold at least the 16-byte MD5 trailer.
		if (data.length < 16)
			return false;

		// Unmasks in place, trailer included, so the caller then reads the plain bytes from the
		// same array.
		applyKeyMask(data, data.length, filename);

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception ex) {
			return false;
		}
		// The MD5 of everything before the trailer must equal the unmasked trailer.
		digest.update(data, 0, data.length - 16);
		byte[] md5 = digest.digest();

		for (int i = 0; i < 16; i++) {
			if (md5[i] != data[data.length - 16 + i])
				return false;
		}
		return true;
	}

	//------------------------------------------------------------------------------------
	private static boolean deobfuscateFile(File inFile, File outFile) {
		// Reads inFile in chunks, XORs each with a keystream seeded from the MD5 of the file name,
		// writes all but the final 16 bytes to outFile and returns whether those 16 bytes equal
		// the MD5 of what was written.
		MessageDigest digest;
		FileInputStream in;
		FileOutputStream out;
		String filename = inFile.getName();
		// For a 4112-byte file the first chunk is 4096, the 16 left over are folded in, and 4112
		// bytes are read at once, exactly filling this buffer.
		byte inBuffer[] = new byte[4096 + 16]; // one extra 16-byte block in case we misjudge and end up with a small chunk at the end
		byte[] saved = new byte[16];

		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception ex) {
			return false;
		}
		try {
			byte bytes[] = filename.getBytes("UTF-8");
			digest.update(bytes, 0, filename.length()); // setup seed with filename
		} catch (Exception ex) {
			return false;
		}
		byte[] nameHash = digest.digest();
		// The seed is the first four name-hash bytes read little-endian.
		int seed = (nameHash[0] & 0xff) + ((nameHash[1] & 0xff) << 8) + ((nameHash[2] & 0xff) << 16) + ((nameHash[3] & 0xff) << 24);

		long fileSize = inFile.length();
		// Files too large for an int index or shorter than the trailer fall through to return
		// false.
		if (fileSize > Integer.MAX_VALUE)
			Log.e("Updates", "DeobfuscateFile limited to 2Gig, working on " + inFile.toString());
		else if (fileSize < 16)
			Log.e("Updates", "DeobfuscateFile file too small! (" + fileSize + "/" + 16 + ")");
		else {
			try {
				in = new FileInputStream(inFile);
			} catch (Exception ex) {
				Log.e("Updates", "DeobfuscateFile unable to open " + inFile.toString());
				return false;
			}
			// The open stream can still read the deleted file; afterward a rerun of
			// checkForUpdates finds only the zip.
			inFile.delete();

			try {
				out = new FileOutputStream(outFile);
			} catch (Exception ex) {
				Log.e("Updates", "DeobfuscateFile unable to open " + outFile.toString());
				try {in.close();} catch (Exception ex2) {} // attempt to close the input too
				return false;
			}
			// The same digest, used for the name seed, is reset to hash the payload.
			digest.reset();

			long processed = 0;
			while (processed < fileSize) {
				final int BUFSIZE = 4096; // buffer must be a multiple of four for this to work!
				// For a 5000-byte file: first chunk 4096 with 904 left; next 888, then the 16
				// remaining are folded in to make 904, and the last 16 of those become the
				// trailer.
				long chunkSize = (fileSize - 16 - processed) > BUFSIZE ? BUFSIZE : (fileSize - 16 - processed); // size excluding the MD5 checksum at the end
				// fold a remainder of at most 16 bytes (the checksum) into this chunk
				if ((fileSize - processed - chunkSize) <= 16)
					chunkSize += fileSize - processed - chunkSize;

				try {
					if (in.read(inBuffer, 0, (int) chunkSize) != (int) chunkSize) {
						Log.e("Updates", "Read error on DeobfuscateFile!");
						try {in.close(); out.close();} catch (Exception ex2) {}
						return false;
					}
				} catch (Exception ex) {
					try {in.close(); out.close();} catch (Exception ex2) {}
					return false;
				}

				int i = 0;
				while (i + 4 <= chunkSize) {
					// The word index (processed + i) >>> 2 enters each step, so the keystream
					// depends on position and stays continuous across chunks because all but the
					// last chunk are multiples of four.
					seed = (seed >>> 30 ^ seed) * 1812433253 + (int) ((processed + i) >>> 2);
					inBuffer[i] ^= seed;
					inBuffer[i + 1] ^= seed >> 8;
					inBuffer[i + 2] ^= seed >> 16;
					inBuffer[i + 3] ^= seed >> 24;
					i += 4;
				}
				// Only the final chunk can leave one to three bytes; they share one more seed
				// step, shifted a byte at a time.
				if (i < chunkSize) {
					seed = (seed >>> 30 ^ seed) * 1812433253 + (int) ((processed + i) >>> 2);
					for (; i < chunkSize; i++) {
						inBuffer[i] ^= seed;
						seed >>= 8;
					}
				}
				processed += chunkSize;
				// The trailer is unmasked with the rest, then held back from the digest and the
				// output.
				if (processed >= fileSize) {
					chunkSize -= 16;
					for (int i2 = 0; i2 < 16; i2++) // grab final check value
						saved[i2] = inBuffer[(int) chunkSize + i2];
					// When the final chunk was only the trailer, there is nothing left to hash or
					// write.
					if (chunkSize <= 0)
						break; // if there is no data left after grabbing the checksum, we're done!
				}
				digest.update(inBuffer, 0, (int) chunkSize);
				try {
					out.write(inBuffer, 0, (int) chunkSize);
				} catch (Exception ex) {
					Log.e("Updates", "DeobfuscateFile write error on " + outFile.toString());
					try {in.close(); out.close();} catch (Exception ex2) {}
					return false;
				}
			}
			try {in.close(); out.close();} catch (Exception ex2) {}

			// Now check the checksum
			byte[] calculated = digest.digest();
			// Any difference between the computed MD5 and the stored trailer makes the whole file
			// count as bad.
			boolean checksumResult = true;
			for (int i = 0; i < 16; i++) {
				if (calculated[i] != saved[i]) {
					checksumResult = false;
					break;
				}
			}
			return checksumResult;
		}
		return false;
	}

	//------------------------------------------------------------------------------------
	private static boolean expandZip(File zipfile, File dir) {
		// The zip is deleted once opened, so an interrupted expand cannot be resumed; any
		// exception returns false, leaving files already written in dir.
		final int BUFFER = 4096;
		ZipInputStream zis = null;

		try {
			int count;
			byte data[] = new byte[BUFFER];
			ZipEntry entry;

			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
			zipfile.delete();

			while ((entry = zis.getNextEntry()) != null) {
				// Bail on Apple stuff, I don't want that crap
				String entryName = entry.getName();
				if (entryName.startsWith("__MACOSX") || entryName.contains("/._") || entryName.endsWith(".DS_Store"))
					continue;

				if (entry.isDirectory()) {
					// Assume directories are stored parents first then children.
					File dirEntry = new File(dir, entryName.substring(0, entryName.length() - 1));
					if (!isInsideDir(dirEntry, dir)) {
						Log.e("Updates", "ExpandZip skipping entry outside target dir '" + entryName + "'!");
						continue;
					}
					// mkdir creates only the last path component, so a directory whose parent
					// entry is missing is logged as failed.
					dirEntry.mkdir();
					if (!dirEntry.isDirectory())
						Log.e("Updates", "ExpandZip failed to create dir '" + entryName + "'!");
					continue;
				}

				// FileOutputStream does not create parent directories, so a file entry whose
				// directory entry came later or is absent throws and fails the whole expand.
				File dataFile = new File(dir, entryName);
				if (!isInsideDir(dataFile, dir)) {
					Log.e("Updates", "ExpandZip skipping entry outside target dir '" + entryName + "'!");
					continue;
				}
				try (FileOutputStream fos = new FileOutputStream(dataFile)) {
					while ((count = zis.read(data)) != -1)
						fos.write(data, 0, count);
				}
			}
		} catch (Exception ex) {
			Log.e("Updates", "ExpandZipFile exception", ex);
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception ex) {}
			}
		}
		return true;
	}

	//------------------------------------------------------------------------------------
	private static boolean isInsideDir(File file, File dir) throws IOException {
		// Canonical paths resolve ".." and symlinks; the added separator stops "/x/temp2" from
		// passing as inside "/x/temp".
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	//------------------------------------------------------------------------------------
	private static long getFreeSpaceMb() {
		// Measured on the updates directory's filesystem, rounded down to whole megabytes.
		return TarotApp.getAppContext().getDir("updates", Context.MODE_PRIVATE).getFreeSpace() / (1024 * 1024);
	}

	//------------------------------------------------------------------------------------
	private static void registerDownloadReceiver() {
		Context context = TarotApp.getAppContext();
		// Registered once, from the first checkForUpdates, on the application context.
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	//------------------------------------------------------------------------------------
	private static void applyKeyMask(byte[] dat, long size, String keyStr) {
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
			byte[] str = keyStr.getBytes("UTF-8");
			digest.update(str, 0, keyStr.length());
		} catch (Exception ex) {
			return;
		}
		byte[] keyHash = digest.digest();
		int seed = (keyHash[0] & 0xff) + ((keyHash[1] & 0xff) << 8) + ((keyHash[2] & 0xff) << 16) + ((keyHash[3] & 0xff) << 24);

		int index = 0;
		// Whole words are masked while more than four bytes remain; the last one to four bytes go
		// through the tail step.
		while (index + 4 < size) {
			seed = (seed ^ seed >>> 30) * 1812433253 + (index >>> 2);
			dat[index] ^= seed;
			dat[index + 1] ^= seed >> 8;
			dat[index + 2] ^= seed >> 16;
			dat[index + 3] ^= seed >> 24;
			index += 4;
		}
		if (index < size) {
			int tailSeed = (seed >>> 30 ^ seed) * 1812433253 + (index >>> 2);
			for (; index < size; index++) {
				dat[index] ^= tailSeed;
				tailSeed >>= 8;
			}
		}
	}

	//------------------------------------------------------------------------------------
	private static boolean parseStatus(String str) {
		if (str == null)
			return false;

		// The text must supply MAX-UPDATE-AVAIL and NEWS-ID through expectInt, then the word
		// NEWS-HTML and, after a line break, one line of HTML.
		Tokenizer parser = new Tokenizer(str);
		int numUpdates = parser.expectInt("MAX-UPDATE-AVAIL");
		int newsId_ = parser.expectInt("NEWS-ID");
		if (!"NEWS-HTML".equals(parser.readWord()))
			return false;
		parser.skipLineBreak();
		String newsHtml_ = parser.readLine();

		// A status carrying no updates, no news id and no HTML is rejected, leaving the previous
		// values.
		if (numUpdates <= 0 && newsId_ <= 0 && (newsHtml_ == null || newsHtml_.length() <= 0))
			return false;

		availableUpdates = numUpdates;
		newsId = newsId_;
		newsHtml = newsHtml_;

		return true;
	}

	//------------------------------------------------------------------------------------
	private static void enqueueDownload(String srcUrl, String dstFilename) {
		Uri srcUri = Uri.parse(srcUrl);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		// Wi-Fi or mobile data is allowed, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle("My Data Download");
		request.setDescription("Android Data download using DownloadManager.");
		request.setDestinationInExternalFilesDir(TarotApp.getAppContext(), Environment.DIRECTORY_DOWNLOADS, dstFilename);
		// The id is what the receiver and updateProgress match against; a new enqueue replaces it.
		downloadId = downloadManager.enqueue(request);
	}

	//------------------------------------------------------------------------------------
	private static void updateProgress() {
		// Progress is queried only in the download phase with a live id.
		if (updateStatus != STATUS_CHECKED || downloadId < 0)
			return;

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);

		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			int current = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			// A finished download counts as 1; an unknown total counts as 0, otherwise bytes so
			// far over the total.
			progress = (status == DownloadManager.STATUS_SUCCESSFUL) ? 1f : (total > 0 ? ((float) current) / total : 0f);
		}
		cursor.close();
	}

	//------------------------------------------------------------------------------------
	public static void checkForUpdates() {
		// Directories and the receiver are set up only once, since updatesDir stays non-null
		// afterward.
		if (updatesDir == null) {
			updatesDir = TarotApp.getAppContext().getDir("updates", Context.MODE_PRIVATE);
			tempDir = TarotApp.getAppContext().getDir("temp", Context.MODE_PRIVATE);
			downloadDir = new File(TarotApp.getAppContext().getExternalFilesDir(null), "Download");
			registerDownloadReceiver();
		}

		// clean up download and temp directories in case we leave stuff during this sequence
		cleanDir(downloadDir, "Update" + (updateIndex + 1));
		cleanDir(tempDir, "Update" + (updateIndex + 1));

		// in case we're closing before processing had completed, restart processing!
		File dat = new File(downloadDir, "Update" + (updateIndex + 1) + ".dat");
		if (dat.exists() && !dat.isDirectory()) {
			if (instance == null)
				instance = new UpdateManager();
			// Resume happens only when idle, so a sequence already running is left alone.
			if (instance.compareAndSetState(STATE_NONE, STATE_CHECK_UPDATE)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						processDownloadedDat();
					}
				}).start();
				return;
			}
		}

		// in case we're closing before extraction, restart extraction!
		File zip = new File(tempDir, "Update" + (updateIndex + 1) + ".zip");
		if (zip.exists() && !zip.isDirectory()) {
			if (instance == null)
				instance = new UpdateManager();
			if (instance.compareAndSetState(STATE_NONE, STATE_CHECK_UPDATE)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						extractUpdate();
					}
				}).start();
				return;
			}
		}
		// No resume is possible here, so any leftover temp content, including an expanded update
		// folder, is removed.
		cleanDir(tempDir, null);	// clean up the temp dir
		checkIfDue();
	}

	//------------------------------------------------------------------------------------
	public static boolean hasInstalledUpdate() {
		return initialUpdateIndex < updateIndex;
	}

	//------------------------------------------------------------------------------------
	public static boolean hasPendingUpdate() {
		// True while the status lists more updates than are installed.
		return updateIndex < availableUpdates;
	}

	//------------------------------------------------------------------------------------
	public static void checkIfDue() {
		Date now = new Date();
		// A nextCheckTime of zero makes the check due at once.
		if (now.getTime() >= nextCheckTime)
		    requestStatusDownload();
	}

	//------------------------------------------------------------------------------------
	public static void requestStatusDownload() {
		if (instance == null)
			instance = new UpdateManager();
		// The next check is set from the lastCheckTime just stamped: 48 hours plus randomInt(12
		// hours) minus 6 hours, so 42 to 54 hours out if randomInt returns 0 up to its bound;
		// onDownloaded's setUpdateStatus persists it.
		if (instance.compareAndSetState(STATE_NONE, STATE_CHECK_START)) {
			setUpdateStatus(STATUS_CHECKING);
			String url = TarotApp.getStringSetting("baseURL") + "updates/" +
					(TarotApp.isSampler ? "sampler" : (TarotApp.isCatalog ? "catalog" : "store"))
					+ (beta ? "-beta" : "") + "/status.dat";
			// start the actual download in a separate thread
			new Thread(new DownloadTask(url, null, instance)).start();

			// times are in milliseconds
			nextCheckTime = lastCheckTime + (2 * 24 * 60 * 60 + ViewUtils.randomInt(12 * 60 * 60) - 6 * 60 * 60) * 1000L;
		}
	}

	//------------------------------------------------------------------------------------
	public static void startPendingUpdate() {
		// Before starting a pending update, make sure there's enough free space
		if (updateIndex < availableUpdates) {
			// Both this path and the chained downloads in installUpdate require 60 MB free.
			if (getFreeSpaceMb() < 60)
				setUpdateStatus(STATUS_CHECKED_NOSPACE);
			else {
				if (instance == null)
					instance = new UpdateManager();
				if (instance.compareAndSetState(STATE_NONE, STATE_START_UPDATE))
					downloadNextUpdate();
			}
		}
	}

	//------------------------------------------------------------------------------------
	public static boolean hasNewNews() {
		return newsId > maxNewsSeen;
	}

	//------------------------------------------------------------------------------------
	public static int getUpdateStatus(Date lastCheck, int[] progressPct) {
		if (lastCheck != null) {
			// The check time is reported only once a check has finished; otherwise it is zero.
			if (lastCheckTime > 0 && updateStatus >= STATUS_CHECKED_READY) {
				lastCheck.setTime(lastCheckTime);
			} else
				lastCheck.setTime(0);
		}
		if (progressPct != null) {
			if (updateStatus == STATUS_CHECKED) {
				updateProgress();

				// With initialUpdateIndex 2, availableUpdates 5, updateIndex 3 and progress 0.5:
				// totalReady 3, currentDone 1, current 45, so the result is round(15 + 33.3) = 48.
				int totalReady = availableUpdates, totalDone = updateIndex;
				int currentReady = initialUpdateIndex, currentDone;

				totalReady -= currentReady;
				totalDone -= currentReady;

				if (totalReady < 1)
					totalReady = 1;
				if (totalDone < 0)
					totalDone = 0;
				currentDone = totalDone >= totalReady ? totalReady - 1 : totalDone;

				float current = progress * 100 / 1.1111112f;
				progressPct[0] = Math.round(current / totalReady + currentDone * 100f / totalReady);
			} else
				progressPct[0] = 100;
		}
		return updateStatus;
	}

	//------------------------------------------------------------------------------------
	public static String getNewsHtml() {
		// Reading the news marks it as seen, so hasNewNews turns false afterward.
		if (newsId > maxNewsSeen) {
			maxNewsSeen = newsId;
			Prefs.putLongPref("maxNewsSeenKey", maxNewsSeen);
		}
		if (newsHtml == null)
			return null;

		// Text beginning with %%%BOOK is rendered by BookBuilder; any other text is wrapped in a
		// full HTML page.
		if (newsHtml.startsWith("%%%BOOK")) {	// interpret books
			return BookBuilder.render(newsHtml);
		}

		final String htmlStart = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n<html><head><title>News</title>\n" +
				"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n</head><body>\n\n";
		final String htmlEnd = "\n\n</body></html>\n";
		return htmlStart + newsHtml + htmlEnd;
	}

	//------------------------------------------------------------------------------------
	@Override
	public void onDownloaded(byte[] data) {
		// Called by DownloadTask on its thread; null data means the fetch failed and is reported
		// as offline.
		int newStatus;
		if (data != null) {
			boolean result = verifyChecksum("status.dat", data);
			newStatus = STATUS_CHECKED_FAILED;
			if (result) {
				String statusStr = null;
				try {
					// The verified 16-byte trailer is dropped before decoding the text.
					statusStr = new String(data, 0, data.length - 16, "UTF-8");
				} catch (Exception ex) {}

				// The status is saved only when it parses; a failed write is ignored and the check
				// still counts as ready.
				if (parseStatus(statusStr)) {
					File statusFile = new File(updatesDir, "status.txt");
					try {
						byte[] strData = statusStr.getBytes("UTF-8");
						FileOutputStream fos = new FileOutputStream(statusFile);
						fos.write(strData);
						fos.close();
					} catch (Exception ex) {}
					newStatus = STATUS_CHECKED_READY;
				}
			}
		} else
			newStatus = STATUS_CHECKED_OFFLINE;

		// The state is freed before the status is published.
		while (!instance.compareAndSetState(state, STATE_NONE)) {  }
		setUpdateStatus(newStatus);
	}

	//------------------------------------------------------------------------------------
	public synchronized boolean compareAndSetState(int expected, int state_) {
		// Synchronized on the single instance, so two threads cannot both leave the same expected
		// state.
		if (state == expected) {
			state = state_;
			return true;
		}
		return false;
	}
}
