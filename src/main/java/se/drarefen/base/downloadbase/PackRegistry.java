/*
 * Keeps a registry of downloadable packs keyed by group id and builds their download URIs. The
 * registry is filled in two steps: first from the bundled "pack.properties" asset in the
 * constructor, then from "main.properties" in the data directory when refreshPacks runs. For each
 * ready pack, refreshPacks reads a main file from the pack's zip or from the assets, along with
 * per-language description texts, and merges the resulting language sets into the registry. Queued
 * and requested downloads go to one lazily created DownloadStore, guarded by the shared static
 * LOCK; commitUpdate saves that store and discards it.
 */
package se.drarefen.base.downloadbase;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Describes the full set of downloadable packs and loads the existing packs.
 */
public final class PackRegistry {
    /**
     * Static, so it is shared by every registry instance. It guards creation, use and reset of
     * updater in queueDownload, commitUpdate and requestUpdate.
     */
    public static final Object LOCK = new Object();

    /**
     * host is used as a prefix with nothing inserted, and key is appended without encoding. For
     * example, host "H/" and key "k" give "H/get.php?v=3&id=k".
     */
    public static Uri buildGetUri(String host, String key) {
        StringBuilder builder = new StringBuilder(host);
        builder.append("get.php?");
        appendVersion(builder);
        builder.append("id=");
        builder.append(key);
        return Uri.parse(builder.toString());
    }

    protected final String host;
    /**
     * Maps each group id to its entry. Asset packs are put first, and later sources add only keys
     * that are not yet present.
     */
    public final Map<String, DownloadEntry> packs;

    protected final DownloadApplication owner;
    protected final File directory;

    /**
     * Created lazily under LOCK and set back to null by commitUpdate, so each commit starts a
     * fresh store.
     */
    public DownloadStore updater;

    /**
     * Only ever set to true, either by refreshPacks when main.properties exists or by markLoaded.
     */
    protected boolean loaded;

    /**
     * Names the charset used to decode description texts read from zips or assets.
     */
    public String charset;

    /**
     * Constructs a new PackRegistry.
     */
    PackRegistry(DownloadApplication owner,
            File directory, AssetManager assets, String host) {
        this.owner = owner;
        this.directory = directory;
        // The map must exist before loadAssetPacks, which puts entries into it.
        this.packs = new HashMap<String, DownloadEntry>();
        // the asset packs build their URIs from the host, so it must be set first
        this.host = host;
        // loadAssetPacks reads only host and packs, so updater, loaded and charset can be set
        // after it.
        loadAssetPacks(assets);
        updater = null;
        loaded = false;
        // Read after the asset packs are loaded; only the description readers use it.
        this.charset = owner.getCharset();
    }

    /**
     * Returns the whole description entry for the language, decoded with charsetName, read in
     * chunks of buffer's length. The caller's buffer is reused across calls. Returns null when
     * there is no entry for the language, the entry has no description, the zip lacks that file,
     * or reading fails.
     */
    private static String readEntryText(String charsetName, char[] buffer, ZipFile zip,
            LanguageSet source, String language) {
        String text = null;
        LanguageSet.LanguageEntry entry = source.entryFor(language);
        if ((entry != null) && (entry.getDescription() != null)) {
            ZipEntry ze = zip.getEntry(entry.getDescription());
            if (ze != null) {
                InputStream s = null;
                Reader r = null;
                try {
                    s = zip.getInputStream(ze);
                    // The reader and the stream are closed separately in finally, so the stream is
                    // still closed if creating the reader throws.
                    r = new InputStreamReader(s, charsetName);
                    StringBuilder builder = new StringBuilder();
                    int count;
                    do {
                        count = r.read(buffer, 0, buffer.length);
                        if (count > 0) {
                            builder.append(buffer, 0, count);
                        }
                    } while (count != -1);
                    text = builder.toString();
                } catch (IOException e) {
                } finally {
                    try {
                        if (r != null) {
                            r.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (s != null) {
                            s.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return text;
    }

    /**
     * Builds root, or root_index when index is above 0, then prefers root_index_language when that
     * key exists. For example, "gamegroupid" with index 3 and a null language reads
     * "gamegroupid_3"; index 0 reads plain "gamegroupid".
     */
    public static String getIndexedProperty(Properties props, String root, int index,
            String language) {
        StringBuilder builder = new StringBuilder(root);
        if (index > 0) {
            builder.append('_');
            builder.append(index);
        }
        String main = props.getProperty(builder.toString());
        if (language != null) {
            builder.append('_');
            builder.append(language);
            String indexString = builder.toString();
            if (props.containsKey(indexString)) {
                main = props.getProperty(indexString);
            }
        }
        return main;
    }

    /**
     * When language is non-null and not "en", the result is the value of root_key_language alone;
     * the unlocalized value read first is then replaced.
     */
    public static String getLocalizedProperty(Properties props, String root, String key,
            String language) {
        StringBuilder builder = new StringBuilder(root);
        if (key.length() != 0) {
            builder.append('_');
            builder.append(key);
        }
        String main = props.getProperty(builder.toString());
        if ((language != null) && !language.equals("en")) {
            builder.append('_');
            builder.append(language);
            main = props.getProperty(builder.toString());
        }
        return main;
    }

    /**
     * Never returns null. A missing or unreadable file yields an empty Properties, or whatever was
     * loaded before the error.
     */
    public static Properties loadProperties(File file) {
        Properties props = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            props.load(input);
            input.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
        return props;
    }

    /**
     * Returns null when gamegroupid for localIndex is absent. Every other field is read under the
     * root plus "_" plus the group id. For example, group "g1" reads "filename_g1" and
     * "gamegroupflags_g1".
     */
    public static DownloadEntry parsePack(String host, Properties main, int localIndex,
            boolean asset) {
        DownloadEntry pack = null;
        String groupId = getIndexedProperty(main, "gamegroupid", localIndex, null);
        if (groupId != null) {
            int groupFlags = 0;
            try {
                String propertyFlags = getSuffixedProperty(main, "gamegroupflags", groupId);
                if (propertyFlags != null) {
                    // A non-numeric flags value is caught below and leaves groupFlags at 0.
                    groupFlags = Integer.parseInt(propertyFlags);
                }
            } catch (NumberFormatException e) {
            }
            String filename = getSuffixedProperty(main, "filename", groupId);
            String version = getSuffixedProperty(main, "cf24", groupId);
            String category = getSuffixedProperty(main, "dn53", groupId);

            pack = new DownloadEntry(groupId, buildGetUri(host, groupId), filename,
                    asset, groupFlags, localIndex, version);
            if (category != null) {
                pack.setCategory(category);
            }
            // Localized names are loaded last, from keys with root "gamegroup" and the group id.
            pack.loadLocalized(main, "gamegroup", groupId);
        }
        return pack;
    }

    /**
     * A missing asset or a read error is swallowed and leaves packs empty or partly filled.
     */
    private void loadAssetPacks(AssetManager assets) {
        InputStream input = null;
        try {
            input = assets.open("pack.properties");
            Properties props = new Properties();
            props.load(input);

            // Indices run from 1 to count, and count defaults to 1. A non-numeric count is not
            // caught here and propagates out of the constructor. An index without a group id is
            // skipped.
            int assetCount = Integer.parseInt(props.getProperty("count", "1"));
            // For example, count=2 parses local indices 1 and 2, and marks both entries as asset
            // packs.
            for (int i = 0; i < assetCount; i++) {
                DownloadEntry packEntry = parsePack(host, props, i + 1, true);
                if (packEntry != null) {
                    this.packs.put(packEntry.getKey(), packEntry);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds the protocol version parameter "v=3&" that both get and getp URIs carry before their
     * own parameter.
     */
    private static void appendVersion(StringBuilder b) {
        b.append("v=");
        b.append(3);
        b.append('&');
    }

    /**
     * IOException from writing propagates to the caller, but errors while closing are ignored.
     */
    protected static void storeProperties(Properties props, File file) throws IOException {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(file));
            props.store(output, null);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }     
    }

    /**
     * Despite its name, key is the value stored. The property name is root, then "_id" when id is
     * non-empty, then "_language" unless language is null or "en". For example, root "cf24", id
     * "g1" and language null store under "cf24_g1".
     */
    public static void setLocalizedProperty(Properties props, String root, String key, String id,
            String language) {
        StringBuilder builder = new StringBuilder(root);
        if (id.length() != 0) {
            builder.append('_');
            builder.append(id);
        }
        if ((language != null) && !language.equals("en")) {
            builder.append('_');
            builder.append(language);
        }
        props.setProperty(builder.toString(), key);
    }

    /**
     * Writes the keys that parsePack reads back: group id, flags, localized names, and filename,
     * revision and category when they are non-null. The index suffix of the gamegroupid key is
     * taken from getStatus.
     */
    public static void writePack(Properties props, DownloadEntry pack) {
        String key = pack.getKey();
        props.setProperty("gamegroupid_" + pack.getStatus(), key);
        setLocalizedProperty(props, "gamegroupflags", String.valueOf(pack.getFlags()),
                key, null);
        pack.saveLocalized(props, "gamegroup", key);

        String filename = pack.getPath();
        if (filename != null) {
            setLocalizedProperty(props, "filename", filename, key, null);
        }
        String revision = pack.getRevision();
        if (revision != null) {
            setLocalizedProperty(props, "cf24", revision, key, null);
        }
        String category = pack.getCategory();
        if (category != null) {
            setLocalizedProperty(props, "dn53", category, key, null);
        }
    }

    /**
     * One 512-char buffer is shared by all reads. When text is non-null, entryFor(language)
     * already returned a non-null entry inside readEntryText, so the dereference on the next lines
     * has an entry to use.
     */
    private void readZipEntries(ZipFile zip, LanguageSet[] files, String language) {
        char[] buffer = new char[512];
        for (int i = 0; i < files.length; i++) {
            LanguageSet source = files[i];
            String text = readEntryText(charset, buffer, zip, source, language);
            if (text != null) {
                source.entryFor(language).extraText = text;
            }
        }
    }

    /**
     * Returns whether root_key existed before removal, so callers can tell whether the properties
     * changed.
     */
    public static boolean removeProperty(Properties props, String root, String key) {
        StringBuilder builder = new StringBuilder(root);
        if (key.length() != 0) {
            builder.append('_');
            builder.append(key);
        }
        String indexString = builder.toString();
        boolean hadData = props.containsKey(indexString);
        if (hadData) {
            props.remove(indexString);
        }
        return hadData;
    }

    /**
     * Same shape as buildGetUri, but requests getp.php with a lang parameter. For example, host
     * "H/" and "de" give "H/getp.php?v=3&lang=de".
     */
    public static Uri buildGetpUri(String host, String language) {
        StringBuilder builder = new StringBuilder(host);
        builder.append("getp.php?");
        appendVersion(builder);
        builder.append("lang=");
        builder.append(language);
        return Uri.parse(builder.toString());
    }

    /**
     * Unlike getIndexedProperty, an "en" language uses the unsuffixed key. When the localized key
     * is missing, "_language" is put before the last dot of the base value. For example,
     * file_2="desc.txt" with language "de" and no file_2_de gives "desc_de.txt". A value without a
     * dot is returned unchanged.
     */
    public static String getIndexedLocalizedProperty(Properties props, String root, int index,
            String language) {
        StringBuilder keyBuilder = new StringBuilder(root);
        if (index > 0) {
            keyBuilder.append('_');
            keyBuilder.append(index);
        }
        String main = props.getProperty(keyBuilder.toString());
        if (language != null) {
            if (!language.equals("en")) {
                keyBuilder.append('_');
                keyBuilder.append(language);
            }
            String indexString = keyBuilder.toString();
            if (props.containsKey(indexString)) {
                main = props.getProperty(indexString);
            } else if (main != null) {
                StringBuilder builder = new StringBuilder(main);
                int dot = builder.lastIndexOf(".");
                if (dot >= 0) {
                    // Both inserts go at the same offset, so the '_' inserted second ends up
                    // before the language.
                    builder.insert(dot, language);
                    builder.insert(dot, '_');
                }
                main = builder.toString();
            }
        }
        return main;
    }

    /**
     * Looks up root_suffix, or plain root when suffix is empty, with no language fallback.
     */
    private static String getSuffixedProperty(Properties props, String root, String suffix) {
        StringBuilder builder = new StringBuilder(root);
        if (suffix.length() != 0) {
            builder.append('_');
            builder.append(suffix);
        }
        String indexString = builder.toString();
        return props.getProperty(indexString);
    }

    /**
     * Removes the <code>filename</code> keys from the main properties file.
     * @param directory The base data directory.
     */
    public static void cleanMainProperties(File directory) {
        final String MAIN_PROPERTIES = "main.properties";
        File main = new File(directory, MAIN_PROPERTIES);
        if (!main.exists()) {
            return;
        }
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(main));
            Properties properties = new Properties();
            properties.load(input);
            input.close();

            boolean store = false;
            // Here count defaults to 0, so a file without count is left untouched. A non-numeric
            // count throws NumberFormatException, which is not caught.
            int groupCount = Integer.parseInt(properties.getProperty("count", "0"));
            if (groupCount > 0) {
                for (int i = 1; i <= groupCount; i++) {
                    String groupId = getIndexedProperty(properties, "gamegroupid", i, null);
                    if ((groupId != null) &&
                        (getSuffixedProperty(properties, "filename", groupId) != null)) {
                        if (!store) {
                            store = true;
                        }
                        removeProperty(properties, "filename", groupId);
                    }
                }
            }
            // The file is rewritten only when at least one filename key was removed. Write errors
            // are ignored and may leave the file partly written.
            if (store) {
                // there must have been changes
                BufferedOutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(main));
                    properties.store(output, null);
                    output.close();
                } catch (IOException e) {
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null without touching the disk for cached entries, so callers treat null as "read
     * from assets instead". Any failure while opening, including a missing or corrupt file,
     * becomes an IOException.
     */
    private ZipFile openZip(DownloadEntry download) throws IOException {
        ZipFile zip = null;
        if (!download.isCached()) {
        try {
                File zipFile = new File(this.directory, download.getPath());
                zip = new ZipFile(zipFile);
            } catch (Throwable t) {
                throw new IOException("Bad zip");
            }
        }
        return zip;
    }

    /**
     * Names the file <key>.zip in the data directory; this differs from openZip, which opens
     * getPath.
     */
    private File getZipFile(DownloadEntry download) {
        StringBuilder zipName = new StringBuilder(download.getKey());
        zipName.append(".zip");
        return new File(this.directory, zipName.toString());
    }

    /**
     * Returns false only when main.properties does not exist. Read errors are swallowed and still
     * return true. A non-numeric count propagates as NumberFormatException.
     */
    private boolean loadMainProperties() {
        boolean loaded = true;
        File main = new File(this.directory, "main.properties");
        if (main.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(main);
                Properties props = new Properties();
                props.load(input);
                int groupCount = Integer.parseInt(props.getProperty("count", "1"));

                for (int i = 1; i <= groupCount; i++) {
                    DownloadEntry groupEntry = parsePack(host, props, i, false);
                    // Packs already present, such as asset packs, are kept, and the ones from the
                    // file are dropped.
                    if ((groupEntry != null) && !this.packs.containsKey(groupEntry.getKey())) {
                        this.packs.put(groupEntry.getKey(), groupEntry);
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Opens a session to read the specified set from its pack archive if possible.
     * Otherwise the session reads without an archive.
     * @return the new session for reading the pack selected in <code>set</code>
     */
    public final ArchiveReader openGroup(DownloadApplication app, LanguageSet set,
            ArchiveSource source) {
        // The session takes ownership of any opened ZipFile; it is not closed here.
        Context context = app.getApplicationContext();
        ArchiveReader session = app.createSession();
        DownloadEntry groupEntry = set.getGameGroup();
        ZipFile zip;
        try {
            zip = openZip(groupEntry);
            session.read(context, set, source, zip);
        } catch (IOException e) {
            // Failure to open the zip, or an IOException from the first read, falls back to
            // reading the same set with no archive.
            session.read(context, set, source, null);
        }
        return session;
    }

    /**
     * Returns the {@link DownloadEntry} object associated with
     * <code>key</code>.
     * @param key
     * @return The corresponding <code>DownloadEntry</code> object.
     */
    public final DownloadEntry getPack(String key) {
        // Returns null for an unknown key.
        return this.packs.get(key);
    }

    /**
     * Saves the <code>download</code> object in the current <em>updater</em>
     * store if it is ready; otherwise deletes its zip file.
     * @param download
     */
    public final void queueDownload(DownloadEntry download) {
        // Only ready entries are saved to the store. For any other entry, a leftover <key>.zip is
        // deleted so a partial download does not remain.
        File outputFile;
        if (download.isReady()) {
            synchronized (LOCK) {
                if (this.updater == null) {
                    this.updater = new DownloadStore(this);
                }
                this.updater.saveEntry(download);
            }
        } else {
            outputFile = getZipFile(download);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
    }

    /**
     * Saves the current <em>updater</em> store, if any, and discards it.
     * @return Whether the saved store has entries; <code>false</code> if there
     *     was no store.
     * @throws IOException
     */
    public final boolean commitUpdate() throws IOException {
        // Nulling updater in finally discards the store even when save throws; the exception still
        // propagates after LOCK is released.
        boolean commited = false;
        synchronized (LOCK) {
            if (this.updater != null) {
                try {
                    this.updater.save();
                    commited = this.updater.getHasEntries();
                } finally {
                    this.updater = null;
                }
            }
        }
        return commited;
    }

    /**
     * Returns true if merging any ready pack's main file added at least one source. A pack whose
     * zip cannot be opened is skipped.
     */
    public final boolean refreshPacks(AssetManager assets, String language) {
        boolean updated = false;
        if (loadMainProperties()) {
            this.loaded = true;
        }
        // Iterates over a copy because mergePacks puts new entries into packs; iterating
        // packs.values() directly would fail with a concurrent modification.
        List<DownloadEntry> entries = new ArrayList<DownloadEntry>(this.packs.values());
        for (DownloadEntry pack : entries) {
            if (pack.isReady()) {
                // A fresh map per pack collects the group entries that this pack's main file
                // declares.
                Map<String, DownloadEntry> groups = new HashMap<String, DownloadEntry>();
                try {
                    LanguageSet[] sets = readMainEntries(assets, pack, language, groups);
                    if (sets != null) {
                        boolean aupdated = mergePacks(sets, groups, false);
                        if (aupdated && !updated) {
                            updated = true;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        return updated;
    }

    /**
     * The message is handled under LOCK, and the store's formatValid is read before another thread
     * can replace the store.
     */
    public final boolean requestUpdate(DownloadService.DownloadTask msg, String language,
            DownloadApplication app) {
        synchronized (LOCK) {
            if (this.updater == null) {
                this.updater = new DownloadStore(this);
            }
            this.updater.handleMessage(msg, language, app);
            return this.updater.formatValid;
        }
    }

    /**
     * Merges the information from a newly loaded main file with that of an existing main store.
     * Sets the game group of the new entries to those owned by the registry.
     * @param sources The newly loaded entries.
     * @param groupPacks Set of downloadable packs read from a main file.
     * @param concurrent If <code>false</code>, sources whose pack was already known are skipped.
     * @return Whether any source has been added.
     */
    protected final boolean mergePacks(LanguageSet[] sources,
            Map<String, DownloadEntry> groupPacks, boolean concurrent) {
        boolean updated = false;

        // With concurrent false, this holds the declared packs whose keys were already registered,
        // and their sources are skipped below. New keys are registered with the declared entry
        // itself.
        Set<DownloadEntry> changedPacks = new HashSet<DownloadEntry>();
        Iterator<DownloadEntry> itpack = groupPacks.values().iterator();
        while (itpack.hasNext()) {
            DownloadEntry check = itpack.next();
            if (!this.packs.containsKey(check.getKey())) {
                this.packs.put(check.getKey(), check);
            } else if (!concurrent) {
                changedPacks.add(check);
            }
        }

        for (LanguageSet source : sources) {
            String key = source.getGroupName();
            DownloadEntry pack = this.packs.get(key);
            // Membership uses the source's own game group object. A source is skipped only if that
            // object is one of the already-known entries collected above.
            if (!changedPacks.contains(source.getGameGroup())) {
                if (groupPacks.containsKey(key)) {
                    // updated to known pack
                    source.setGameGroup(pack);
                }
                // Every source that gets here is added to the registry's entry for its group name,
                // and updated becomes true.
                pack.addSource(source);

                if (!updated) {
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Attempts to read the contents of <code>main.properties</code> into a
     * {@link LanguageSet} array, from the pack's archive or from the assets.
     * The description file for the specified language is read as well.
     * @param assets
     * @param copyGroup
     * @param language
     * @param groupPacks
     * @return Array of the available packs, or <code>null</code> if the main.properties
     *     file could not be read.
     * @throws IOException Thrown when the pack archive cannot be opened.
     */
    protected final LanguageSet[] readMainEntries(AssetManager assets,
            DownloadEntry copyGroup, String language,
            Map<String, DownloadEntry> groupPacks) throws IOException {
        // The zip and the property stream are both closed in finally on every path. An IOException
        // from openZip propagates to the caller.
        LanguageSet[] sources = null;

        InputStream propertyInput = null;
        ZipFile grouped = null;
        try {
            grouped = openZip(copyGroup);
            if (grouped != null) {
                ZipEntry groupedEntry = grouped.getEntry("main.properties");
                if (groupedEntry != null) {
                    propertyInput = grouped.getInputStream(groupedEntry);
                }
            } else {
                // Cached packs have no zip, so the main file comes from the bundled assets.
                propertyInput = assets.open("main.properties");                
            }

            // A zip without main.properties leaves propertyInput null, and the method returns
            // null.
            if (propertyInput != null) {
                sources = LanguageSet.parseAll(owner, host, copyGroup, propertyInput,
                        groupPacks);
                if (grouped != null) {
                    readZipEntries(grouped, sources, language);
                } else {
                    // Assets use the same chunked, charset-decoded read as readEntryText. A
                    // description that fails to read leaves extraText unset.
                    char[] buffer = new char[512];

                    for (LanguageSet source : sources) {
                        LanguageSet.LanguageEntry entry = source.entryFor(language);
                        if ((entry != null) && (entry.getDescription() != null)) {
                            InputStream s = null;
                            Reader r = null;
                            try {
                                s = assets.open(entry.getDescription());
                                r = new InputStreamReader(s, charset);
                                StringBuilder builder = new StringBuilder();
                                int count;
                                do {
                                    count = r.read(buffer, 0, buffer.length);
                                    if (count > 0) {
                                        builder.append(buffer, 0, count);
                                    }
                                } while (count != -1);
                                entry.extraText = builder.toString();
                            } catch (IOException e) {
                            } finally {
                                try {
                                    if (r != null) {
                                        r.close();
                                    }
                                } catch (IOException e) {
                                }
                                try {
                                    if (s != null) {
                                        s.close();
                                    }
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            try {
                if (propertyInput != null) {
                    propertyInput.close();
                }
            } catch (IOException e) {
            }            
            try {
                if (grouped != null) {
                    grouped.close();
                }
            } catch (IOException e) {
            }
        }
        return sources;
    }

    public final File getDirectory() {
        return this.directory;
    }

    /**
     * Returns the absolute path of <key>.zip in the data directory, the same file queueDownload
     * deletes.
     */
    public final String getZipPath(DownloadEntry download) {
        return getZipFile(download).getAbsolutePath();
    }

    public final LanguageSet getFileEntry(String key, String name) {
        // Requires key to be present in packs; the lookup result is used without a null check.
        return this.packs.get(key).findSource(name);
    }

    public final void markLoaded() {
        if (!this.loaded) {
            this.loaded = true;
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Pairs a pack with a list of its language sets.
     */
    public final class PackGroup {
        /** The referenced group. */
        public final DownloadEntry pack;

        /** The archive entries. */
        public final List<LanguageSet> entries;

        /**
         * Constructs a <code>PackGroup</code> based on <code>pack</code>.
         * @param pack the referenced group that provided the contents for
         *     <code>sources</code>.
         * @param sources 
         */
        public PackGroup(DownloadEntry pack,
                List<LanguageSet> sources) {
            this.pack = pack;
            this.entries = sources;
        }
    }
}
