/*
 * Wraps a SoundPool with two indexes over the same entries: by path, for reuse and reference
 * counting across chapters, and by pool id, for matching load completions. The pool's completion
 * callback marks the entry, drops it from the id index and passes it on to a weakly held listener.
 * unloadSounds undoes, page by page, the references that loading added, and release clears both
 * indexes and frees the pool.
 */
package se.drarefen.books.ikkvold;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import se.drarefen.books.ikkvold.Chapter.ChapterPage;

public final class SoundCache
{
    /**
     * One loaded sound. refCount starts at 1 for the page that loaded it, and loaded turns true
     * only when the pool reports status 0.
     */
    public static final class SoundEntry
    {
        public final String name;
        final int id;
        int refCount;
        boolean loaded;

        public SoundEntry(String path, int soundId)
        {
            this.name = path;
            this.id = soundId;
            this.refCount = 1;
            this.loaded = false;
        }
    }

    /**
     * Holds only sounds still loading, as the completion callback removes each id it sees.
     */
    final SparseArray<SoundCache.SoundEntry> entriesById;

    final HashMap<String, SoundCache.SoundEntry> entriesByName;

    SoundPool pool;

    interface LoadListener
    {
        void onLoadComplete(SoundEntry entry, int status);
    }
    
    WeakReference<LoadListener> listener;

    public SoundCache(int size)
    {
        this.entriesByName = new HashMap<String, SoundEntry>(size);
        this.entriesById = new SparseArray<SoundEntry>(7);

        SoundPool pool;
        // From Lollipop on, the pool is built with audio attributes; older versions use the
        // stream-type constructor. Both allow 2 streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            AudioAttributes audioAttribs;
                audioAttribs =
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

            pool =
                new SoundPool.Builder().setMaxStreams(2)
                    .setAudioAttributes(audioAttribs).build();

        }
        else
        {
            pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        this.pool = pool;

        this.pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public final void onLoadComplete(SoundPool pool, int id,
                int status)
            {
                final SoundCache cache = SoundCache.this;
                SoundEntry entry = cache.entriesById.get(id);
                if (entry != null)
                {
                    if (status == 0)
                        entry.loaded = true;
                    // Removed on failure too, so a failed id stays only in the path index.
                    cache.entriesById.remove(id);
                    if (cache.listener != null)
                    {
                        // The listener may already be collected; then the completion is dropped.
                        LoadListener listener = cache.listener.get();
                        if (listener != null)
                            listener.onLoadComplete(entry, status);
                    }
                }
            }
        });
    }

    /**
     * Synchronized and guarded by the pool check, so a second call does nothing.
     */
    public final synchronized void release()
    {
        if (this.pool != null)
        {
            this.entriesByName.clear();
            this.entriesById.clear();
            this.pool.release();
            this.pool = null;
        }
    }

    /**
     * Drops one reference for each page of spec with a sound path, matching the one taken per page
     * when loading. A path whose count reaches 0 leaves the path index and is unloaded from the
     * pool; paths not in the cache are skipped.
     */
    public final void unloadSounds(Chapter spec)
    {
        if (spec.entries != null)
        {
            for (ChapterPage page : spec.entries)
            {
                String path = page.path;
                if (path != null)
                {
                    SoundEntry entry = this.entriesByName.get(path);
                    if (entry != null)
                    {
                        if (--entry.refCount == 0)
                        {
                            SoundEntry pathEntry;
                            pathEntry = this.entriesByName.remove(path);
                            int id;
                            id = pathEntry != null ? pathEntry.id : -1;
                            if (id != -1)
                                pool.unload(id);
                        }
                    }
                }
            }
        }
    }
}
