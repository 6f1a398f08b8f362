/*
 * Loads a book's chapters from a ZIP archive and gives indexed access to them. load reads the
 * first chapter index and the chapter count from BookConfig, then runs a ChapterLoader. For each
 * index the loader builds the text entry name, the sound and key prefixes and the picture path,
 * and it hands one LoadResult to a CompletionGroup. The group's onComplete appends the chapters in
 * order to the list that becomes the Book. The loader reuses one set of StringBuilders for every
 * chapter and cuts each back to its prefix length after each index.
 */
package se.drarefen.books.ikkvold;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.drarefen.base.downloadbase.TextUtil.CompletionGroup;
import se.drarefen.base.downloadbase.TextUtil.Monitor;
import se.drarefen.books.codec.Permutation;

public final class Book
{
	protected final ArrayList <Chapter> chapters;

	private Book(ArrayList <Chapter> chapters)
	{
		this.chapters = chapters;
	}

	public static Book load(Properties config, String charset, String locale, ZipFile zip, BookConfig bookConfig)
	{
		final ArrayList <Chapter> chapters = new ArrayList <Chapter> (bookConfig.rows);

		// The start index comes from columns and the count from rows, so columns 3 and rows 2 give
		// chapters 3 and 4.
		final int start = bookConfig.columns;
		final int count = bookConfig.rows;

		final Monitor m = new Monitor(chapters);

		// onComplete flattens each result's entries in array order, so list positions follow
		// loader order, and a slot the loader left null is appended as null.
		final CompletionGroup <LoadResult> group = new CompletionGroup <LoadResult> (LoadResult.class, m)
		{
			@Override
			public final void onComplete(LoadResult[] results)
			{
				for (LoadResult result : results)
				{
					for (Chapter chapter : result.entries)
						chapters.add(chapter);
				}
			}
		};

		Arrays.fill(group.requested, true);
		Arrays.fill(group.received, false);

		// Calling run() rather than start() executes the loader on this thread, so its put has
		// already happened before the wait below.
		new ChapterLoader(group, config, charset, locale, zip, bookConfig, start, count).run();

		synchronized (m.lock)
		{
			try
			{
				// A false await or an interrupt makes load return null instead of a Book.
				if (!m.await())
					return null;
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}

		return new Book(chapters);
	}

	public static class LoadResult
	{
		final int start;
		final Chapter[] entries;
		public LoadResult(int start, int count)
		{
			this.start = start;
			this.entries = new Chapter[count];
		}
	}

	public static final class ChapterLoader extends Thread
	{
		/**
		 * Line buffer passed to Chapter.parse and shared by every chapter this loader reads.
		 */
		final byte[] buffer;

		private final Properties configs;
		private final String charset;
		private final String locale;
		private final ZipFile zip;
		private final BookConfig bookConfig;
		private final int start;
		private final int count;

		final CompletionGroup <LoadResult> callback;

		final StringBuilder entryBuf;
		final StringBuilder pathBuf;
		final StringBuilder soundPathBuf;
		final StringBuilder prefixBuf;

		/**
		 * Prefix lengths that each builder is cut back to after every chapter, so the next index
		 * appends to the bare prefix.
		 */
		final int pathBase;
		final int entryBase;
		final int prefixBase;
		final int soundPathBase;

		final int endIndex;

		final int index;

		public ChapterLoader(CompletionGroup <LoadResult> callback, Properties config, String charset, String locale, ZipFile zip, BookConfig bookConfig, int start, int count)
		{
			this.callback = callback;
			this.configs = config;
			this.charset = charset;

			this.locale = locale;
			this.zip = zip;
			this.bookConfig = bookConfig;
			this.start = start;
			this.count = count;

			index = 0;
			pathBuf = new StringBuilder(bookConfig.picturePrefix);
			entryBuf = new StringBuilder(bookConfig.textPrefix);

			pathBase = pathBuf.length();
			entryBase = entryBuf.length();

			endIndex = start + count;

			buffer = new byte[1024];

			// A null soundPrefix, which BookConfig sets when read aloud is off, leaves no sound
			// builder, so every page gets a null sound path.
			if (bookConfig.soundPrefix != null)
				soundPathBuf = new StringBuilder(bookConfig.soundPrefix);
			else
				soundPathBuf = null;

			prefixBuf = new StringBuilder("p_");
			prefixBase = prefixBuf.length();

			soundPathBase = soundPathBuf != null ? soundPathBuf.length() : 0;
		}

		@Override
		public final void run()
		{
			InputStream in;

			final LoadResult result = new LoadResult(start, count);
			for (int i = 0; i < count; i++)
			{
				try
				{
					pathBuf.append(Permutation.picturePathPart(start + i));
					// The text entry name is textPrefix, the index part, '_', the locale and
					// textSuffix.
					entryBuf.append(Permutation.textPathPart(start + i)).append('_').append(locale).append(bookConfig.textSuffix);
					prefixBuf.append(Permutation.keyPart(start + i)).append('_');
					if (soundPathBuf != null)
						soundPathBuf.append(Permutation.soundPathPart(start + i)).append("_").append(locale).append("_");

					final ZipEntry ze = zip.getEntry(entryBuf.toString());

					ArrayList <Chapter.ChapterPage> chapterPages = null;

					int pathLength;
					// Without a text entry the chapter is still created, with null pages.
					if (ze != null)
					{
						in = new BufferedInputStream(zip.getInputStream(ze));
						try
						{
							// soundPathBuf is null when read aloud is off, which gives pages no
							// path. prefixBuf builds the line keys.
							chapterPages = Chapter.parse(configs, charset, bookConfig, zip, in, buffer, soundPathBuf, prefixBuf);
						}
						finally
						{
							in.close();
						}
					}

					// use the locale specific entry when the ZIP has one
					pathLength = pathBuf.length();
					pathBuf.append('_').append(locale).append(bookConfig.pictureSuffix);

					// With no locale-specific picture, setLength drops the '_' and locale part and
					// the plain prefix, part and pictureSuffix name is used instead.
					if (zip.getEntry(pathBuf.toString()) == null)
					{
						pathBuf.setLength(pathLength);
						pathBuf.append(bookConfig.pictureSuffix);
					}

					result.entries[i] = new Chapter(pathBuf.toString(), chapterPages);
				}
				catch (IOException e)
				{
				}
				finally
				{
					// This also runs after an IOException, when entries[i] stays null; the reset
					// stops the next index from appending to this index's parts.
					if (soundPathBuf != null)
						soundPathBuf.setLength(soundPathBase);

					pathBuf.setLength(pathBase);
					entryBuf.setLength(entryBase);

					prefixBuf.setLength(prefixBase);
				}
			}

			// All chapters go out as a single result under slot 0.
			callback.put(index, result);
		}
	}

	public final String picturePathAt(int index)
	{
		final Chapter entry = chapterAt(index);
		return entry != null ? entry.picturePath : null;
	}

	public final Chapter chapterAt(int index)
	{
		// Negative or too-large indices give null instead of throwing.
		return index < 0 || index >= chapters.size() ? null : chapters.get(index);
	}
}
