/*
 * Holds the names and descriptions of one downloadable group in each of its languages, read from a
 * Properties stream. parseAll reads count groups numbered from 1, gets each LanguageSet from
 * application.createSource and fills it through loadGroup. loadGroup makes one LanguageEntry per
 * known language code, or loads the default entry when no languages are listed. entryFor falls
 * back to the default entry, and the three static arrays map between language codes, locale codes
 * and name strings by index.
 */
package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LanguageSet {

	/**
	 * The three arrays are parallel: index 3, for example, pairs "dk" with locale "DA" and the
	 * lang_dk string.
	 */
	public final static String[] LANG_CODES = { "en", "sv", "de", "dk", "es",
			"fi", "fr", "it", "nl", "no", "bp" };
	public final static String[] LOCALE_CODES = { "EN", "SV", "DE", "DA", "ES",
		"FI", "FR", "IT", "NL", "NB", "PT" };
	public final static int[] LANG_NAME_IDS = { ResourceIds.StringIds.lang_en,
			ResourceIds.StringIds.lang_sv, ResourceIds.StringIds.lang_de, ResourceIds.StringIds.lang_dk,
			ResourceIds.StringIds.lang_es, ResourceIds.StringIds.lang_fi, ResourceIds.StringIds.lang_fr,
			ResourceIds.StringIds.lang_it, ResourceIds.StringIds.lang_nl, ResourceIds.StringIds.lang_no,
			ResourceIds.StringIds.lang_bp };

	/**
	 * Linear search; a null or unknown code gives -1.
	 */
	public static int indexOfLang(final String lang) {
		for (int i = 0, len = LANG_CODES.length; i < len; i++) {
			if (LANG_CODES[i].equals(lang)) {
				return i;
			}
		}
		return -1;
	}

	protected DownloadEntry gameGroup;
	protected final Map<String, LanguageEntry> entries;
	protected final LanguageEntry defaultEntry;
	
	public String groupName;
	public String firstLang;

	public LanguageSet(final DownloadEntry gameGroup) {
		this.gameGroup = gameGroup;
		this.entries = new HashMap<String, LanguageEntry>();
		this.firstLang = null;
		final LanguageEntry entry = this.newEntry();
		entry.name = "Default";
		this.groupName = entry.name;
		this.defaultEntry = entry;
	}

	public LanguageEntry newEntry() {
		return new LanguageEntry(this);
	}

	/**
	 * Returns false if the group has no name or any listed language has no name, but still keeps
	 * what it loaded. Codes missing from LANG_CODES are skipped; for example, "en,xx,sv" yields
	 * entries en and sv with firstLang en.
	 */
	private boolean loadGroup(final Properties properties, final int group) {
		boolean okResult = true;
		this.groupName = PackRegistry.getIndexedProperty(properties, "name",
				group, null);
		if (this.groupName == null)
			okResult = false;
		final String langsStr = PackRegistry.getIndexedProperty(properties,
				"lang", group, null);
		final String[] langs = langsStr != null ? langsStr.split(",") : null;
		this.firstLang = null;
		if (langs != null) {
			for (final String lang : langs) {
				int nameId = langNameId(lang);
				if (nameId >= 0) {
					if (this.firstLang == null)
						this.firstLang = lang;
					LanguageEntry languageEntry = this.newEntry();
					if (!languageEntry.load(properties, lang, group))
						okResult = false;
					this.entries.put(lang, languageEntry);
				}
			}

		} else {
			if (!this.defaultEntry.load(properties, null, group))
				okResult = false;
		}
		return okResult;
	}

	public static LanguageSet[] parseAll(final DownloadApplication application,
			final String host, DownloadEntry gameGroup,
			final InputStream stream,
			final Map<String, DownloadEntry> gameGroupId2gameGroupMap) {

		final Properties properties = new Properties();
		LanguageSet[] result = null;
		try {
			properties.load(stream);
			// count defaults to 1, so a file without it is read as a single group.
			final int count = Integer.parseInt(properties.getProperty("count",
					"1"));
			final List<LanguageSet> languageSets = new ArrayList<LanguageSet>(
					count);
			for (int i = 0; i < count; i++) {
				final LanguageSet languageSet = application
						.createSource(gameGroup);
				if (languageSet.loadGroup(properties, i + 1)) {
					languageSets.add(languageSet);
				} else {
					// A set that failed to load is still kept when it has a name and a
					// gamegroupid; it is then tied to a DownloadEntry parsed from the same group.
					if (languageSet.groupName != null) {
						boolean keepSet = false;
						final String gameGroupId = PackRegistry
								.getIndexedProperty(properties,
										"gamegroupid", i + 1, null);
						if (gameGroupId != null) {
							DownloadEntry tempGameGroup = null;
							// The map is shared across calls, so each gamegroupid is parsed only
							// the first time and later sets reuse the same DownloadEntry.
							if (!gameGroupId2gameGroupMap
									.containsKey(gameGroupId)) {
								tempGameGroup = PackRegistry.parsePack(host, properties, i + 1, false);
								gameGroupId2gameGroupMap.put(gameGroupId, tempGameGroup);
								languageSet.setGameGroup(tempGameGroup);
							} else {
								tempGameGroup = gameGroupId2gameGroupMap
										.get(gameGroupId);
								languageSet
										.setGameGroup(tempGameGroup);
							}
							keepSet = true;
						}
						if (keepSet)
							languageSets.add(languageSet);
					}
				}
			}
			result = new LanguageSet[languageSets.size()];
			languageSets.toArray(result);

		} catch (IOException e) {
		}
		// An IOException while reading leaves result null, not an empty array.
		return result;

	}

	public static class LanguageEntry {

		protected final LanguageSet owner;
		public String extraText;
		protected String name;
		protected String description;
		protected String aboutDescription;

		public LanguageEntry(final LanguageSet owner) {
			this.owner = owner;
		}

		public final String getName() {
			return name;
		}

		/**
		 * Description fields may be missing; the entry counts as loaded only when it has a
		 * non-empty name.
		 */
		public boolean load(final Properties properties, final String lang,
				int group) {
			this.name = PackRegistry
					.getIndexedProperty(properties, "name", group, lang);
			this.description = PackRegistry.getIndexedLocalizedProperty(
					properties, "desc", group, lang);
			this.aboutDescription = PackRegistry.getIndexedLocalizedProperty(
					properties, "desc_about", group, lang);
			return this.name != null && this.name.length() > 0;
		}

		public final String getDescription() {
			return this.description;
		}

	}

	public static int langNameId(final String lang) {
		final int index = LanguageSet.indexOfLang(lang);
		// Returns -1 for an unknown code instead of a resource id.
		return index >= 0 ? LanguageSet.LANG_NAME_IDS[index] : index;
	}
	
	public final void setGameGroup(DownloadEntry gameGroup) {
		this.gameGroup = gameGroup;
	}
	
	public final DownloadEntry getGameGroup() {
		return this.gameGroup;
	}

	public final String getGroupName() {
		// Uses the game group's key, not the groupName read by loadGroup.
		return this.gameGroup != null ? this.gameGroup.getKey() : "Default";
	}
	
	public final boolean hasLang(final String lang) {
		return this.entries.containsKey(lang);
	}
	
	public final Set<String> getLangs() {
		// A live view of the entries' keys, in HashMap order, not a copy.
		return this.entries.keySet();
	}
	
	/**
	 * A null or unlisted language gets the default entry, which is loaded only when the group
	 * listed no languages.
	 */
	public final LanguageEntry entryFor(final String lang) {
		LanguageEntry result;
		if (lang == null) {
			result = this.defaultEntry;
		} else {
			result = this.entries.get(lang);
			if (result == null)
				result = this.defaultEntry;
		}
		return result;
	}
	
	public static Uri parseContentUri(final String contentUri) {
		Uri result = null;
		// Only strings starting with "content:" are parsed; any other string gives null.
		if (contentUri.startsWith("content:"))
			result = Uri.parse(contentUri);
		return result;
	}
}
