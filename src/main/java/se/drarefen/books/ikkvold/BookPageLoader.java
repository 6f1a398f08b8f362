/*
 * Reads a book archive and keeps its sounds in step with page turns. read opens main.properties,
 * builds the Book and its settings, and sets up the page image loader, a SoundCache, and a
 * ZipReader plus raw file on the same archive. loadSpread then loads the sounds of a spread's two
 * chapters straight from their offsets inside the zip. onPageTurn and the pool's completion
 * callback, onLoadComplete, share cursor, loadedFlags and currentPage under the object's lock, so
 * a page is held while the sound at cursor is still loading. getProgress counts down and releases
 * everything at zero.
 */
package se.drarefen.books.ikkvold;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.drarefen.base.downloadbase.ArchiveReader;
import se.drarefen.base.downloadbase.ArchiveSource;
import se.drarefen.base.downloadbase.LanguageSet;
import se.drarefen.base.downloadbase.TextUtil;
import se.drarefen.books.ikkvold.Chapter.ChapterPage;
import se.drarefen.books.ikkvold.PageRenderer2.PageImageLoader;
import se.drarefen.books.ikkvold.PageRenderer2.PlaceholderRenderer.LayoutProvider;
import se.drarefen.books.ikkvold.PageRenderer2.PlaceholderRenderer.LineLayout;

public final class BookPageLoader
    extends ArchiveReader
    implements SoundCache.LoadListener
{
    /**
     * Slots in loadedIds and loadedFlags; a spread's two chapters together can register at most
     * this many newly loaded sounds.
     */
    public final int pageCapacity;

    public final int pageWidth;

    public final int pageHeight;

    /**
     * Passed to Book.load for decoding the archive's text.
     */
    public final String charset;

    /**
     * Replaced on each read and cleared by release.
     */
    protected PageImageLoader pageSource;

    protected SoundCache soundCache;

    protected BookConfig settings;

    protected Book book;

    /**
     * Pool sound ids of the current spread in load order, front chapter's first and then back
     * chapter's; only slots below loadedCount belong to the spread.
     */
    protected int[] loadedIds;

    /**
     * Parallel to loadedIds: a slot turns true once its sound reports status 0.
     */
    protected boolean[] loadedFlags;

    /**
     * Page held back because the sound at cursor had not loaded; onLoadComplete releases it, and
     * both sides touch it under this object's lock.
     */
    protected TextUtil.HandlerSignal currentPage;

    /**
     * Indexed by LanguageSet.indexOfLang(lang); both tables list 11 languages in the same order,
     * so one index picks either the full or the demo closing text.
     */
    public static final int[] endStringIds =
        { R.string.end_en, R.string.end_sv, R.string.end_de,
          R.string.end_dk, R.string.end_es, R.string.end_fi,
          R.string.end_fr, R.string.end_it, R.string.end_nl,
          R.string.end_no, R.string.end_bp, };

    public static final int[] demoEndStringIds =
        { R.string.demo_end_en, R.string.demo_end_sv, R.string.demo_end_de,
          R.string.demo_end_dk, R.string.demo_end_es, R.string.demo_end_fi,
          R.string.demo_end_fr, R.string.demo_end_it, R.string.demo_end_nl,
          R.string.demo_end_no, R.string.demo_end_bp, };

    /**
     * True only when the archive args carry a grave string equal to the device's pair-swapped
     * unique id.
     */
    protected boolean licensed;

    /**
     * Three views of one archive: zipFile reads properties and pages, zipReader supplies raw entry
     * offsets, rawFile gives the descriptor that SoundPool reads from.
     */
    ZipFile zipFile;

    ZipReader zipReader;

    RandomAccessFile rawFile;

    /**
     * Spread whose sounds are loaded, or -1 when none is.
     */
    protected int currentIndex;

    /**
     * Number of filled slots in loadedIds for the current spread.
     */
    protected int loadedCount;

    /**
     * Slot of the sound the page flow waits on next.
     */
    protected int cursor;

    /**
     * loadedCount as it stood after the front chapter loaded, so the first slot of the back
     * chapter's sounds; 0 when the front added none.
     */
    protected int boundary;

    /**
     * True while nextEntry draws from frontSpec; cleared once the front chapter runs out.
     */
    protected boolean turning;

    /**
     * Position in the entries of whichever chapter is being walked; reset to 0 on switching from
     * front to back and by loadSpread.
     */
    protected int nextIndex;

    /**
     * Chapters of the current spread; either may be null, as spread 0 has no front chapter.
     */
    protected Chapter frontSpec;

    protected Chapter backSpec;

    /**
     * Registers the sound of every page in chapter index and returns the chapter, or null if there
     * is none. A path already in the cache only gains a reference; a new one is loaded into the
     * pool from the raw file, and its id is appended after the current loadedCount so front and
     * back chapters share one list. Example: with loadedCount 3, a chapter with two new sounds and
     * one shared sound leaves loadedCount at 5.
     */
    private Chapter loadSounds(int index)
        throws IOException
    {
        Chapter chapter;
        chapter = book.chapterAt(index);
        // Without the zip's directory and raw file no sound can be loaded; the chapter still
        // reads, unnarrated.
        if (chapter != null && rawFile != null)
        {
            int first;
            int loaded;

            FileDescriptor raw;

            first = loadedCount;
            raw = rawFile.getFD();

            loaded = 0;
            if (chapter.entries != null)
            {
                for (ChapterPage page : chapter.entries)
                {
                    String path = page.path;
                    if (path != null)
                    {
                        // A repeated path, within a chapter or across the spread, is not loaded
                        // twice and gets no slot, so cursor counts only newly loaded sounds.
                        SoundCache.SoundEntry entry =
                            soundCache.entriesByName.get(path);
                        if (entry == null)
                        {
                            int id = -1;
                            SoundPool pool = soundCache.pool;
                            // Do the equivalent of SoundPool.load(path, 1)
                            // Which means we need the FileDescriptor and the
                            // offset of the data in the file - this is
                            // different from the java.util.zip.Zip* classes
                            CentralFileHeader fileHeader =
                                zipReader.entries.get(path);
                            if (fileHeader != null)
                            {
                                final ZipReader reader = fileHeader.reader;
                                CentralFileHeader.logger();
                                // The central directory gives only where the local header starts,
                                // not where the data begins, so the header is walked here.
                                reader.seekTo(fileHeader.localHeaderOffset);
                                int localHeaderSignature = reader.readInt();
                                // Any other value at that offset aborts with
                                // IllegalStateException, which passes out through loadSpread.
                                if (localHeaderSignature != 0x04034b50)
                                {
                                    throw new IllegalStateException(
                                        String
                                            .format(
                                                "Local header not found at pos=0x%08x, file=%s",
                                                reader.file.getFilePointer(),
                                                fileHeader.fileName));
                                }
                                // These fields are read only to step over the 30-byte fixed part
                                // of the local header.
                                short localVersionNeeded = reader.readShort();
                                short localGeneralPurpose = reader.readShort();
                                short localCompressionMethod = reader.readShort();
                                short localLastModTime = reader.readShort();
                                short localLastModDate = reader.readShort();
                                int localCrc32 = reader.readInt();
                                int localCompressedSize = reader.readInt();
                                int localUncompressedSize = reader.readInt();
                                short localFileNameLength = reader.readShort();
                                short localExtraFieldLength = reader.readShort();

                                // The local name and extra field lengths can differ from the
                                // central directory's, so the data offset must be measured past
                                // the local copies.
                                String localFileName =
                                    reader.readString(localFileNameLength);
                                byte[] localExtraField =
                                    reader.readBytes(localExtraFieldLength);

                                // The pointer now sits on the first data byte; that offset and the
                                // uncompressed size give the region SoundPool reads.
                                fileHeader.dataOffset =
                                    reader.file.getFilePointer();
                                id =
                                    pool.load(raw, fileHeader.dataOffset,
                                        fileHeader.uncompressedSize, 1);
                            }

                            // -1 remains when the path is missing from zipReader; such a page gets
                            // no sound and no slot.
                            if (id != -1)
                            {
                                if (loadedIds != null)
                                    loadedIds[first + loaded++] = id;
                                entry = new SoundCache.SoundEntry(path, id);
                                soundCache.entriesByName.put(path, entry);
                                soundCache.entriesById.put(id, entry);
                            }
                        }
                        else
                        {
                            // Balanced by SoundCache.unloadSounds, which decrements once for each
                            // page carrying this path.
                            ++entry.refCount;
                        }
                    }
                }
            }
            loadedCount = first + loaded;
        }
        return chapter;
    }

    /**
     * Drops every archive resource and resets the sound counters. IOExceptions from closing are
     * swallowed so the later steps still run, and each field is nulled in a finally whether or not
     * its close worked.
     */
    private void release()
    {
        try
        {
            if (this.pageSource != null)
            {
                this.pageSource.clearCache();
                this.pageSource = null;
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            this.pageSource = null;
        }

        try
        {
            if (this.zipFile != null)
            {
                this.zipFile.close();
                this.zipFile = null;
            }
        }
        catch (IOException e)
        {

        }
        finally
        {
            this.zipFile = null;
        }

        try
        {
            if (this.soundCache != null)
                this.soundCache.release();
        }
        finally
        {
            this.soundCache = null;
        }

        try
        {
            if (this.zipReader != null)
            {
                ZipReader reader = this.zipReader;
                if (reader.file != null)
                {
                    try
                    {
                        reader.file.close();
                    }
                    finally
                    {
                        reader.file = null;
                    }
                }
                this.zipReader = null;
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            this.zipReader = null;
        }

        try
        {
            if (this.rawFile != null)
            {
                this.rawFile.close();
                this.rawFile = null;
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            this.rawFile = null;
        }

        this.loadedCount = 0;
        this.cursor = 0;
        this.boundary = 0;
    }

    public BookPageLoader(String charset)
    {
        pageCapacity = 30;

        pageWidth = 100;

        pageHeight = 100;

        this.charset = charset;

        // Allocated once and reused by every spread; loadSpread clears the flags when the spread
        // changes.
        this.loadedIds = new int[pageCapacity];
        this.loadedFlags = new boolean[pageCapacity];
        this.currentPage = null;
        this.zipFile = null;
        this.zipReader = null;
        this.rawFile = null;
        // -1 means no spread is loaded, so the first loadSpread skips unloading.
        this.currentIndex = -1;
        this.cursor = 0;
        this.frontSpec = null;
        this.backSpec = null;
    }

    /**
     * Returns the next page of spec at or after nextIndex that has a sound path and moves
     * nextIndex past it. Pages without a path are skipped, and null comes back once the list is
     * used up or spec has no entries.
     */
    private ChapterPage nextEntry(Chapter spec)
    {
        if (spec != null && spec.entries != null)
        {
            ArrayList<ChapterPage> list = spec.entries;
            for (int size = list.size(); nextIndex < size;)
            {
                ChapterPage entry = list.get(nextIndex++);
                if (entry.path != null)
                    return entry;
            }
        }
        return null;
    }

    /**
     * Loads the book from the zip and prepares all resources for it. The parameter book is the
     * ZipFile and shadows the Book field, which is written as this.book. With a null zip only
     * zipFile, currentIndex and licensed change.
     */
    @Override
    public final void read(Context context, LanguageSet langSet,
        ArchiveSource source, ZipFile book)
    {
        ZipEntry cf;
        this.zipFile = book;
        this.currentIndex = -1;
        BookInfo info = (BookInfo)source;

        boolean isLicensed = false;
        // The device id, after swapPairs, must equal grave exactly; any other value, or no grave,
        // leaves the demo limits in force.
        if (info != null && info.info.grave != null)
        {
            StringBuilder builder =
                new StringBuilder(IkkvoldApplication.getUniqueId(context));
            IkkvoldApplication.swapPairs(builder);
            isLicensed =
                info != null && info.info.grave != null
                    && info.info.grave.equals(builder.toString());
        }
        this.licensed = isLicensed;

        // Without a source the app's languagecode resource picks the language.
        String lang =
            source == null ? context.getString(R.string.languagecode) : source
                .lang();
        String gameGroup = langSet.groupName;

        BookConfig settings = null;
        Book result = null;
        if (book != null)
        {
            try
            {
                 if ((cf = book.getEntry("main.properties")) != null)
                 {
                     InputStream inputStream = null;
                     try
                     {
                         inputStream = book.getInputStream(cf);
                         Properties props = new Properties();
                         props.load(inputStream);
                         settings = BookConfig.create(props, info, lang, gameGroup);

                         // Unlicensed books are capped at 11 rows: 15 becomes 11, while 8 stays 8.
                         if (!isLicensed)
                         {
                            settings.rows =
                                11 < settings.rows
                                    ? 11
                                    : settings.rows;
                         }

                         result = Book.load(props, this.charset, lang, book, settings);
                         // Odd row count: append a closing chapter with the end text
                         if ((settings.rows & 1) != 0)
                         {
                             // A language that indexOfLang does not know gives a negative index;
                             // then no end chapter is added and rows stays odd.
                             int index = LanguageSet.indexOfLang(lang);
                             if (index >= 0)
                             {
                                 StringBuilder sb = new StringBuilder(30).append("\u223c ").append(
                                     context.getString(isLicensed
                                         ? endStringIds[index]
                                         : demoEndStringIds[index]));
                                 sb.append(" \u223d");

                                 ArrayList<Chapter> list = result.chapters;
                                 String _text = sb.toString();
                                 ChapterPage endPage =
                                     new ChapterPage(0, new LineLayout(_text, true), null, 0);
                                 ArrayList<ChapterPage> pages = new ArrayList<ChapterPage>(1);
                                 pages.add(endPage);
                                 list.add(new Chapter(null, pages));
                                 // The extra chapter makes the count even, so a capped 11 becomes
                                 // 12.
                                 ++settings.rows;
                             }
                         }
                     }
                     finally
                     {
                         if (inputStream != null)
                         {
                             try
                             {
                                 inputStream.close();
                             }
                             catch (IOException e)
                             {
                             }
                         }
                     }
                 }
            }
            catch (IOException e)
            {
            }

            ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            AssetManager assetMgr = context.getAssets();
            // Three quarters of the app's memory class, in bytes: a class of 64 gives 64 * 1024 *
            // 1024 * 3 / 4 = 50331648.
            int memSize = (mgr.getMemoryClass() * 1024 * 1024) * 3 / 4;

            this.settings = settings;
            this.book = result;
            // Without a readable main.properties there is no book, and nothing to page through.
            if (result == null)
                return;

            // A failure while clearing the previous loader's cache is ignored; the old loader is
            // dropped either way.
            if (this.pageSource != null)
            {
                try
                {
                    this.pageSource.clearCache();
                }
                catch (IOException e)
                {
                }
                this.pageSource = null;
            }

            // If the loader cannot be built, pageSource stays null.
            try
            {
                this.pageSource =
                    new PageImageLoader(this.book, book, assetMgr, context,
                        memSize, new PageBitmapProvider(result));
            }
            catch (IOException e)
            {
            }

            // The old cache's pool is released before the new cache, sized by chapter count, takes
            // its place.
            if (this.soundCache != null)
            {
                this.soundCache.release();
                this.soundCache = null;
            }

            this.soundCache = new SoundCache(this.book.chapters.size());
            // Held weakly, so the cache does not keep this loader reachable.
            this.soundCache.listener = new WeakReference<SoundCache.LoadListener>(this);
            try
            {
                // Opens the same file by path for raw offsets, which ZipFile does not expose.
                this.zipReader = ZipReader.open(book.getName());
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            // rawFile is opened only after zipReader is set, so the rawFile test in loadSounds
            // also implies a zipReader.
            if (this.zipReader != null)
            {
                try
                {
                    this.rawFile = new RandomAccessFile(book.getName(), "r");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Called for each page turn, under this object's lock. It tags the page with the next
     * sound-bearing entry, front chapter first and then back chapter, and holds the page while the
     * sound at cursor is still loading. When cursor reaches boundary while source is mid-turn, it
     * meets the view's turnMonitor: a raised signal is consumed, otherwise the page is parked in
     * source.pendingSignal.
     */
    public final void onPageTurn(TurnView source, TextUtil.HandlerSignal page)
    {
        synchronized(this)
        {
            ChapterPage nextEntry;
            if (turning)
            {
                // When the front runs out, the walk moves to the back chapter from its first
                // entry, and turning stays false until loadSpread sets it again.
                nextEntry = nextEntry(frontSpec);
                if (nextEntry == null)
                {
                    turning = false;
                    nextIndex = 0;
                    nextEntry = nextEntry(backSpec);
                }
            }
            else
            {
                nextEntry = nextEntry(backSpec);
            }
            // The tag is null once both chapters are exhausted.
            page.tag = nextEntry;

            // With no sounds in the spread, cursor equals loadedCount and the page goes straight
            // to trySend.
            if (cursor < loadedCount)
            {
                boolean loaded;
                if (!(loaded = loadedFlags[cursor]))
                {
                    currentPage = page;
                    currentPage.markDone(0);
                }

                // boundary 0 means the front added no sounds, so there is no crossing to meet.
                // Example: front with 3 new sounds and back with 2 give boundary 3 and loadedCount
                // 5, and this fires when cursor reaches slot 3.
                if (boundary != 0 && cursor == boundary && source != null
                    && source.isTurning())
                {
                    synchronized(source.turnMonitor.lock)
                    {
                        boolean signalled;
                        if (signalled = source.turnMonitor.signal)
                            source.turnMonitor.signal = false;
                        if (!signalled)
                        {
                            source.pendingSignal = page;
                            source.pendingSignal.markDone(1);
                        }
                        else
                        {
                            source.pendingSignal = null;
                        }
                    }
                }

                // cursor only passes a loaded sound; otherwise onLoadComplete moves it.
                if (loaded)
                    ++cursor;
            }

            // A page that trySend delivers is no longer held.
            if (page.trySend())
                this.currentPage = null;
        }
    }

    /**
     * Switches to spread frontIndex. It clears handler messages 0 to 8 and posts IDLE, releases the
     * old spread's sounds, then loads chapters 2i-1 (front) and 2i (back). Whether or not the
     * spread changed, iteration restarts at the front chapter and RESET is sent.
     */
    public final void loadSpread(
        ScheduleHandler handler,
        int frontIndex)
        throws IOException
    {
        // Asking for the current spread again skips the unloading and reloading and only restarts
        // the walk below.
        if (this.currentIndex != frontIndex)
        {
            // Remove and clear any scheduled messages
            {
                for (int j = 8; j >= 0; --j)
                    handler.removeMessages(j);
                handler.sendEmptyMessage(ScheduleHandler.Signal.IDLE);
            }

            if (this.currentIndex != -1)
            {
                if (this.frontSpec != null)
                {
                    // Reference counts in the cache decide which of the old sounds actually leave
                    // the pool.
                    soundCache.unloadSounds(this.frontSpec);
                    this.frontSpec = null;
                }

                if (this.backSpec != null)
                {
                    soundCache.unloadSounds(this.backSpec);
                    this.backSpec = null;
                }

                this.currentIndex = -1;

                // Reset under the lock because onPageTurn and onLoadComplete read these fields.
                synchronized(this)
                {
                    this.loadedCount = 0;
                    this.cursor = 0;
                    if (this.currentPage != null)
                        this.currentPage = null;
                    Arrays.fill(this.loadedFlags, false);
                }
            }

            // -1 only unloads. Spread 0 has no front chapter, since 2 * 0 - 1 = -1, so only
            // chapter 0 loads; spread 3 loads chapters 5 and 6.
            if (frontIndex != -1)
            {
                if (frontIndex * 2 - 1 != -1)
                    this.frontSpec = loadSounds(frontIndex * 2 - 1);
                // Taken between the two loads, so it marks where the back chapter's slots begin.
                this.boundary = this.loadedCount;
                this.backSpec = loadSounds(frontIndex * 2);
                // Set last: if either load throws, currentIndex stays -1.
                this.currentIndex = frontIndex;
            }

        }
        // cursor returns to 0 but loadedFlags are kept, so sounds of an unchanged spread that
        // already loaded are not waited for again.
        synchronized(this)
        {
            turning = true;
            nextIndex = 0;
            cursor = 0;
        }
        handler.sendEmptyMessage(ScheduleHandler.Signal.RESET);
    }

    /**
     * Pool completion for one sound, reached through SoundCache's weakly held listener. It
     * searches the first loadedCount ids in order for the slot; an id not among them is ignored.
     * Status 0 marks the slot loaded, and if the flow is waiting on exactly that slot with a held
     * page, markPending(0) decides whether the page is released and cursor moves on.
     */
    @Override
    public final void onLoadComplete(SoundCache.SoundEntry entry,
        int status)
    {
        int id = entry.id, count = this.loadedCount, i = 0;
        for (; i < count; i++)
        {
            if (this.loadedIds[i] == id)
            {
                boolean loaded = (status == 0);
                synchronized (this)
                {
                    this.loadedFlags[i] = loaded;
    
                    if (loaded && cursor == i && this.currentPage != null)
                    {
                        if (this.currentPage.markPending(0))
                        {
                            this.currentPage = null;
                            ++cursor;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Counts down the counter under the lock; the call that brings it to 0 releases all resources,
     * and the new value is returned either way.
     */
    @Override
    public final int getProgress()
    {
        int value;
        synchronized (this)
        {
            value = --this.counter;
        }
        if (value == 0)
            this.release();
        return value;
    }

    /**
     * Given to PageImageLoader to look up a page's line layout in the Book.
     */
    public static final class PageBitmapProvider
        implements LayoutProvider
    {
        private final Book source;

        public PageBitmapProvider(Book source)
        {
            this.source = source;
        }

        @Override
        public final LineLayout getLayout(int chapterIndex, int pageIndex)
        {
            Chapter chapter = this.source.chapterAt(chapterIndex);
            if (chapter != null && chapter.entries != null)
            {
                ArrayList<ChapterPage> list = chapter.entries;
                if (pageIndex < list.size())
                {
                    return list.get(pageIndex).layout;
                }
            }
            return null;
        }
    }

    /**
     * Releases whatever the loader still holds when it is collected; super.finalize runs even if
     * release throws.
     */
    @Override
    protected final void finalize()
        throws Throwable
    {
        try
        {
            this.release();
        }
        finally
        {
            super.finalize();
        }
    }

}
