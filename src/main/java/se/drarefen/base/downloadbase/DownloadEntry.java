/*
 * Holds one downloadable pack: key, URI, local path, status, revision, category, a flag word whose
 * bit 0 is exposed, a language-to-text map and attached LanguageSets. update resets the location
 * and drops the sources, so callers must add them again. mergeLocalized pulls bit 0 and the text
 * map from a newer copy, and isReady is true when the entry is cached or has a path.
 */
package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class DownloadEntry {
    protected final String key;
    protected Uri uri;
    protected String path;
    protected final ArrayList<LanguageSet> sources = new ArrayList<LanguageSet>();
    protected Map<String, String> localized;
    protected String category;
    /**
     * Set only by the constructor; the first constructor always makes it false.
     */
    protected final boolean cached;
    protected int flags;
    protected int status;
    protected String revision;

    public DownloadEntry(String key, Uri uri, int flags) {
        this.cached = false;
        this.flags = flags;
        this.key = key;
        this.uri = uri;
        this.path = null;
        // -1 marks an entry created without a known status.
        this.status = -1;
        this.localized = new HashMap<String, String>();
    }

    public DownloadEntry(String key, Uri uri, String path, boolean isCached, int flags, int status, String revision) {
        this.cached = isCached;
        this.flags = flags;
        this.key = key;
        this.uri = uri;
        this.path = path;
        this.status = status;
        this.localized = new HashMap<String, String>();
        this.revision = revision;
    }

    public final String getKey() {
        return key;
    }

    /**
     * Falls back to the "en" text, and returns null when neither language is present.
     */
    public final String getLocalized(String language) {
        String r = localized.get(language);
        return (r != null) ? r : localized.get("en");
    }

    public final void setStatus(int status_) {
        status = status_;
    }

    /**
     * Clears the sources, so lookups find nothing until addSource runs again. A null revision
     * keeps the previous one.
     */
    protected final void update(Uri uri_, String path_, int stat, String rev) {
        uri = uri_;
        path = path_;
        status = stat;
        sources.clear();
        if (rev != null) {
            revision = rev;
        }
    }

    /**
     * Path must be non-null, since File(File, String) rejects a null child. The delete result is
     * ignored and path is cleared anyway, so isReady turns false unless the entry is cached.
     */
    public final void deleteFile(File dir) {
        new File(dir, path).delete();
        path = null;
    }

    public final void putLocalized(String lang, String value) {
        localized.put(lang, value);
    }

    /**
     * Appends to found without clearing it.
     */
    public final void collectSources(String language, List<LanguageSet> found) {
        for (LanguageSet sm : sources) {
            if (sm.hasLang(language)) {
                found.add(sm);
            }
        }
    }

    /**
     * Tries every code in LANG_CODES. A language whose lookup gives null keeps its existing text
     * instead of losing it.
     */
    public final void loadLocalized(Properties properties, String key, String def) {
        for (String lang : LanguageSet.LANG_CODES) {
            String v = PackRegistry.getLocalizedProperty(properties, key, def, lang);
            if (v != null) {
                localized.put(lang, v);
            }
        }
    }

    public final void addSource(LanguageSet s) {
        sources.add(s);
    }

    /**
     * Reports a change when bit 0 differs or the text maps differ. Entry values win for shared
     * keys, keys only here are kept, and keys only in entry are added. E.g. {en:A, sv:B} merged
     * with {en:C, de:D} gives {en:C, sv:B, de:D} and returns true.
     */
    public final boolean mergeLocalized(DownloadEntry entry) {
        boolean changed = false;

        // adopt flags update
        if ((flags & 1) != (entry.flags & 1)) {
            changed = true;
            // Only bit 0 is copied, e.g. flags 6 with entry flags 1 gives 7.
            flags = (flags & ~1) | (entry.flags & 1);
        }

        boolean updated = localized.size() != entry.localized.size();
        if (!updated) {
            for (String key : localized.keySet()) {
                String v = entry.localized.get(key);
                if ((v != null) && !v.equals(localized.get(key))) {
                    updated = true;
                    break;
                }
            }
            for (String key : entry.localized.keySet()) {
                String v = localized.get(key);
                String pv = entry.localized.get(key);
                if ((v == null) && (pv != null)) {
                    updated = true;
                    break;
                }
            }
        }

        if (updated) {
            Map<String, String> merged = new HashMap<String, String>(localized.size());
            for (String key : localized.keySet()) {
                String v = entry.localized.get(key);
                if (v == null) {
                    v = localized.get(key);
                }
                merged.put(key, v);
            }
            for (String key : entry.localized.keySet()) {
                String v = localized.get(key);
                if (v == null) {
                    v = entry.localized.get(key);
                    if (v != null) {
                        merged.put(key, v);
                    }
                }
            }
            // The map is replaced rather than edited, so a set taken earlier from getLocales keeps
            // showing the old keys.
            localized = merged;
            changed = true;
        }

        return changed;
    }

    public final Uri getUri() {
        return uri;
    }

    /**
     * Writes one property per language currently held.
     */
    public final void saveLocalized(Properties ps, String key, String def) {
        for (String lang : localized.keySet()) {
            PackRegistry.setLocalizedProperty(ps, key, localized.get(lang), def, lang);
        }
    }

    /**
     * Returns the first source whose groupName matches, and null if none does, including for a
     * null name.
     */
    public final LanguageSet findSource(String name) {
        for (LanguageSet s : sources) {
            if (s.groupName.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public final String getPath() {
        return path;
    }

    public final boolean hasLocale(String lang) {
        return localized.containsKey(lang);
    }

    public final boolean isCached() {
        return cached;
    }

    /**
     * Same test as hasLocale.
     */
    public final boolean containsLocale(String lang) {
        return localized.containsKey(lang);
    }

    public final int getFlags() {
        return flags;
    }

    /**
     * Returns a source only when exactly one is attached and it has the language.
     */
    public final LanguageSet findOnlySource(String language) {
        if (sources.size() == 1) {
            LanguageSet sm = sources.get(0);
            if (sm.hasLang(language)) {
                return sm;
            }
        }
        return null;
    }

    public final void setCategory(String newCategory) {
        category = newCategory;
    }

    public final boolean isFlagSet() {
        return (flags & 1) != 0;
    }

    public final int getStatus() {
        return status;
    }

    public final boolean isReady() {
        return cached || (path != null);
    }

    /**
     * Live key view of the current map, so later put calls show through it.
     */
    public final Set<String> getLocales() {
        return localized.keySet();
    }

    public final String getRevision() {
        return revision;
    }

    public final String getCategory() {
        return category;
    }
}
