/*
 * Static helpers only. decodeNumber turns a stored Gray-coded value back into a plain number. The
 * four path-part methods all go through spell, which maps each decimal digit of a number through a
 * ten-letter table, one table for each kind of entry.
 */
package se.drarefen.books.codec;

/**
 * The archive's codec for chapter numbers. The first chapter and the chapter count are stored
 * Gray-coded, and each entry name spells the chapter number's decimal digits through a letter
 * table of its own, so 12 becomes "we" as a picture part and "sd" as a text part.
 */
public final class Permutation
{
	private static final String PICTURE_LETTERS = "qwertyuiop";
	private static final String TEXT_LETTERS = "asdfghjklm";
	private static final String KEY_LETTERS = "zxcvbnmpoi";
	private static final String SOUND_LETTERS = "plokijuhyg";

	private Permutation()
	{
	}

	/**
	 * Undoes the Gray code: 9 gives 14. 0 stays 0.
	 */
	public static int decodeNumber(int value)
	{
		int result = value;
		// Folds in every right shift of the value: 9 is 1001, and 9 ^ 4 ^ 2 ^ 1 gives 14.
		for (int shifted = value >>> 1; shifted != 0; shifted >>>= 1)
			result ^= shifted;
		return result;
	}

	private static String spell(int number, String letters)
	{
		final String digits = String.valueOf(number);
		final StringBuilder builder = new StringBuilder(digits.length());
		for (int i = 0; i < digits.length(); i++)
			builder.append(letters.charAt(digits.charAt(i) - '0'));
		return builder.toString();
	}

	/** Name part of a chapter's picture. */
	public static String picturePathPart(int number)
	{
		return spell(number, PICTURE_LETTERS);
	}

	/** Name part of a chapter's text. */
	public static String textPathPart(int number)
	{
		return spell(number, TEXT_LETTERS);
	}

	/** Key part of a chapter's line layouts. */
	public static String keyPart(int number)
	{
		return spell(number, KEY_LETTERS);
	}

	/** Name part of a chapter's sounds. */
	public static String soundPathPart(int number)
	{
		return spell(number, SOUND_LETTERS);
	}
}
