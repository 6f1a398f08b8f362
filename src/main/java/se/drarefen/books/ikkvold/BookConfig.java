package se.drarefen.books.ikkvold;

import java.util.Properties;

import se.drarefen.books.codec.Permutation;

/**
 * Per-book settings. Keys take the form key + "_" + set name, optionally followed by "_" + language.
 */
public final class BookConfig
{
	protected String lang;

	protected int columns;
	protected int rows;

	protected String title;
	protected String textPrefix;
	protected String textSuffix;
	protected String picturePrefix;
	protected String pictureSuffix;
	protected String soundPrefix;
	protected String soundSuffix;

	private BookConfig(String lang)
	{
		this.lang = lang;
	}

	// prefers "<key><name>_<lang>" and falls back to "<key><name>"
	private String lookup(Properties config, StringBuilder name, String key)
	{
		// The builder is restored before returning, so one builder serves many lookups. Example:
		// name "_Fox", key "w1" and lang "sv" try "w1_Fox_sv", then "w1_Fox".
		name.insert(0, key);
		final int start = name.length();
		name.append('_').append(lang);

		final String preferred = config.getProperty(name.toString(), null);
		name.setLength(start);
		final String defaultEntry = config.getProperty(name.toString(), null);

		name.delete(0, key.length());

		final String result;
		if (preferred != null)
			result = preferred;
		else if (defaultEntry != null)
			result = defaultEntry;
		else
			result = null;

		return result;
	}

	public static BookConfig create(Properties config, BookInfo bookInfo, String lang, String setName)
	{
		final BookConfig result = new BookConfig(lang);

		final StringBuilder name = new StringBuilder("_").append(setName);
		result.title = result.lookup(config, name, "name");

		result.textPrefix = result.lookup(config, name, "w1");
		result.textSuffix = result.lookup(config, name, "d29");
		result.picturePrefix = result.lookup(config, name, "529");
		result.pictureSuffix = result.lookup(config, name, "wer");
		result.soundPrefix = result.lookup(config, name, "dwf");
		result.soundSuffix = result.lookup(config, name, "rtb");

		// With bookInfo present, soundPrefix is kept only when info enables read aloud. A null
		// bookInfo leaves it unchanged.
		if (bookInfo != null)
		{ 
			if (bookInfo.info != null && bookInfo.info.tts)
				; //keep soundPrefix
			else
				result.soundPrefix = null; 
		}

		// A missing key passes 0 to decodeNumber. A non-numeric value throws
		// NumberFormatException.
		result.columns = Permutation.decodeNumber(result.lookupInt(config, name, "pw2")); 
		result.rows = Permutation.decodeNumber(result.lookupInt(config, name, "pw3"));

		return result;
	}

	private int lookupInt(Properties config, StringBuilder name, String key)
	{
		final String value = lookup(config, name, key);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public final float lookupFloat(Properties config, StringBuilder name, String key, float defValue)
	{
		final String value = lookup(config, name, key);
		return value == null ? defValue : Float.parseFloat(value);
	}

	public final int getHalfRows()
	{
		// Integer division: 7 rows give 3.
		return rows / 2;
	}
}
