package se.drarefen.books.ikkvold;

import java.util.Properties;

import se.drarefen.books.codec.Permutation;

/**
 * Per-book settings. Keys take the form key + "_" + language, optionally followed by "_" + prefix.
 */
public final class BookConfig
{
	protected String prefix;

	protected int columns;
	protected int rows;

	protected String title;
	protected String widthValue;
	protected String cropValue;
	protected String scaleValue;
	protected String sizeValue;
	protected String flagValue;
	protected String rotateValue;

	private BookConfig(String prefix)
	{
		this.prefix = prefix;
	}

	// prefers "<key><name>_<prefix>" and falls back to "<key><name>"
	private String lookup(Properties config, StringBuilder name, String key)
	{
		// The builder is restored before returning, so one builder serves many lookups. Example:
		// name "_en", key "w1" and prefix "x" try "w1_en_x", then "w1_en".
		name.insert(0, key);
		final int start = name.length();
		name.append('_').append(prefix);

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

	public static BookConfig create(Properties config, BookInfo bookInfo, String compText, String language)
	{
		final BookConfig result = new BookConfig(compText);

		final StringBuilder name = new StringBuilder("_").append(language);
		result.title = result.lookup(config, name, "name");

		result.widthValue = result.lookup(config, name, "w1");
		result.cropValue = result.lookup(config, name, "d29");
		result.scaleValue = result.lookup(config, name, "529");
		result.sizeValue = result.lookup(config, name, "wer");
		result.flagValue = result.lookup(config, name, "dwf");
		result.rotateValue = result.lookup(config, name, "rtb");

		// With bookInfo present, flagValue is kept only when info enables flags. A null bookInfo
		// leaves it unchanged.
		if (bookInfo != null)
		{ 
			if (bookInfo.info != null && bookInfo.info.tts)
				; //keep flagValue
			else
				result.flagValue = null; 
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
