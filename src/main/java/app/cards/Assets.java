package app.cards;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;

import com.misatra.tarot.Prefs;
import com.misatra.tarot.TarotApp;

import app.ui.Tokenizer;

import svg.SVG;
import svg.SVGLoader;
import svg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Provides access to app assets.
 * Assets include image files and parsed data files, plus user text files.
 */
public abstract class Assets {

    // Entries by ID:
    private static HashMap entriesById;

    // List of all data entries, and indices by kind:
    private static ArrayList entries;
    /**
     * Each array has 12 slots, one per code from kindToCode (0 to 11). It is indexed directly by
     * that code, so a new kind code must stay below 12 or these arrays must grow.
     */
    private static ArrayList[] kindIndexes;
    /**
     * Filled in init, first from entries marked default, then from the first sorted entry of each
     * kind that still has none.
     */
    private static String[] defaultIds;

    // Deck ID to use for second simultaneous overlay reading:
    private static String secondDeckId;

    // Directory containing downloaded update assets:
    private static File updatesDir;

    /** Get locale specific text (title of deck/spread, text of synth, etc.) from map. */
    public static String getLocalizedValue(HashMap map, final String key) {
        // A null map yields the literal text "nil", not null, so callers can show it without a
        // check.
        if (map == null) {
            return "nil";
        } else {
            // Only entries that declare langSpec get a localized lookup. For key "title" the key
            // tried first is "title." followed by the language LocaleUtil resolves. If that key is
            // absent, the plain key is used.
            final String langSpec = (String) map.get("langSpec");
            if (langSpec != null) {
                final String localKey = key + "." + LocaleUtil.resolveLanguage(langSpec);
                final String txt = (String) map.get(localKey);
                if (txt != null) {
                    return txt;
                }
            }
            return (String) map.get(key);
        }
    }

    /** Returns localized title from given map entry, based on user language. */
    public static String getTitle(HashMap map) {
        return Assets.getLocalizedValue(map, "title");
    }

    /** Returns the localized title like getTitle, but null rather than "nil" for a missing entry. */
    public static String getName(HashMap map) {
        return map == null ? null : Assets.getTitle(map);
    }

    /**
     * Returns an integer code for each KIND string, for optimized indexing.
     */
    public static int kindToCode(String kind) {
        // Codes run 0 to 11 and index kindIndexes and defaultIds. Switching on the first character
        // first means most kinds need only one or two string comparisons. UPDATE, HIDE and REPLACE
        // map to -1 here, and parseAssets handles them separately.
        if (kind == null || kind.length() <= 0) {
            return -1;
        } else {
            switch (kind.charAt(0)) {
                case 'B':
                    if (kind.equals("BOOK")) return 2;
                    break;
                case 'C':
                    if (kind.equals("CLOTH")) return 4;
                    else if (kind.equals("CARD")) return 6;
                    break;
                case 'D':
                    if (kind.equals("DECK")) return 1;
                    else if (kind.equals("DESC")) return 5;
                    else if (kind.equals("DINFO")) return 10;
                    break;
                case 'F':
                    if (kind.equals("FOLDER")) return 8;
                    break;
                case 'I':
                    if (kind.equals("INDEX")) return 11;
                    break;
                case 'K':
                    if (kind.equals("KIT")) return 0;
                    break;
                case 'M':
                    if (kind.equals("MENU")) return 9;
                    break;
                case 'P':
                    if (kind.equals("PREFS")) return 7;
                    break;
                case 'S':
                    if (kind.equals("SPREAD")) return 3;
                    break;
                default:
                    break;
            }
            return -1;
        }
    }

    /** Parse the '{}' blocks of an asset list and add, hide or replace the described entries. */
    private static void parseAssets(String assetPath, Tokenizer tok) {
        // Format uses key=value pairs, multiple entries separated by '{}' blocks.
        while (!(tok.atEnd())) {
            // Skip to the next block.
            tok.skipTo("{");
            // A block's keys start on the line after "{". If no further "{" exists, the tokenizer
            // is at the end and parsing stops.
            tok.skipLineBreak();
            if (tok.atEnd()) {
                break;
            } else {
                final HashMap map = new HashMap();
                // The list's directory is stored on every entry. getAssetPath later resolves the
                // entry's file names against it.
                map.put("path", assetPath);
                while (!(tok.atEnd())) {
                    final String key = tok.readIdentifier();
                    // A missing identifier followed by "}" closes the block. Anything else not
                    // followed by "=" ends the block early with what was read so far.
                    if (key == null && tok.next() == '}') {
                        break;
                    } else if (tok.next() != '=') {
                        Log.e("Tarot.Assets", "Expected '=' after '" + key + "' on line " + tok.getLine() + "!");
                        break;
                    } else {
                        final String value = tok.readQuoted();
                        tok.skipLineBreak();
                        // Empty keys and empty or missing values are dropped, so such keys read
                        // back as null.
                        if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                            map.put(key, value);
                        }
                    }
                }
                // If block parsed successfully, add (or delete) to known asset list:
                final String kind = (String) map.get("kind");
                final String id = (String) map.get("id");
                final int kindCode = Assets.kindToCode(kind);
                // A repeated ID replaces the lookup by ID, but both maps stay in entries, so both
                // can appear in the kind index.
                if (kindCode >= 0 && id != null && id.length() > 0) {
                    Assets.entries.add(map);
                    Assets.entriesById.put(id, map);
                    // PREFS entries (code 7) are also passed on as app settings in addition to
                    // being listed.
                    if (kindCode == 7) {
                        TarotApp.addSettings(map);
                    }
                } else if (kind != null && kind.equals("UPDATE")) {
                    if (id != null && id.length() > 0) {
                        Assets.entries.add(map);
                        Assets.entriesById.put(id, map);
                    }
                } else if (kind != null && kind.equals("HIDE")) {
                    if (id != null && id.length() > 0) {
                        // HIDE and REPLACE can only affect entries from lists parsed earlier, so
                        // list load order matters. The old map stays in entries and is only
                        // flagged "deleted", which keeps stored positions in entries valid.
                        final HashMap oldValue = (HashMap) Assets.entriesById.get(id);
                        if (oldValue != null) {
                            oldValue.put("deleted", "yes");
                            Assets.entriesById.remove(id);
                        } else {
                            Log.e("Assets", "HIDE failed on " + id);
                        }
                    }
                } else if (kind != null && kind.equals("REPLACE")) {
                    if (id != null && id.length() > 0) {
                        final HashMap oldValue = (HashMap) Assets.entriesById.get(id);
                        if (oldValue != null) {
                            oldValue.put("deleted", "yes");
                            // The replacement inherits the old entry's kind. It is appended at the
                            // end of entries, so it gets a new position there.
                            map.put("kind", oldValue.get("kind"));
                            Assets.entries.add(map);
                            Assets.entriesById.put(id, map);
                        } else {
                            Log.e("Assets", "REPLACE failed on " + id);
                        }
                    }
                } else {
                    Log.e("Tarot.Assets", "Invalid asset in " + assetPath + " for kind " + ((kind == null) ? "NULL" : kind) +
                            " and ID " + ((id == null) ? "NULL" : id));
                }
            }
        }
    }

    /** Load the given directory's asset list into the asset manager. */
    private static void loadAssetList(Context ctx, String assetDir) {
        // Load asset list:
        final String assetText = Assets.readAssetText(assetDir, "assets.list");
        // A missing or empty assets.list in a directory is skipped without error.
        if (assetText != null && assetText.length() > 0) {
            Assets.parseAssets(assetDir, new Tokenizer(assetText));
        }
    }

    /**
     * Read a text file completely, or return null on failure.
     */
    public static String readText(String pathName) {
        // The 10240 initial capacity only presizes the buffer; longer files still grow it.
        final StringBuilder data = new StringBuilder(10240);
        // Any exception, including a missing file, and running out of memory both yield null. An
        // empty file yields "".
        try {
            // Read asset into string:
            final InputStream in = Assets.openStream(pathName);
            final InputStreamReader inRead = new InputStreamReader(in);
            final char[] buffer = new char[4096];
            int count;
            while ((count = inRead.read(buffer, 0, 4096)) > 0) {
                data.append(buffer, 0, count);
            }
            inRead.close();
        } catch (Exception ex) {
            // File not found or could not read.
            return null;
        } catch (OutOfMemoryError ex) {
            // Failed to load.
            return null;
        }
        return data.toString();
    }

    /**
     * Read a text file completely, given its root path and relative name.
     */
    public static String readAssetText(String pathRoot, String pathName) {
        return Assets.readText(Assets.resolvePath(pathRoot, pathName));
    }

    /** Combine root path and subpath, allowing reference to peer folder (only one level up). */
    private static String resolvePath(String pathRoot, String pathName) {
        // A name starting with "../" is taken relative to the top asset folder. For example,
        // "../Common/x.png" becomes "Common/x.png" whatever the root is.
        if (pathName.startsWith("../")) {
            return pathName.substring(3);
        } else {
            return pathRoot.concat(File.separator).concat(pathName);
        }
    }

    /** Open the specified stream, which could be external. */
    private static InputStream openStream(String path) throws IOException {
        // Paths starting with "~/" come from the private "updates" directory, created on first
        // use. All other paths are read from the app's bundled assets.
        if (path.startsWith("~/")) {
            if (updatesDir == null) {
                updatesDir = TarotApp.getAppContext().getDir("updates", Context.MODE_PRIVATE);
            }
            final File f = new File(Assets.updatesDir, path.substring(2));
            return new FileInputStream(f);
        } else {
            return TarotApp.getAppResources().getAssets().open(path);
        }
    }

    /**
     * Returns the data entry with the specified ID.
     *
     * @param id ID of the entry to retrieve
     * @return entry, or null if requested id not found
     */
    public static HashMap getEntry(String id) {
        if (id == null) {
            return null;
        } else {
            return (HashMap) Assets.entriesById.get(id);
        }
    }

    /** Return the list of parsed data entries. */
    public static ArrayList getEntries() {
        return Assets.entries;
    }

    /** Get the default ID/asset for the given kind. */
    public static String getDefaultId(String kind) {
        // User settings:
        final int kindCode = Assets.kindToCode(kind);
        // User choices apply only to KIT, DECK, CLOTH and DESC, and only while that ID is still
        // registered, for example not removed by a HIDE. Otherwise the built-in default is used.
        if (kindCode == 0 && Prefs.kit != null && Assets.getEntry(Prefs.kit) != null) {
            return Prefs.kit;
        }
        if (kindCode == 1 && Prefs.cardStyle != null && Assets.getEntry(Prefs.cardStyle) != null) {
            return Prefs.cardStyle;
        }
        if (kindCode == 4 && Prefs.readingCloth != null && Assets.getEntry(Prefs.readingCloth) != null) {
            return Prefs.readingCloth;
        }
        if (kindCode == 5 && Prefs.defaultMeanings != null && Assets.getEntry(Prefs.defaultMeanings) != null) {
            return Prefs.defaultMeanings;
        }
        // Built-in setting:
        if (kindCode >= 0 && kindCode < 12) {
            final String id = Assets.defaultIds[kindCode];
            if (id != null) {
                return id;
            }
        }
        // Fallback:
        Log.e("assets", "Default not found for kind: " + kind + "! returning null");
        return null;
    }

    /**
     * Load app asset bitmap. This may fail due to out of memory errors and large images.
     */
    public static Bitmap loadBitmap(String pathRoot, String pathName) {
        // If the full-size decode fails, it is retried at inSampleSize 2. That halves each side,
        // so a 1000x800 image decodes as 500x400 using about a quarter of the memory.
        Bitmap result = Assets.decodeBitmap(pathRoot, pathName, 1);
        if (result == null) {
            result = Assets.decodeBitmap(pathRoot, pathName, 2);
        }
        return result;
    }

    /**
     * Load app asset bitmap and optionally subsample image. This may fail due to out of memory errors and large images.
     *
     * @param sampling value of inSampleSize passed to options for subsampling (1=full resolution image)
     */
    public static Bitmap decodeBitmap(String pathRoot, String pathName, final int sampling) {
        Bitmap bitmap = null;
        try {
            // Open asset stream:
            final InputStream in = Assets.openStream(Assets.resolvePath(pathRoot, pathName));

            // Decode image from stream :
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampling;
            // Failures, including running out of memory, return null rather than throw.
            bitmap = BitmapFactory.decodeResourceStream(TarotApp.getAppResources(), null, in, null, opts);

            // Close image file:
            in.close();
        } catch (IOException ex) {
            // File not found or could not read.
            bitmap = null;
        } catch (OutOfMemoryError ex) {
            // Failed to load.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Load app asset (only bitmap type supported). This may fail due to out of memory errors and large images.
     *
     * @param pathRoot      asset dir
     * @param pathName      relative path name
     * @param showPlacehold whether to display a placeholder rectangle instead
     * @return drawable object or null if not found or memory error
     */
    public static Drawable loadDrawable(String pathRoot, String pathName, boolean showPlacehold, final int sampling) {
        InputStream in = null;
        Drawable result = null;
        Bitmap bitmap = null;
        try {
            // Open asset stream:
            in = Assets.openStream(Assets.resolvePath(pathRoot, pathName));

            // In placeholder mode only the image bounds are read, so no pixels are decoded and
            // bitmap remains null.
            if (showPlacehold) {
                // Get dimensions only:
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeResourceStream(TarotApp.getAppResources(), null, in, null, opts);

                // Replace with shape with predicted dimensions for layout, plus color based on load.
                final ShapeDrawable placehold = new ShapeDrawable();
                // Unreadable bounds give a 40x40 red shape. Otherwise a green shape with the
                // image's own size lets layout match the final image.
                if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                    placehold.setIntrinsicWidth(40);
                    placehold.setIntrinsicHeight(40);
                    placehold.getPaint().setColor(Color.RED);
                } else {
                    placehold.setIntrinsicWidth(opts.outWidth);
                    placehold.setIntrinsicHeight(opts.outHeight);
                    placehold.getPaint().setColor(Color.GREEN);
                }
                result = placehold;

            } else {
                // Decode image from stream :
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sampling value of 1 or less decodes at full resolution with default options.
                if (sampling > 1) {
                    // Load a sub-sampled image:
                    opts.inSampleSize = sampling;
                    bitmap = BitmapFactory.decodeResourceStream(TarotApp.getAppResources(), null, in, null, opts);
                    result = new BitmapDrawable(TarotApp.getAppResources(), bitmap);
                } else {
                    bitmap = BitmapFactory.decodeResourceStream(TarotApp.getAppResources(), null, in, null, null);
                    result = new BitmapDrawable(TarotApp.getAppResources(), bitmap);
                }
            }
        } catch (IOException ex) {
            // File not found or could not read.
            result = null;
        } catch (OutOfMemoryError ex) {
            // Failed to load.
            result = null;
        } finally {
            // Close image file:
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        // Any IO failure or memory failure returns null. The stream is closed in every case.
        return result;
    }

    /**
     * Load an SVG image from the app assets.
     *
     * @param pathRoot asset dir
     * @param pathName file name
     * @return image or null if not found or memory error
     */
    public static SVG loadSVG(String pathRoot, String pathName) {
        SVG result = null;
        // Open asset stream; it is closed whether or not the image loads:
        try (InputStream in = Assets.openStream(Assets.resolvePath(pathRoot, pathName))) {
            // IO, parse and memory failures all return null, so callers must check the result.
            result = (new SVGLoader()).load(in).build();
        } catch (IOException ex) {
            // File not found or could not read.
            result = null;
        } catch (SVGParseException ex) {
            // Cannot parse.
            result = null;
        } catch (OutOfMemoryError ex) {
            // Failed to load.
            result = null;
        }
        return result;
    }

    /**
     * Load an SVG image from app resources.
     *
     * @param id resource id
     * @return image or null if not parsable or memory error
     */
    public static SVG loadSVGFromResource(int id) {
        SVG result = null;
        try {
            result = (new SVGLoader()).loadResource(TarotApp.getAppResources(), id).build();
        } catch (SVGParseException ex) {
            // Cannot parse.
            result = null;
        } catch (OutOfMemoryError ex) {
            // Failed to load.
            result = null;
        }
        return result;
    }

    /**
     * Returns list of indices of entries with the given kind.
     * This list is ordered by sort-order and localized title.
     */
    public static ArrayList listOfType(String kind) {
        // The entries are Integer positions into getEntries(), sorted as in init. The returned
        // list is the shared index itself, not a copy. Unknown kinds get a new empty list.
        final int kindCode = Assets.kindToCode(kind);
        if (kindCode >= 0 && kindCode < 12) {
            return Assets.kindIndexes[kindCode];
        } else {
            return new ArrayList();
        }
    }

    /** Must be called once before using this class. Uses app context to lookup built-in assets. */
    public static void init(Context ctx) {
        // Create empty collections; a reload after an update (TarotApp.initData) starts afresh:
        Assets.entries = new ArrayList();
        Assets.entriesById = new HashMap();
        Assets.kindIndexes = new ArrayList[12];
        for (int i = 0; i < Assets.kindIndexes.length; i++) {
            Assets.kindIndexes[i] = new ArrayList();
        }
        Assets.defaultIds = new String[12];

        // Load built-in assets from resources:
        Assets.loadAssetList(ctx, "Common");
        Assets.loadAssetList(ctx, "CommonV2");

        // Load asset list:
        final AssetManager assets = ctx.getResources().getAssets();
        try {
            final String[] assetList = assets.list("");
            for (final String assetDir : assetList) {
                if (assetDir.equals("Common") || assetDir.equals("CommonV2")) {
                    continue;
                }
                Assets.loadAssetList(ctx, assetDir);
            }
        } catch (Exception ex) {
            Log.e("Assets", "Loading assets failed", ex);
        }

        // Downloaded update lists are read only in sampler, store or catalog builds.
        if (TarotApp.getBoolSetting("isSampler") || TarotApp.getBoolSetting("isStore") || TarotApp.getBoolSetting("isCatalog")) {
            // Load asset lists from the updates folder:
            if (Assets.updatesDir == null) {
                Assets.updatesDir = TarotApp.getAppContext().getDir("updates", Context.MODE_PRIVATE);
            }
            final File[] updateDirs = Assets.updatesDir.listFiles();
            for (final File dir : updateDirs) {
                if (dir.isDirectory()) {
                    Assets.loadAssetList(TarotApp.getAppContext(), "~/" + dir.getName());
                }
            }
        }

        // Assemble index entries list, by kind-code and id:
        int idx = 0;
        // idx counts every entry, including deleted and hidden ones, so it always matches the
        // entry's position in entries.
        for (final Iterator it = Assets.entries.iterator(); it.hasNext(); idx++) {
            final HashMap entry = (HashMap) it.next();
            final String delVal = (String) entry.get("deleted");
            final String hideVal = (String) entry.get("hidden");
            if (delVal == null && hideVal == null) {
                final int kindCode = Assets.kindToCode((String) entry.get("kind"));
                if (kindCode >= 0) {
                    Assets.kindIndexes[kindCode].add(Integer.valueOf(idx));

                    final String isDefault = (String) entry.get("default");
                    // A default flag is "1" or "YES". If several entries of one kind are flagged,
                    // the last one in load order wins.
                    if (isDefault != null && (isDefault.equals("1") || isDefault.equals("YES"))) {
                        Assets.defaultIds[kindCode] = (String) entry.get("id");
                    }
                }
                if (kindCode == 1) {
                    // Record deck ID for "second" value, to enable 2-deck readings:
                    final String isSecond = (String) entry.get("second");
                    if (isSecond != null) {
                        Assets.secondDeckId = (String) entry.get("id");
                    }
                } else if (kindCode < 0) {
                    Log.e("Assets", "Skipping kind: " + ((String) entry.get("kind")) + "id: " + ((String) entry.get("id")));
                }
            }
        }

        // Sort kind indices:
        for (int i = 0; i < 12; i++) {
            Collections.sort(Assets.kindIndexes[i], new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    final HashMap lhs = (HashMap) Assets.entries.get(o1.intValue());
                    final HashMap rhs = (HashMap) Assets.entries.get(o2.intValue());

                    // Sort order:
                    final String lhsSort = (String) lhs.get("sortOrder");
                    // A missing sortOrder counts as 999999, so such entries come after numbered
                    // ones. Comparison is numeric, so "2" sorts before "10".
                    final int lhsOrd = (lhsSort == null) ? 999999 : Integer.parseInt(lhsSort);
                    final String rhsSort = (String) rhs.get("sortOrder");
                    final int rhsOrd = (rhsSort == null) ? 999999 : Integer.parseInt(rhsSort);
                    if (lhsOrd != rhsOrd) {
                        return lhsOrd - rhsOrd;
                    }

                    // Alphabetical order by sort text (no number formatting or locale support):
                    String txt1 = Assets.getLocalizedValue(lhs, "sortText");
                    String txt2 = Assets.getLocalizedValue(rhs, "sortText");
                    if (txt1 == null) {
                        txt1 = Assets.getTitle(lhs);
                    }
                    if (txt2 == null) {
                        txt2 = Assets.getTitle(rhs);
                    }
                    if (txt1 == null) txt1 = "";
                    if (txt2 == null) txt2 = "";
                    return txt1.compareTo(txt2);
                }
            });
        }
        // Where no entry is marked as default, use the first item on the list:
        for (int i = 0; i < 12; i++) {
            // This runs after sorting, so the fallback default is the first entry in display
            // order.
            if (Assets.defaultIds[i] == null) {
                if (Assets.kindIndexes[i].size() > 0) {
                    Assets.defaultIds[i] = (String) ((HashMap) Assets.entries.get(((Integer) kindIndexes[i].get(0)).intValue())).get("id");
                }
            }
        }
    }

    /** Get the full path of the asset file of the given ID, or an empty string. */
    public static String getFileName(String id) {
        return Assets.getAssetPath(id, "fileName");
    }

    /** Return the full asset path of the key/file pair attached to the given asset ID. */
    public static String getAssetPath(String id, String keyName) {
        // An unknown ID, or an entry without the key, yields "" rather than null.
        String path = "";
        final HashMap entry = Assets.getEntry(id);
        if (entry != null) {
            final String pathRoot = (String) entry.get("path");
            final String pathName = (String) entry.get(keyName);
            if (pathRoot != null && pathName != null) {
                path = Assets.resolvePath(pathRoot, pathName);
            }
        }
        return path;
    }

    /** Find the first asset with the given kind and a "second" value. */
    public static String getSecondId(String kind) {
        // DECK is answered from secondDeckId without scanning. Other kinds return the first
        // matching entry in load order.
        if (kind.equals("DECK")) {
            // Optimized lookup.
            return Assets.secondDeckId;
        } else {
            for (Iterator i = Assets.entries.iterator(); i.hasNext(); ) {
                final HashMap entry = (HashMap) i.next();
                final String curKind = (String) entry.get("kind");
                if (curKind != null && curKind.equals(kind)) {
                    if (entry.get("second") != null) {
                        // Item is a 2-deck item.
                        return (String) entry.get("id");
                    }
                }
            }
            return null;
        }
    }
}
