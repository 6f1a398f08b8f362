/*
 * Turns one chapter's text entry into a list of pages. parse reads the stream byte by byte,
 * decodes each line, and starts a new page at each '=' marker line. readEntry then builds each
 * page's line layout from optional p1, p2 and p3 settings. When a sound builder is given,
 * readEntry also sets the page's sound entry name and frame count. Both methods borrow
 * StringBuilders owned by the caller and leave them as they found them.
 */
package se.drarefen.books.ikkvold;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipFile;

import se.drarefen.books.ikkvold.PageRenderer2.PlaceholderRenderer.LineLayout;

public final class Chapter
{
	public final String picturePath;
	public final ArrayList <ChapterPage> entries;

	public Chapter(String picturePath, ArrayList <ChapterPage> entries)
	{
		this.picturePath = picturePath;
		this.entries = entries;
	}

	/**
	 * Reads bytes one at a time and splits lines on CR or LF. Each line is decoded with the
	 * named charset. Bytes past the buffer length are dropped.
	 */
	public static ArrayList <ChapterPage> parse(Properties config, String charset, BookConfig bookConfig, ZipFile zip, InputStream in, byte[] tmpBuffer, StringBuilder soundPathBuf, StringBuilder linePathBuf) throws IOException
	{
		int start = 0;
		int ch;
		// number counts the markers seen so far and becomes each page's key suffix; index holds
		// the digit after the latest marker.
		int number = 0;
		final StringBuilder line = new StringBuilder();
		final ArrayList <ChapterPage> result = new ArrayList <ChapterPage> (2);
		int pos = 0;

		int index = 0;

		final int max = tmpBuffer.length;

parsing:
		do
		{
			ch = in.read();

			// A line ending decodes all collected bytes at once, so multibyte characters are never
			// split.
			if (ch == '\n' || ch == '\r' || ch == -1)
			{
				if (pos != 0)
				{
					start = 0;

					// a line starting with '=' and a digit begins a new entry
					if (tmpBuffer[0] == '=')
					{
						// Drops the two marker bytes: "=3Hello" has 7 bytes, leaving start 2 and
						// pos 5, so "Hello" is decoded and index becomes 3.
						pos--;
						if (pos > 1)
						{
							pos--;
							start = 2;

							// Text gathered before this marker becomes a page with the previous
							// index and number; text before the first marker gets index 0 and
							// number 0.
							if (line.length() > 0)
							{
								trimLineEnd(line);
								result.add(ChapterPage.readEntry(config, zip, bookConfig, index, line.toString(), soundPathBuf, number, linePathBuf));
								line.setLength(0);
							}

							index = tmpBuffer[1] - '0';
							number++;
						}
						else
						{
							// A marker without text on its line ("=3") is skipped like an empty line.
							pos = 0;
							continue parsing;
						}
					}

					line.append(new String(tmpBuffer, start, pos, charset));

					// Only LF adds a break. With CR LF the CR ends the text and the following LF,
					// finding pos 0, adds the single break below, so lines "ab" and "cd" build
					// "ab", CR LF, "cd", CR LF, which is trimmed to end at "cd".
					if (ch =='\n')
						line.append("\r\n");

					pos = 0;
				}
				else if (ch == '\n')
				{
					// An empty LF line keeps a blank line in the text.
					line.append("\r\n");
				}
			}
			else
			{
				if (pos < max)
					tmpBuffer[pos++] = (byte)ch;
			}
		}
		while (ch != -1);

		if (line.length() > 0)
			trimLineEnd(line);
		// The last page is always added, so an empty stream still yields one page with empty text,
		// index 0 and number 0.
		result.add(ChapterPage.readEntry(config, zip, bookConfig, index, line.toString(), soundPathBuf, number, linePathBuf));

		return result;
	}

	private static void trimLineEnd(StringBuilder line)
	{
		int length = line.length();
		if (length < 2)
			return;

		// Removes only one trailing CR LF pair; a lone CR or LF is kept.
		if (line.charAt(length - 1) != '\n' || line.charAt(length - 2) != '\r')
			return;

		length -= 2;
		line.setLength(length);
	}

	public static final class ChapterPage
	{
		final int index;
		final LineLayout layout;
		final String path;
		final int extraFrames;

		public ChapterPage(int index, LineLayout layout, String path, int extraFrames)
		{
			this.index = index;
			this.layout = layout;
			this.path = path;
			this.extraFrames = extraFrames;
		}

		/**
		 * linePathBuf and soundPathBuf are restored to their original lengths before returning.
		 */
		public static ChapterPage readEntry(Properties config, ZipFile zip, BookConfig bookConfig, int index, String entry, StringBuilder soundPathBuf, int number, StringBuilder linePathBuf)
		{
			final LineLayout line;

			if (entry != null)
			{
				final int prevLength = linePathBuf.length();
				// Keys are the setting name, then linePathBuf and the page number, tried first
				// with the language suffix, as BookConfig.lookup does.
				linePathBuf.append(number);

				final float p1 = bookConfig.lookupFloat(config, linePathBuf, "p1", -1);
				// A p1 above zero selects the scaled layout, with p3 defaulting to 0.01 and p2 to
				// 0; a missing or non-positive p1 gives the plain layout.
				if (p1 > 0)
				{
					final float p3 = bookConfig.lookupFloat(config, linePathBuf, "p3", 0.01f);
					final float p2 = bookConfig.lookupFloat(config, linePathBuf, "p2", 0);
					line = new LineLayout(entry, p1, p3, p2);
				}
				else
					line = new LineLayout(entry, false);

				linePathBuf.setLength(prevLength);
			}
			else
				line = null;

			final ChapterPage result;
			if (soundPathBuf != null)
			{
				final int prevLen = soundPathBuf.length();

				soundPathBuf.append(number);

				// Putting "xl_" in front turns the sound path into the frame-count key; the delete
				// below removes it again.
				soundPathBuf.insert(0, "xl_");
				final String value = config.getProperty(soundPathBuf.toString(), null);
				int frames = 0;
				if (value != null)
				{
					frames = Integer.parseInt(value);
					// Adds a tenth, rounded down by integer division, so 25 frames become 27; a
					// non-numeric value makes parseInt throw NumberFormatException.
					frames += frames / 10;
				}
				soundPathBuf.delete(0, 3);
				soundPathBuf.append(bookConfig.soundSuffix);

				final String soundPath = soundPathBuf.toString();
				// A page whose sound file is not in the ZIP gets a null path but keeps its frame
				// count.
				final String entryName = zip.getEntry(soundPath) == null ? null : soundPath;

				soundPathBuf.setLength(prevLen);

				result = new ChapterPage(index, line, entryName, frames);
			}
			else
				result = new ChapterPage(index, line, null, 0);

			return result;
		}
	}
}
