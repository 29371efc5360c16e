/*
 * Keeps a tarot reading journal in an append-only file, journal.dat, and builds an in-memory index
 * of it. Each record is a 24-byte EntryHeader followed by a serialized HashMap, or by nothing for
 * a deletion record. Journal writes records through the JournalStore, load replays them in file
 * order into entriesByDate and the newest-first entries list, and getEntriesForDate reads payloads
 * back through EntryRef offsets. JournalEntry.populate fills in display and search text lazily,
 * and a JournalTrimTask runs it in the background and drops search keywords from the oldest
 * entries when the size estimate grows too large. initialize must run before getInstance, because
 * the constructor loads through the static store's context.
 */
package com.misatra.tarot;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.cards.Assets;
import app.cards.ResourceIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Journal {
    /**
     * Maps each original Date to the EntryRefs of its records, in file order, so one date can
     * point at several payloads; load rebuilds it from scratch.
     */
    private HashMap entriesByDate = null;
    /**
     * Index entries (JournalEntry), newest first because each one is inserted at position 0;
     * several can share an originalDate when later records for that date fall more than six hours
     * after their group time.
     */
    private ArrayList entries = null;
    /**
     * Running character count of description plus keyWords over populated entries; populate adds
     * to it, while removeEntry and the trim task subtract from it, all under the Journal lock.
     */
    private long approximateSize = 0;
    /**
     * Keeps a second trim task from starting while one is still running; it is cleared only when
     * the task finishes.
     */
    private boolean trimScheduled = false;

    /**
     * One row of the index, keyed by "originalDate" and "thisDate"; populate adds "spreadID",
     * "description", "keyWords" and sometimes "cardList".
     */
    public class JournalEntry extends HashMap {
        /**
         * Synchronized on the entry itself, so two threads can't populate the same row at once; a
         * non-null "description" marks it as done, so later calls do nothing.
         */
        public synchronized void populate() {
            if (get("description") == null) {
                //  This entry needs to be populated.
                ArrayList entries = getEntriesForDate((Date)get("originalDate"));
                // A date deleted meanwhile, or one whose stored entries all failed to load, leaves
                // the entry unpopulated.
                if ((entries == null) || (entries.size() == 0)) {
                    return;
                }
                // Only the first stored record for the date supplies the spread, spreadID,
                // question and card snapshot; later records contribute only their journal text to
                // keyWords.
                SpreadSession session = new SpreadSession((HashMap)entries.get(0));
                String description = null;
                String keyWords = "";
                String spreadId = (String)((HashMap)entries.get(0)).get("spreadID");
                put("spreadID", spreadId);
                String text = (String)((HashMap)entries.get(0)).get("question");
                if ((text != null) && (text.length() > 0)) {
                    description = text;
                } else {
                    text = (String)((HashMap)entries.get(0)).get("journalText");
                    if (text != null) {
                        // A 300-character journal text becomes its first 120 characters, with
                        // newlines turned into spaces so the description fits on one line.
                        description = text.length() > 120 ? text.substring(0, 120) : text;
                        description = description.replaceAll("\n", " ");
                    }
                }
                if ((description == null) || (description.length() <= 0)) {
                    // With no question and no journal text, the description falls back to the
                    // spread's title.
                    description = Assets.getTitle(Assets.getEntry(spreadId));
                    if (session.getSpread().getSlotCount() == 1) {
                        // For a one-slot spread whose card is dealt and face up, the card name
                        // and, if reversed, the reversed label are appended, e.g. "Title -
                        // CardName Reversed".
                        if ((session.getSpread().getCardId(0) >= 0) && (session.getSpread().isShowing(0))) {
                            description = description + " - " + session.getDeck().getCardName(session.getSpread().getCardId(0)) + " " +
                                (session.getSpread().isReversed(0) ?
                                    TarotApp.getAppResources().getString(ResourceIds.reversed) : "");
                        }
                    }
                }
                put("description", description);
                // keyWords joins the text of every record for the date, each prefixed by a space:
                // texts "a" and "bc" give " a bc".
                for (HashMap entry : (ArrayList<HashMap>)entries) {
                    text = (String)entry.get("journalText");
                    if ((text != null) && (text.length() > 0)) {
                        keyWords += " " + text;
                    }
                }
                put("keyWords", keyWords);

                //  Snapshot of the card IDs included in the spread.
                ArrayList cardList = new ArrayList();
                for (int i = 0; i < session.getSpread().getSlotCount(); i++) {
                    int card = session.getSpread().getCardId(i);
                    // Skips empty slots (negative IDs) and face-down cards; if nothing qualifies,
                    // no "cardList" key is stored at all.
                    if ((card >= 0) && (session.getSpread().isShowing(i))) {
                        cardList.add(Integer.valueOf(card));
                    }
                }
                if (cardList.size() > 0) {
                    put("cardList", cardList);
                }
                // The size counter is guarded by the Journal's lock rather than this entry's lock,
                // matching the trim task and removeEntry, which update it under that same lock.
                synchronized (Journal.this) {
                    approximateSize += (description.length() + keyWords.length());
                }
            }
        }
    }

    Journal() {
        // Reads the whole file index at construction; store must already be set by initialize.
        load();
    }
    /**
     *  inner class JournalTrimTask
     *
     *  Populate the index entries and, if the journal has grown too big, trim the keywords
     *  we use for search from the older entries.
     */
    private class JournalTrimTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Populates entries newest first until the estimate reaches 1,200,000 characters, then,
         * only if it has reached 1,400,000, strips keyWords from the oldest entries until it drops
         * below 1,200,000 again.
         */
        protected Integer trimEntries(Integer... params) {
            //  Walk newest-to-oldest and make sure we've got a short name.
            // The walk goes over a copy, since the UI thread adds and removes entries meanwhile.
            ArrayList snapshot;
            synchronized (Journal.this) {
                snapshot = new ArrayList(entries);
            }
            for (int i = 0; i < snapshot.size(); i++) {
                JournalEntry entry = (JournalEntry)snapshot.get(i);
                // Once the limit is reached, older entries stay unpopulated; they populate on
                // demand when something calls populate on them.
                if (approximateSize >= 1200000) {
                    break;
                }
                entry.populate();
            }
            synchronized (Journal.this) {
                // For example, at 1,450,000 with each old entry holding 10,000 keyword characters,
                // about 25 of the oldest entries lose their keywords; descriptions are kept.
                if (approximateSize >= 1400000) {
                    //  If we're deep into the red, free the keyword space for older entries.
                    for (int i = (entries.size() - 1); (i >= 0) && (approximateSize >= 1200000); i--) {
                        HashMap entry = (HashMap)entries.get(i);
                        String keyWords = (String)entry.get("keyWords");
                        if ((keyWords != null) && (keyWords.length() > 0)) {
                            entry.remove("keyWords");
                            approximateSize -= keyWords.length();
                        }
                    }
                }
            }
            return 0;
        }

        protected void onTrimFinished(Integer params) {
            // Clearing the flag here lets the next scheduleTrim start a fresh task.
            trimScheduled = false;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return trimEntries(params);
        }

        @Override
        protected void onPostExecute(Integer params) {
            //  Called on UI thread
            onTrimFinished(params);
        }
    }

    public void scheduleTrim() {
        // A call made while a trim is pending or running is dropped rather than queued.
        if (!trimScheduled) {
            trimScheduled = true;
            new JournalTrimTask().execute(0);
        }
    }

    //  Support for journal file I/O
    private static class EntryRef {
        /**
         * Offset of the payload itself, past its header, and the payload's byte count.
         */
        private long offset;
        private int length;

        EntryRef(long offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Does all file access for journal.dat; both methods are synchronized on the shared store, so
     * a read never overlaps an append.
     */
    private static class JournalStore {
        public Context context = null;

        JournalStore(Context context) {
            this.context = context;
        }

        /**
         * Reopens the file on every call, skips to the payload and deserializes it; any short
         * skip, short read or exception returns null.
         */
        public synchronized Object readEntry(EntryRef entry) {
            Object dataBack = null;
            try {
                FileInputStream journal = context.openFileInput("journal.dat");
                if (journal.skip(entry.offset) < entry.offset) {
                    journal.close();
                    Log.e("Journal", "Invalid file loc seek (" + entry.offset + ":" + entry.length + ") on input!");
                    return null;
                }
                byte[] entryData = new byte[entry.length];
                // A single read call that returns fewer bytes than the stored length is treated as
                // a bad record.
                if (journal.read(entryData, 0, entry.length) < entry.length) {
                    journal.close();
                    Log.e("Journal", "Invalid file loc read (" + entry.offset + ":" + entry.length + ") on input!");
                    return null;
                }
                journal.close();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(entryData);
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                dataBack = objectStream.readObject();
                objectStream.close();
                byteStream.close();
            } catch (Exception ex) {
                return null;
            }
            return dataBack;
        }

        /**
         * Appends a header and a serialized payload at the end of the file and never rewrites
         * existing bytes. thisDate goes into the header, and load later reads it back
         * as the entry's thisDate. Returns null if any I/O fails.
         */
        public synchronized EntryRef writeEntry(Date thisDate, Date date, Object payload) {
            EntryHeader header = new EntryHeader();
            header.date = date.getTime();
            // A null thisDate is stored as 0, and load reads that value as a deletion record.
            header.thisDate = thisDate == null ? 0 : thisDate.getTime();
            try {
                byte[] entryData = null;

                //  Serialize the payload ...
                if (payload != null) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
                    objectStream.writeObject(payload);
                    objectStream.close();
                    entryData = byteStream.toByteArray();
                    byteStream.close();
                } else {
                    entryData = new byte[0];
                }

                //  Figure out entry length and append the header and payload
                header.length = entryData.length;
                File file = new File(context.getFilesDir(), "journal.dat");
                RandomAccessFile journal = new RandomAccessFile(file, "rw");
                try {
                    long oldLength = journal.length();
                    journal.seek(oldLength);
                    // Without its header the payload would break every later load.
                    if (!header.writeHeader(journal)) {
                        return null;
                    }
                    journal.write(entryData);
                    //  ... and return a reference to the payload that was written.
                    return new EntryRef(oldLength + header.headerSize(), header.length);
                } finally {
                    journal.close();
                }
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Fixed 24-byte little-endian record header: length in bytes 0-3, a marker key in 4-7, date in
     * 8-15 and thisDate in 16-23.
     */
    private static class EntryHeader {
        public int length = 0;
        public int key = 0;
        public long date = 0;
        public long thisDate = 0;

        /**
         * Returns false on a short read or an exception, which load uses as its end-of-file test.
         */
        public boolean readHeader(FileInputStream input) {
            byte[] headerData = new byte[24];

            try {
                int bytesReadBack = input.read(headerData, 0, 24);
                if (bytesReadBack != headerData.length) {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
            //  Translate
            length = (headerData[0] & 0xFF) +
                (((headerData[1] & 0xFF) << 8)) +
                (((headerData[2] & 0xFF) << 16)) +
                (((headerData[3] << 24)));
            // writeHeader always stores bytes 1, 2, 3, 4 here, which this reads back as
            // 0x04030201, the value load checks.
            key = (headerData[4] & 0xFF) +
                (((headerData[5] & 0xFF) << 8)) +
                (((headerData[6] & 0xFF) << 16)) +
                (((headerData[7] << 24)));
            date = (headerData[8] & 0xFFL) +
                (((headerData[9] & 0xFFL) << 8)) +
                (((headerData[10] & 0xFFL) << 16)) +
                (((headerData[11] & 0xFFL) << 24)) +
                (((headerData[12] & 0xFFL) << 32)) +
                (((headerData[13] & 0xFFL) << 40)) +
                (((headerData[14] & 0xFFL) << 48)) +
                (((headerData[15] & 0xFFL) << 56));
            thisDate = (headerData[16] & 0xFFL) +
                (((headerData[17] & 0xFFL) << 8)) +
                (((headerData[18] & 0xFFL) << 16)) +
                (((headerData[19] & 0xFFL) << 24)) +
                (((headerData[20] & 0xFFL) << 32)) +
                (((headerData[21] & 0xFFL) << 40)) +
                (((headerData[22] & 0xFFL) << 48)) +
                (((headerData[23] & 0xFFL) << 56));
            return true;
        }

        /**
         * Must match the 24 bytes both methods move, since payload offsets are computed from it.
         */
        public int headerSize() {
            return 24;
        }

        public boolean writeHeader(RandomAccessFile journal) {
            byte[] headerData = new byte[24];

            //  Translate
            headerData[0] = (byte)length;
            // A payload length of 300 (0x12C) is written as bytes 0x2C, 0x01, 0x00, 0x00.
            headerData[1] = (byte)(length >> 8);
            headerData[2] = (byte)(length >> 16);
            headerData[3] = (byte)(length >> 24);
            headerData[4] = (byte)1;
            headerData[5] = (byte)2;
            headerData[6] = (byte)3;
            headerData[7] = (byte)4;
            headerData[8] = (byte)date;
            headerData[9] = (byte)(date >> 8);
            headerData[10] = (byte)(date >> 16);
            headerData[11] = (byte)(date >> 24);
            headerData[12] = (byte)(date >> 32);
            headerData[13] = (byte)(date >> 40);
            headerData[14] = (byte)(date >> 48);
            headerData[15] = (byte)(date >> 56);
            headerData[16] = (byte)thisDate;
            headerData[17] = (byte)(thisDate >> 8);
            headerData[18] = (byte)(thisDate >> 16);
            headerData[19] = (byte)(thisDate >> 24);
            headerData[20] = (byte)(thisDate >> 32);
            headerData[21] = (byte)(thisDate >> 40);
            headerData[22] = (byte)(thisDate >> 48);
            headerData[23] = (byte)(thisDate >> 56);
            try {
                journal.write(headerData);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Set by initialize and used by every Journal method that touches the file, including load.
     */
    private static JournalStore store = null;
    private static Journal instance = null;

    public static Journal getInstance() {
        // The first call builds the Journal and loads the file.
        if (instance == null) {
            instance = new Journal();
        }
        return instance;
    }

    public static void initialize(Context context) {
        store = new JournalStore(context);
    }

    /**
     * Persists first and updates the index only if the write succeeds. A record with no "thisDate"
     * takes its "originalDate", which makes it start a new index entry, and one with no
     * "originalDate" is filed under its "thisDate".
     */
    public synchronized void addEntry(HashMap entry)  {
        Date date = (Date)entry.get("originalDate");
        Date thisDate = (Date)entry.get("thisDate");
        if (thisDate == null) {
            thisDate = (Date)date.clone();
        }
        if (date == null) {
            //  Assign to any old date ...
            date = (Date)thisDate.clone();
        }

        EntryRef newEntryRef = store.writeEntry(thisDate, date, entry);
        // A failed write leaves nothing on disk to index.
        if (newEntryRef == null) {
            return;
        }
        //  We've persisted the journal entry ...

        ArrayList entryList = (ArrayList)entriesByDate.get(date);
        if (entryList != null) {
            // Appending to the existing list keeps the refs in write order, matching what load
            // rebuilds.
            entryList.add(newEntryRef);
        } else {
            entryList = new ArrayList();
            entryList.add(newEntryRef);
            entriesByDate.put(date, entryList);
        }
        //  ... index by original date.

        if (thisDate.equals(date) ||
                ((thisDate.getTime() - resolveGroupTime(thisDate, date, entryList)) > (1000 * 60 * 60 * 6))) {
            //  This entry is new, or more than six hours after its group's time, so add a new index entry.
            JournalEntry indexEntry = new JournalEntry();
            indexEntry.put("originalDate", date);
            indexEntry.put("thisDate", thisDate);
            // Inserting at 0 keeps the newest index entry first, as load does.
            entries.add(0, indexEntry);
        }
    }

    /**
     * Drops every ref and every index row for the date and takes their populated text off the size
     * estimate; an unknown date only logs.
     */
    public synchronized void removeEntry(Date date) {
        //  Remove from in-memory structures only.  The file is not updated here.
        ArrayList entryList = (ArrayList)entriesByDate.get(date);
        if (entryList != null) {
            entriesByDate.remove(date);
        } else {
            Log.e("Journal", "Journal entry for date '" + date.toString() + "' not found on delete!");
            return;
        }
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            JournalEntry checkEntry = (JournalEntry)i.next();
            Date checkDate = (Date)checkEntry.get("originalDate");
            if (date.equals(checkDate)) {
                i.remove();
                // A populated entry's text leaves the size estimate with it.
                String description = (String)checkEntry.get("description");
                String keyWords = (String)checkEntry.get("keyWords");
                // For instance, a row with a 30-character description and 200 characters of
                // keywords lowers the estimate by 230.
                approximateSize -= (description == null ? 0 : description.length()) +
                    (keyWords == null ? 0 : keyWords.length());
            }
        }
    }

    /**
     * The deletion record carries no thisDate and an empty payload, so the next load replays it as
     * a removeEntry for this date.
     */
    public void deleteEntry(Date date) {
        //  Remove from in-memory structure ...
        removeEntry(date);
        //  ... then append a deletion record to the file.
        store.writeEntry(null, date, null);
    }

    /**
     * Finds the time a new record for this date is measured against. With more than two refs, it
     * scans the newest index rows for one with the same originalDate and uses its thisDate,
     * stopping at the first row more than six hours older than now; otherwise it uses the original
     * date.
     */
    public long resolveGroupTime(Date now, Date date, ArrayList refList) {
        long groupTime = date.getTime();
        // Example: date 09:00, three refs, newest matching row at 14:00, now 19:00. The gap is 5
        // hours, not over 6, so the caller adds no new row; with two refs the gap from 09:00 is 10
        // hours and a new row is added.
        if ((refList != null) && (refList.size() > 2)) {
            for (int i = 0; i < entries.size(); i++) {
                HashMap entry = (HashMap)entries.get(i);
                if (date.equals((Date)entry.get("originalDate"))) {
                    return ((Date)entry.get("thisDate")).getTime();
                }
                if (now.getTime() - ((Date)entry.get("thisDate")).getTime() > (1000 * 60 * 60 * 6)) {
                    break;
                }
            }
        }
        return groupTime;
    }

    /**
     * Reads every payload for the date from disk on each call, skipping ones that fail or are too
     * large, so the list can be shorter than the ref list, or empty.
     */
    public synchronized ArrayList getEntriesForDate(Date date) {
        ArrayList refList = (ArrayList)entriesByDate.get(date);
        if (refList == null) {
            Log.e("Journal", "Journal entry for date '" + date.toString() + "' not found!");
            return null;
        }
        //  Load the data back from disk
        ArrayList actualEntries = new ArrayList();
        Iterator i = refList.iterator();
        while (i.hasNext()) {
            //  Load entries
            EntryRef ref = (EntryRef)i.next();
            HashMap entry = loadEntry(ref);
            if (entry != null) {
                actualEntries.add(entry);
            } else {
                Log.e("Journal", "Journal entry for date failed to load!");
            }
        }
        return actualEntries;
    }

    public ArrayList getEntryList() {
        // Reloads only if the list is missing; the list returned is the live index, not a copy.
        if (entries == null) {
            load();
        }
        return entries;
    }

    /**
     * Replays the file in order: records with a positive thisDate add a ref and maybe an index
     * row, and deletion records remove the date. A missing file leaves an empty journal.
     */
    public void load() {
        FileInputStream journal = null;
        EntryHeader header = new EntryHeader();
        entriesByDate = new HashMap();
        entries = new ArrayList();
        // Tracks the file position by hand so each EntryRef can record where its payload starts.
        long offset = 0;

        //  Open for read
        try {
            journal = store.context.openFileInput("journal.dat");
        } catch (Exception ex) {
        }

        if (journal != null) {
            while (header.readHeader(journal)) {
                offset += header.headerSize();

                // A wrong marker ends the whole load, so records after it are not indexed even if
                // they are intact.
                if (header.key != 0x04030201) {
                    Log.e("Journal", "Invalid journal entry key at offset " + offset + " (key " + Integer.toString(header.key, 16) + "/" + Integer.toString(0x04030201, 16) + ")");
                    break;
                }
                Date date = new Date(header.date);
                // A thisDate of 0 marks a deletion record, which deleteEntry writes with no
                // thisDate and an empty body. An entry whose thisDate is exactly epoch 0 would
                // also be read as a deletion.
                if (header.thisDate > 0) {
                    //  Simple add of the entry offset (processing in order)
                    EntryRef entryRef = new EntryRef(offset, header.length);
                    Date thisDate = new Date(header.thisDate);
                    ArrayList entryList = (ArrayList)entriesByDate.get(date);
                    if (entryList != null) {
                        entryList.add(entryRef);
                    } else {
                        entryList = new ArrayList();
                        entryList.add(entryRef);
                        entriesByDate.put(date, entryList);
                    }
                    //  See if there's an index entry that looks new enough ...
                    if (thisDate.equals(date) ||
                            ((thisDate.getTime() - resolveGroupTime(thisDate, date, entryList)) > (1000 * 60 * 60 * 6))) {
                        // Add it if it's too old or completely novel
                        JournalEntry indexEntry = new JournalEntry();
                        indexEntry.put("originalDate", date);
                        indexEntry.put("thisDate", thisDate);
                        entries.add(0, indexEntry);
                    }
                } else {
                    //  Deletion record: drop everything for this date (processing in order)
                    removeEntry(date);
                }
                // Moves offset past the payload whether or not it was indexed, including the empty
                // body of a deletion record.
                offset += header.length;
                try {
                    //  And seek past the body of the record
                    journal.skip(header.length);
                } catch (Exception ex) {
                    break;
                }
            }
            try {
                journal.close();
            } catch (Exception ex) {
            }
        } else {
            Log.e("Journal", "Journal file does not exist!");
        }
    }

    /**
     * Refuses payloads over 100,000 bytes before reading; the caller treats null as a failed load.
     */
    public HashMap loadEntry(EntryRef entryRef) {
        if (entryRef.length > (100 * 1000)) {
            Log.e("Journal", "Load journal entry too large (" + entryRef.length + "/" + (100 * 1000) + ")");
            return null;
        }
        return (HashMap)store.readEntry(entryRef);
    }
}
