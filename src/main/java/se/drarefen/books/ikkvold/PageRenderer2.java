package se.drarefen.books.ikkvold;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ImageView;

import se.drarefen.base.downloadbase.CompatHelper;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.PackRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

public final class PageRenderer2 {

    protected static final class TextBitmapRenderer
    {
        // Creates a new text bitmap renderer.
        public TextBitmapRenderer()
        {
            textMeasurer = new TextMeasurer();
        }

        // Renders text, and returns a cached bitmap.
        final CachedBitmap renderText(String text, int maxWidth, Bitmap.Config config)
        {
            float[] measuredWidth = new float[1];
            int offset = 0, length = text.length();
            int lines = 0;
            float fullWidth = 0;
            // Lines break at 99% of maxWidth, and the bitmap adds 1% of the widest line, half on
            // each side. For maxWidth 500, a 495-pixel line gives 4.95 extra and a 500-pixel
            // bitmap.
            float breakWidth = maxWidth * 0.99f;

            do {
                int nextLine = textMeasurer.breakLine(text, breakWidth, offset, measuredWidth);
                boolean hasMoreLines = (nextLine < 0);
                if (hasMoreLines) nextLine = -nextLine;
                float lineWidth = measuredWidth[0];
                if (lineWidth > fullWidth)
                    fullWidth = lineWidth;
                // Stops when breakLine consumed nothing, which happens at an empty CR LF line or
                // when nothing fits.
                if (offset == nextLine)
                    break;
                lines++;
                offset = nextLine;
                // Skips the CR LF pair.
                if (hasMoreLines) offset += 2;
                if (offset == length)
                    break;
                measuredWidth[0] = 0;
            } while (true);

            CachedBitmap cachedBitmap = null;
            float extraSpace = fullWidth * 0.01f; // Margin of 1% maximum width increase
            int bitmapWidth = (int) Math.ceil(fullWidth + extraSpace);
            int bitmapHeight = (int) Math.ceil(lines * textMeasurer.getLineHeight());
            Bitmap bitmap = Bitmap.createBitmap(CompatHelper.limitDimension(bitmapWidth), CompatHelper.limitDimension(bitmapHeight), config);
            if (bitmap != null) {
                bitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(bitmap);
                extraSpace /= 2.0f;
                textMeasurer.drawWrapped(canvas, text, extraSpace, textMeasurer.getBaselineOffset(), bitmapWidth - extraSpace);
                // The CachedBitmap keeps the size before limiting.
                cachedBitmap = new CachedBitmap(bitmap, bitmapWidth, bitmapHeight);
            }
            return cachedBitmap;
        }

        // Sets the text color.
        public final void setTextColor(int textColor)
        {
            textMeasurer.paint.setColor(textColor);
        }

        // Sets the text typeface and size.
        public final void setTextTypeface(Typeface typeface, float textSize)
        {
            textMeasurer.setTypefaceAndSize(typeface, textSize);
        }

        // Sets the background color.
        public final void setBackgroundColor(int backgroundColor)
        {
            this.backgroundColor = backgroundColor;
        }

        protected int backgroundColor;
        protected TextMeasurer textMeasurer;
    }


    /**
     * Load callback that takes no bitmaps.
     */
    protected static final class EmptyLoadCallback implements LoadCallback {

        public EmptyLoadCallback() {
        }

        @Override
        public final int tryLoad(int pageIndex, int dispWidth, int dispHeight) {
            // -1 differs from every page index, so updateRequest always fetches and releases
            // nothing.
            return -1;
        }

        @Override
        public final int onBitmapReady(int pageIndex, CachedBitmap contents,
                                       int storage) {
            // Never takes the bitmap, so no counts change.
            return -2;
        }
    }


    /**
     * Load callback implementation that replaces a view with a new image.
     */
    protected static final class ViewLoadCallback implements LoadCallback {

        public ViewLoadCallback(ImageView imageView) {
            // Weak, so a pending load does not keep the view alive.
            this.viewRef = new WeakReference<ImageView>(imageView);
            this.currentPage = -1;
            this.pendingPage = -1;
            this.pendingWidth = -1;
            this.pendingHeight = -1;
        }

        @Override
        public final int tryLoad(int pageIndex, int dispWidth, int dispHeight) {
            int storage = pageIndex;

            // For a new page, the shown page is returned for release, so its bitmap leaves the
            // view now. currentPage stays -1 until the load lands, so onBitmapReady then returns
            // -1.
            if (currentPage != pageIndex && pendingPage != pageIndex) {
                ImageView imageView = viewRef.get();
                if (imageView != null)
                    imageView.setImageBitmap(null);
                storage = currentPage;
                currentPage = -1;
                pendingPage = pageIndex;
                pendingWidth = dispWidth;
                pendingHeight = dispHeight;
            }
            return storage;
        }

        @Override
        public final int onBitmapReady(int pageIndex, CachedBitmap contents,
                                       int storage) {
            int cancel = -2;

            // Only the page asked for last is shown. Results for other pages return -2 and are not
            // taken.
            if (pendingPage == pageIndex) {
                ImageView imageView = viewRef.get();
                if (imageView != null) {
                    // cancelRequest passes no bitmap, which clears the view.
                    imageView.setImageBitmap(contents != null ? contents.bitmap : null);
                    cancel = currentPage;
                    currentPage = pageIndex;
                    shownWidth = pendingWidth;
                    shownHeight = pendingHeight;
                    pendingPage = -1;
                    pendingWidth = -1;
                    pendingHeight = -1;
                } else {
                    // The view is gone. The bitmap still counts as taken, and the page it showed
                    // is given up.
                    cancel = currentPage;
                    currentPage = pageIndex;
                }
            }
            return cancel;
        }

        public volatile int shownWidth; // Width requested for the shown page
        public volatile int shownHeight; // Height requested for the shown page
        public final WeakReference<ImageView> viewRef;
        public volatile int currentPage;
        public volatile int pendingPage;
        public volatile int pendingWidth;
        public volatile int pendingHeight;
    }


    /**
     * Pool of solid-colored bitmaps of one size.
     */
    public static final class BitmapPool {

        /** Constructs a bitmap pool for bitmaps of the given dimensions. */
        public BitmapPool(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Retrieves a cached bitmap for color, or creates a new. */
        public final synchronized Bitmap getOrCreate(int color) {

            // One bitmap per color int. RGB_565 keeps no alpha.
            Bitmap bitmap = bitmaps.get(color);

            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.eraseColor(color);
                bitmaps.put(color, bitmap);
            }
            return bitmap;
        }

        /** Recycles all bitmaps in this pool. */
        public final synchronized void recycleAll() {

            final int bitmapCount = bitmaps.size();

            // Every bitmap is recycled, so ones handed out earlier become unusable.
            for (int bitmapIndex = 0; bitmapIndex < bitmapCount; ++bitmapIndex)
                bitmaps.valueAt(bitmapIndex).recycle();
            bitmaps.clear();
        }

        private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
        private final int width, height;
    }


    /**
     * Task that does nothing.
     */
    public static final class NoOpTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            return Long.valueOf(0);
        }

        @Override
        protected final void onPostExecute(Object result) {
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
        }
    }


    public static final class ImageLoadTask
            extends AsyncTask<String, Void, CachedBitmap> {

        /** Listener interface for view utilization of load results. */
        public static interface ImageLoadListener {

            /** Returns the placeholder drawable, or null. */
            public abstract Drawable getPlaceholderDrawable();


            /** Returns the target size, or null if not set. */
            public abstract Point getTargetSize();

            /** Sets the target size. */
            public abstract void setTargetSize(Point size);


            /** Called when the loaded image is available. */
            public abstract void onLoaded(CachedBitmap image);

            /** Called on load error. */
            public abstract void onError(int placeholderId);
        }


        /** Constructs a bitmap load task for an item in a book. */
        public ImageLoadTask(Context context, AssetManager assets, DownloadApplication source, ImageLoadListener listener) {
            this.context = context;
            this.assets = assets;
            this.zipFile = null;
            this.source = source;
            this.placeholderId = R.mipmap.ic_launcher;
            this.listener = listener;

            // Use the listener's target size, or measure the placeholder drawable.
            Point size = listener.getTargetSize();
            // Without a target size, the placeholder's minimum size is used and stored back on the
            // listener for later tasks. With no placeholder, the size stays 0 x 0 and is not
            // stored.
            if (size == null) {
                size = new Point();

                Drawable drawable = listener.getPlaceholderDrawable();

                if (drawable != null) {
                    size.x = drawable.getMinimumWidth();
                    size.y = drawable.getMinimumHeight();
                    listener.setTargetSize(size);
                }
            }
            this.targetSize = size;
        } // ImageLoadTask()


        /** Loads image in background. */
        private CachedBitmap loadImage(String... args) {
            // args[0] is the title. args[1], if given, is an archive path relative to the store
            // directory.
            String title = args[0];
            String archivePath;
            if (args.length > 1)
                archivePath = args[1];
            else
                archivePath = null;
            CachedBitmap loaded = null;

            if (title != null) {
                Bitmap bitmap;
                ZipFile imageFile = zipFile;

                try {
                    if (archivePath != null) {
                        PackRegistry store = source.getStore();
                        imageFile = new ZipFile(new File(store.getDirectory(), archivePath));
                    }
                    bitmap = DownloadApplication.loadBitmap(title, context, assets, imageFile, targetSize.x, targetSize.y);
                    if (bitmap != null) {
                        // Wrap bitmap as cached bitmap.
                        loaded = new CachedBitmap(bitmap);
                    }
                } catch (IOException e) {
                    // Loading failed; no image is returned.
                } finally {
                    // Closes only an archive opened here. If opening threw, imageFile still equals
                    // zipFile and nothing is closed.
                    if (imageFile != zipFile) {
                        try {
                            imageFile.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return loaded;
        } // loadImage()


        @Override
        protected final CachedBitmap doInBackground(String[] params) {
            return loadImage(params);
        } // doInBackground()


        @Override
        protected final void onPostExecute(CachedBitmap result) {
            // A null result reports the launcher icon id as the placeholder.
            if (listener != null) {
                if (result != null)
                    listener.onLoaded(result);
                else
                    listener.onError(placeholderId);
            }
        } // onPostExecute()


        protected final Context context;
        protected final AssetManager assets;
        protected final ZipFile zipFile;
        protected final DownloadApplication source;
        protected final Point targetSize;
        protected final int placeholderId;
        protected final ImageLoadListener listener;
    } // class ImageLoadTask


    public static final class LoadTask extends AsyncTask<Integer, Object, CachedBitmap> {

        public LoadTask(RefCounts state, LoadCallback callback, int pageIndex, PageImageLoader imageLoader) {
            this.pageIndex = pageIndex;
            this.state = state;
            this.callback = callback;
            this.imageLoader = imageLoader;
            this.waiters = null;
        }

        @Override
        protected final CachedBitmap doInBackground(Integer[] params) {
            int pageIndex = params[0].intValue();
            int dispWidth = params[1].intValue();
            int dispHeight = params[2].intValue();
            return imageLoader.loadBitmap(pageIndex, dispWidth, dispHeight);
        }

        @Override
        protected final void onPostExecute(CachedBitmap result) {
            ArrayList<LoadCallback> waiters;
            int pageIndex;
            synchronized (imageLoader) {
                // Once the task is removed, no callback can join it, so the waiters read here are
                // final.
                imageLoader.pendingTasks.remove(this);
                pageIndex = this.pageIndex;
                waiters = this.waiters;
            }
            // A failed load has no bitmap to hand out and put added no reference for it.
            if (result != null)
                imageLoader.dispatch(state, callback, pageIndex, result, 1, waiters);
        }

        final int pageIndex;
        private final RefCounts state;
        private final LoadCallback callback;
        private final PageImageLoader imageLoader;
        volatile ArrayList<LoadCallback> waiters;
    }


    /** Page loader that loads page bitmaps in background tasks. */
    public static final class PageImageLoader implements ImageLoader {

        public PageImageLoader(final Book book, final ZipFile zipFile, AssetManager assets, final Context context, final int maxCacheSize, final PlaceholderRenderer.LayoutProvider layoutProvider) throws IOException {
            this.book = book;
            this.zipFile = zipFile;
            this.assets = assets;
            this.context = context;
            // Store slots are indexed by page, one per chapter, and maxCacheSize is the byte
            // limit.
            this.cache = new BitmapLruCache
                (new BitmapStore(book.chapters.size(), maxCacheSize));
            this.pendingTasks = new ArrayList<LoadTask>();
            this.emptyCallback = new EmptyLoadCallback();
            this.placeholderRenderer = new PlaceholderRenderer(layoutProvider);
            this.placeholderTextSize = 0;
        }


        @Override
        public final void setFont
                (Typeface typeface, float textSize, float placeholderTextSize) {
            if (placeholderRenderer != null)
                placeholderRenderer.setTypefaceAndSize(typeface, textSize);
            this.placeholderTextSize = placeholderTextSize;
        }


        @Override
        public final RefCounts createState(Resources resources) {
            // Sized like the store, so a page index fits both arrays.
            return new RefCounts(resources, cache.store.refCounts.length);
        }


        // Releases the store references counted by a state.
        @Override
        public final void restoreCounts(RefCounts state) {
            final int[] refCounts = state.refCounts;
            final int pageCount = refCounts.length;

            // Releases in bulk the references this state counted, recycling pages whose count
            // reaches zero.
            synchronized (cache) {
                for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                    final int refCount = refCounts[pageIndex];

                    if (refCount > 0)
                        cache.store.releaseBy(pageIndex, refCount);
                }
            }
        }


        /** Reads a bitmap stored as a page. */
        public final CachedBitmap loadBitmap
                (int pageIndex, int dispWidth, int dispHeight) {

            String picturePath = book.picturePathAt(pageIndex);
            CachedBitmap cachedBitmap = null;

            try {
                // Try to load the page's picture.
                if (picturePath != null) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = DownloadApplication.loadBitmap(picturePath, context, assets, zipFile, dispWidth, dispHeight);

                        // Scale the page image and draw its layout text on it.
                        if (bitmap != null) synchronized (cache) {
                            int pageWidth = bitmap.getWidth();
                            int pageHeight = bitmap.getHeight();
                            float scaleXY;
                            // When the page is larger on both sides, it shrinks to fit: 1000 x
                            // 1500 into 500 x 600 gives min(0.5, 0.4) = 0.4, or 400 x 600. When it
                            // is smaller on both sides, it grows to fit: 400 x 500 into 800 x 600
                            // gives min(2.0, 1.2) = 1.2, or 480 x 600. Otherwise the scale follows
                            // width if the display is wider, else height, so the other side can
                            // exceed the display.
                            if (pageWidth > dispWidth && pageHeight > dispHeight) {
                                float scaleX = (float) dispWidth / pageWidth;
                                float scaleY = (float) dispHeight / pageHeight;
                                scaleXY = Math.min(scaleX, scaleY);
                            } else if (dispWidth > pageWidth && dispHeight > pageHeight) {
                                float scaleX = (float) dispWidth / pageWidth;
                                float scaleY = (float) dispHeight / pageHeight;
                                scaleXY = Math.min(scaleX, scaleY);
                            } else if (dispWidth > pageWidth) {
                                scaleXY = (float) dispWidth / pageWidth;
                            } else {
                                scaleXY = (float) dispHeight / pageHeight;
                            }
                            int bitmapWidth  = (int) Math.ceil(pageWidth  * scaleXY);
                            int bitmapHeight = (int) Math.ceil(pageHeight * scaleXY);
                            Bitmap scaledBitmap = Bitmap.createBitmap(CompatHelper.limitDimension(bitmapWidth), CompatHelper.limitDimension(bitmapHeight), bitmap.getConfig());
                            Canvas canvas = new Canvas(scaledBitmap);
                            // The layout below is drawn in unscaled page coordinates, since the
                            // canvas already carries scaleXY.
                            canvas.scale(scaleXY, scaleXY);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            // Odd pages use a mirrored x axis and a negative baseX, which
                            // drawLayout treats as a mirrored page.
                            if ((pageIndex & 1) != 0) {
                                canvas.scale(-1f, 1f);
                                if (placeholderRenderer != null) {
                                    placeholderRenderer.drawLayout(canvas, -pageWidth * 0.97f, pageHeight, pageIndex);
                                }
                            } else {
                                canvas.scale(1f, 1f);
                                if (placeholderRenderer != null) {
                                    placeholderRenderer.drawLayout(canvas, pageWidth * 0.97f, pageHeight, pageIndex);
                                }
                            }
                            // Records the size before limiting, which may differ from the created
                            // bitmap's size.
                            cachedBitmap = new CachedBitmap(scaledBitmap, bitmapWidth, bitmapHeight);
                            // The source is recycled once copied; only the scaled bitmap is kept.
                            bitmap.recycle();
                        }
                    } finally {
                        if (bitmap == null)
                            cachedBitmap = null;
                    }
                    // put adds both the cache slot's reference and the one dispatch later
                    // releases.
                    if (cachedBitmap != null)
                        cache.put(pageIndex, cachedBitmap);
                } else {
                    // Create placeholder page for this page index.
                    PlaceholderRenderer placeholderRenderer = new PlaceholderRenderer(this.placeholderRenderer.layouts);
                    placeholderRenderer.setTypefaceAndSize(Typeface.defaultFromStyle(Typeface.ITALIC), placeholderTextSize);
                    int bitmapWidth  = (int) Math.ceil(dispWidth);
                    int bitmapHeight = (int) Math.ceil(dispHeight);
                    Bitmap bitmap = Bitmap.createBitmap(CompatHelper.limitDimension(bitmapWidth), CompatHelper.limitDimension(bitmapHeight), Bitmap.Config.RGB_565);
                    bitmap.eraseColor(Color.WHITE);
                    Canvas canvas = new Canvas(bitmap);
                    if ((pageIndex & 1) != 0) {
                        canvas.scale(-1f, 1f);
                        placeholderRenderer.drawLayout(canvas, -(dispWidth * 0.97f), dispHeight, pageIndex);
                    } else {
                        canvas.scale(1f, 1f);
                        placeholderRenderer.drawLayout(canvas, dispWidth * 0.97f, dispHeight, pageIndex);
                    }
                    cachedBitmap = new CachedBitmap(bitmap, bitmapWidth, bitmapHeight);
                    cache.put(pageIndex, cachedBitmap);
                }
            } catch (IOException e) {
                // The page image could not be loaded.
            }
            return cachedBitmap;
        } // loadBitmap()


        private static int notifyOne
            (RefCounts state, int pageIndex, CachedBitmap bitmap,
             LoadCallback callback) {
            // storage 0 is passed in. If the callback takes the bitmap, the state's count moves
            // from the page it gave up to pageIndex.
            int storage = callback.onBitmapReady(pageIndex, bitmap, 0);
            if (storage != -2)
                state.adjustCounts(storage, pageIndex);
            return storage;
        }


        /** Starts a task to load a page, or waits for a pending one. */
        private void startTask(RefCounts state, LoadCallback callback, int pageIndex, int dispWidth, int dispHeight) {
            // Created outside the lock, and discarded if a load for this page is already pending.
            LoadTask newTask = new LoadTask(state, callback, pageIndex, this);
            LoadTask waitTask = null;

            // This is the same lock LoadTask.onPostExecute takes to remove itself and read its
            // waiters. A callback therefore either joins a task before it finishes and is
            // notified, or starts a new one.
            synchronized (this) {
                for (LoadTask pendingTask : pendingTasks) {
                    if (pageIndex == pendingTask.pageIndex) {
                        if (pendingTask.waiters == null) {
                            pendingTask.waiters = new ArrayList<LoadCallback>();
                        }
                        pendingTask.waiters.add(callback);
                        waitTask = pendingTask;
                        break;
                    }
                }
                if (waitTask == null) {
                    pendingTasks.add(newTask);
                } else {
                    // Waiters receive the pending task's bitmap, loaded at the size of the first
                    // request, whatever size they asked for.
                    return;
                }
            }
            // The thread pool lets several pages load at once. The argument order must match
            // LoadTask.doInBackground: page index, width, height.
            newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageIndex,
                                      dispWidth, dispHeight);
        } // startTask()


        /** Requests a page without a view callback. */
        @Override
        public final void requestPage
            (RefCounts state, int pageIndex, int dispWidth, int dispHeight) {
            // Prefetches only when the page is not cached and a cache page could be evicted.
            // emptyCallback never takes the bitmap, so the state stays unchanged.
            if (cache.removeIfUnused(pageIndex))
                startTask(state, emptyCallback, pageIndex, dispWidth,
                          dispHeight);
        }


        /** Cancels a page request through the callback. */
        @Override
        public final void cancelRequest
                (RefCounts state, LoadCallback callback, int storage) {
            // Page index -1 with a null bitmap asks the callback to give up its page. The returned
            // page is released from the state and, if not -1, from the store.
            int storeWas = callback.onBitmapReady(-1, null, storage);
            if (storeWas != -2) {
                state.adjustCounts(storeWas, -1);
                synchronized (cache) {
                    if (storeWas >= 0)
                        cache.store.releaseSlot(storeWas);
                }
            }
        }

        @Override
        public final void updateRequest
                (RefCounts state, LoadCallback callback, int pageIndex, int dispWidth, int dispHeight) {
            int storage = callback.tryLoad(pageIndex, dispWidth, dispHeight);
            // tryLoad returns pageIndex when the page is already shown or pending, and then
            // nothing is done. Otherwise the returned page, if not -1, is released from both the
            // state and the store before the new page is fetched.
            if (storage != pageIndex) {
                if (storage != -1) {
                    state.adjustCounts(storage, -1);
                    synchronized (cache) {
                        cache.store.releaseSlot(storage);
                    }
                }
                // A cache hit is dispatched at once; otherwise a load starts or joins a pending
                // one.
                CachedBitmap cachedBitmap = cache.getBitmap(pageIndex);
                if (cachedBitmap != null) {
                    dispatch(state, callback, pageIndex, cachedBitmap, 3, null);
                } else {
                    startTask(state, callback, pageIndex, dispWidth, dispHeight);
                }
            }
        }


        // Notifies callbacks of a bitmap and updates the store references.
        public final void dispatch(RefCounts state, LoadCallback callback, int pageIndex, CachedBitmap result, int mode, List<LoadCallback> waiters) {
            // Mode 1 is a finished load and mode 3 a cache hit from updateRequest. notifyOne
            // returns -2 when a callback does not take the bitmap; any other value is the page it
            // gives up, with -1 for none.
            int[] waitStorages = null;
            int ready = notifyOne(state, pageIndex, result, callback);
            if (waiters != null) {
                int waitCount = waiters.size();
                waitStorages = new int[waitCount];
                for (int waitIndex = 0; waitIndex < waitCount; ++waitIndex) {
                    LoadCallback waitingCallback = waiters.get(waitIndex);
                    waitStorages[waitIndex] = notifyOne(state, pageIndex, result,
                                                        waitingCallback);
                }
            }
            synchronized (cache) {
                // Gives the first callback a slot reference for pageIndex and releases the page it
                // gave up.
                if (mode == 1) {
                    if (ready != -2)
                        cache.store.replace(ready, pageIndex, result);
                } else if (mode == 3) {
                    // On a cache hit the reference added by getBitmap is the one the callback
                    // keeps, so only a page the callback gave up is released here.
                    if (ready >= 0)
                        cache.store.releaseSlot(ready);
                }
                if (waitStorages != null) {
                    // Each waiter that took the bitmap gets its own slot reference.
                    for (int waitStorage : waitStorages) {
                        if (waitStorage != -2) // Ignore -2, accept -1.
                            cache.store.replace
                                (waitStorage, pageIndex, result);
                    }
                }
                // Releases the extra reference that BitmapLruCache.put added for this load. It
                // must come after the replace calls above, or a page held only by that reference
                // would be recycled before the callbacks count it.
                if (mode == 1)
                    cache.store.releaseSlot(pageIndex);
            }
        }


        /** Releases cached bitmaps not referenced by the state. */
        @Override
        public final void releaseUnusedPages(RefCounts state) {
            cache.releaseUnused(state);
        }


        /** Recycles all cached bitmaps. */
        public final void clearCache() throws IOException {
            cache.clear();
        }

        @Override
        public final void trimCache() {
            cache.evictUnused();
        }

        protected final Book book;
        protected final ZipFile zipFile;
        protected final AssetManager assets;
        protected final Context context;
        protected final BitmapLruCache cache;
        protected final ArrayList<LoadTask> pendingTasks;
        protected final EmptyLoadCallback emptyCallback;
        protected final PlaceholderRenderer placeholderRenderer;
        protected float placeholderTextSize;
    } // class PageImageLoader


    /**
     * Renderer that draws the text layouts of a page.
     */
    public static final class PlaceholderRenderer extends TextMeasurer {

        /**
         * Provides the layouts of a page by line index, returning null after
         * the last one.
         */
        interface LayoutProvider {

            /** Returns line info for the specified zero-based line. */
            public abstract LineLayout getLayout(int pageIndex, int lineIndex);
        }


        /** Text and position of a layout. */
        public static final class LineLayout {

            /** Textual contents for this layout. */
            public final String text;

            // Positioning, used only if newLine is set.

            /** Layout start ratio of the page width. */
            public final float startRatio;
            /** Layout top ratio of the page height. */
            public final float topRatio;
            /** Layout width ratio of the page width (if not 0). */
            public final float widthRatio;


            /** True if this layout starts at its own position. */
            public final boolean newLine;
            /** True if the line will be center aligned. */
            public final boolean centered;

            /** Creates a layout that starts at its own position. */
            public LineLayout
                (String text, float startRatio, float topRatio,
                 float widthRatio) {
                this.text = text;
                this.startRatio = startRatio;
                this.topRatio = topRatio;
                this.widthRatio = widthRatio;

                this.newLine = true;
                this.centered = false;
            }

            /** Creates a layout that continues below the previous one. */
            public LineLayout(String text, boolean centered) {
                this.text = text;
                this.startRatio = 0;
                this.topRatio = 0;
                this.widthRatio = 0;

                this.newLine = false;
                this.centered = centered;
            }
        }

        public PlaceholderRenderer(LayoutProvider layouts) {
            this.layouts = layouts;
        }

        /**
         * Draws the layouts of a page. A negative baseX draws a mirrored
         * page.
         *
         * @param canvas        the canvas to use for writing
         * @param baseX         page width to lay out in (negative if mirrored)
         * @param baseY         page height to lay out in
         * @param pageIndex     page index to draw
         */
        protected final void drawLayout
            (Canvas canvas, float baseX, float baseY, int pageIndex) {
            int lineIndex = 0;
            LineLayout layout = this.layouts.getLayout
                (pageIndex, lineIndex);
            if (layout != null) {
                float lineTop, wrapWidth, wrapLeft;
                boolean leftPage = (baseX < 0);

                // Example for a 1000-pixel page with baseX -970 or 970 and startRatio 0.1:
                // wrapLeft is -873 or 97, and wrapWidth is 873 either way. A nonzero widthRatio
                // makes the width 970 times widthRatio instead.
                if (leftPage) {
                    // Only a centered first layout on a mirrored page is centered across the page,
                    // and only its first wrapped line is measured. For example, a 300-pixel line
                    // at baseX -970 gives wrapLeft -635.
                    if (layout.centered) {
                        // Center the first line on the mirrored page.
                        float[] lineWidth = new float[1];
                        breakLine(layout.text, -baseX, 0, lineWidth);
                        wrapLeft = baseX / 2 - lineWidth[0] / 2;
                        wrapWidth = -wrapLeft;
                    } else {
                        wrapLeft = baseX * (1 - layout.startRatio);
                        if (layout.widthRatio == 0)
                            wrapWidth = -baseX * (1 - layout.startRatio);
                        else
                            wrapWidth = -baseX * layout.widthRatio;
                    }
                } else {
                    wrapLeft = baseX * layout.startRatio;
                    if (layout.widthRatio == 0)
                        wrapWidth = baseX * (1 - layout.startRatio);
                    else
                        wrapWidth = baseX * layout.widthRatio;
                }
                // Centered layouts are centered vertically. Others put the first baseline one
                // lineHeight below topRatio of the height.
                if (layout.centered)
                    lineTop = baseY / 2 - this.lineHeight / 2;
                else
                    lineTop = baseY * layout.topRatio + this.lineHeight;
                // The first layout is always placed by its own ratios. Later layouts that are not
                // newLine continue at the y that drawWrapped returned.
                for (;;) {
                    lineTop = drawWrapped
                        (canvas, layout.text, wrapLeft, lineTop, wrapWidth);
                    layout = this.layouts.getLayout(pageIndex, ++lineIndex);
                    if (layout == null)
                        break;
                    if (layout.newLine) {
                        if (baseX < 0) {
                            wrapLeft = baseX * (1 - layout.startRatio);
                            if (layout.widthRatio == 0)
                                wrapWidth = -baseX * (1 - layout.startRatio);
                            else
                                wrapWidth = -baseX * layout.widthRatio;
                        } else {
                            wrapLeft = baseX * layout.startRatio;
                            if (layout.widthRatio == 0)
                                wrapWidth = baseX * (1 - layout.startRatio);
                            else
                                wrapWidth = baseX * layout.widthRatio;
                        }
                        lineTop = baseY * layout.topRatio;
                        lineTop += lineHeight;
                    }
                }
            }
        }

        public final LayoutProvider layouts;
    } // class PlaceholderRenderer


    public static class TextMeasurer {

        public TextMeasurer() {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            this.paint.setColor(Color.BLACK);
            Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
            // Ascent is negative in FontMetrics, hence abs. Line height is ascent plus leading
            // plus descent.
            float lineHeight = java.lang.Math.abs(fontMetrics.ascent);
            lineHeight += fontMetrics.leading;
            lineHeight += fontMetrics.descent;
            this.lineHeight = lineHeight;
        }

        // Draws text wrapped by words, returning the baseline below the last line.
        protected final float drawWrapped(Canvas canvas, final String text, final float left, final float top, final float wrapWidth)
        {
            int lineStart = 0;
            int textLength = text.length();
            float y = top;
            do {
                int lineEnd = breakLine(text, wrapWidth, lineStart, null);
                // A CR LF at index 0 comes back as 0, which has no sign to carry it.
                boolean expectMoreLines = (lineEnd < 0) || (lineEnd == 0 && text.startsWith("\r\n"));
                if (expectMoreLines) lineEnd = -lineEnd;
                // An empty CR LF line draws nothing. An empty line because nothing fits is
                // promoted to one character so the loop advances.
                if (lineEnd != lineStart || !expectMoreLines) {
                    if (lineEnd == lineStart && lineEnd != textLength)
                        lineEnd++; // Promote to at least one character.
                    canvas.drawText(text, lineStart, lineEnd, left, y, paint);
                }
                if (expectMoreLines) lineEnd += 2; // Skip the CR LF sequence.
                // Each line, drawn or empty, advances by one lineHeight. The returned y is one
                // line below the last baseline.
                y += lineHeight;

                if (lineEnd >= textLength)
                    break;

                // Skip spaces at the start of the next line.
                for (lineStart = lineEnd; lineStart < textLength && text.charAt(lineStart) == ' '; ++lineStart);
            } while (lineStart < textLength);
            return y;
        }

        public final float getLineHeight() {
            return lineHeight;
        }


        // Breaks text at a line break or word boundary. The returned end
        // index is negated if the line ends at a CR LF sequence. The measured
        // line width is stored in fullWidth, if given.
        public final int breakLine(String text, float maxWidth, int start, float[] fullWidth) {
            int lineEnd = text.length();
            int crLfIndex = text.indexOf("\r\n", start);
            // A CR LF at start is an empty line, returned as -start. Text after a later CR LF is
            // never measured here.
            if (crLfIndex > start) {
                lineEnd = crLfIndex;
            } else if (crLfIndex == start) {
                if (fullWidth != null)
                    fullWidth[0] = 0;
                return -start; // Return empty line.
            }

            float lineWidth;
            for (;;) {
                lineWidth = paint.measureText(text, start, lineEnd);

                if (lineWidth > maxWidth) {
                    // Line is too wide; halve it if more than twice too wide
                    // (and longer than 7 characters), else shorten by one.
                    int maxDelta = (lineEnd - start);
                    // Example: 40 characters from start 10 that measure over twice maxWidth end at
                    // 30 before backing up to a space. With 7 or fewer characters, only one is
                    // dropped.
                    if (lineWidth > maxWidth + maxWidth) {
                        if (maxDelta > 7)
                            lineEnd = start + maxDelta / 2;
                        else
                            --lineEnd;
                    } else {
                        --lineEnd;
                    }

                    // Go back to space before overflowing word.
                    while (lineEnd > start && !Character.isWhitespace(text.charAt(lineEnd)))
                        --lineEnd;
                    if (lineEnd > start) {
                        while (--lineEnd > start && Character.isWhitespace(text.charAt(lineEnd)));
                        if (lineEnd > start) {
                            ++lineEnd;
                        }
                    }
                    // Reaching start ends the loop with an empty line and the last, too-wide
                    // width. Callers promote or stop on this.
                    if (lineEnd > start)
                        continue;
                } else if (lineEnd == crLfIndex) {
                    lineEnd = -lineEnd;
                }
                if (fullWidth != null)
                    fullWidth[0] = lineWidth;
                break;
            }

            return lineEnd;
        } // breakLine()


        public final void setTypefaceAndSize(Typeface typeface, float textSize) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float lineHeight = java.lang.Math.abs(fontMetrics.ascent);
            lineHeight += fontMetrics.leading;
            lineHeight += fontMetrics.descent;
            this.lineHeight = lineHeight;
        }


        // Returns the baseline offset when drawing text in the top-left corner.
        public final float getBaselineOffset() {
            // Places the first baseline so that the font's bottom extent ends at lineHeight.
            return this.lineHeight - paint.getFontMetrics().bottom;
        }

        protected final Paint paint;
        protected float lineHeight;
    }


    /**
     * Reference counts for a number of pages.
     */
    public static final class RefCounts {

        public RefCounts(Resources resources, int count) {
            this.resources = resources;
            this.refCounts = new int[count];
        }

        /**
         * Moves a state's count from one page to another, with -1 on either side meaning none.
         * Indices must be below the page count.
         */
        public final synchronized void adjustCounts(int decrement, int increment) {
            if (decrement >= 0)
                refCounts[decrement]--;
            if (increment >= 0)
                refCounts[increment]++;
        }

        public final Resources resources;
        protected volatile int[] refCounts;
    }


    /** Simple LRU cache for bitmaps, storing them in a bitmap store. */
    public static final class BitmapLruCache {

        public BitmapLruCache(BitmapStore store) {
            this.store = store;
            this.capacity = 6;
            this.slots = new int[capacity];
            Arrays.fill(slots, -1); // "No page".
        }


        /** Returns a stored bitmap and marks its page as most recently used, or returns null. */
        public final synchronized CachedBitmap getBitmap(int pageIndex) {
            // store.get adds a reference that the caller now holds, in addition to the slot's own.
            CachedBitmap contents = this.store.get(pageIndex);
            if (contents != null) {
                int slotIndex = 0;
                for (int newEnd = this.capacity;;) {
                    // When the page is not among the slots, every entry shifts down one and the
                    // last page drops out. replace then moves the slot reference from that page to
                    // this one. slotIndex ends at 0, so the move below does nothing.
                    if (slotIndex >= newEnd) {
                        // Element did not exist in cache; pop LRU page.
                        newEnd = this.capacity - 1;
                        int oldest = slots[newEnd];
                        for (slotIndex = newEnd; slotIndex > 0; --slotIndex)
                            slots[slotIndex] = slots[slotIndex - 1];
                        slots[0] = pageIndex;
                        this.store.replace(oldest, pageIndex, contents);
                        break;
                    }
                    if (slots[slotIndex] == pageIndex)
                        break;
                    ++slotIndex;
                }
                // When the page is found at slotIndex, it moves to the front. For example, slots
                // [3, 5, 7, -1, -1, -1] with page 7 become [7, 3, 5, -1, -1, -1].
                for (; slotIndex > 0; --slotIndex)
                    slots[slotIndex] = slots[slotIndex - 1];
                slots[0] = pageIndex;
            }
            return contents;
        }


        public final synchronized void clear() {
            if (store.recycleAll())
                Arrays.fill(slots, -1); // "No page".
        }


        /** Stores a bitmap as the most recently used page, shrinking the cache if memory is short. */
        public final synchronized void put(int pageIndex, CachedBitmap bitmap) {
            // Example: with maxBytes 24,000,000 and a 1000 x 1500 ARGB_8888 bitmap of 6,000,000
            // bytes, four fit. One page also held outside the cache leaves three, and capacity
            // shrinks from 6 to 3.
            int freeCount = this.store.countFreeSlots(slots, bitmap);

            // Capacity only ever shrinks and never goes below 1. Each dropped slot gives up its
            // store reference.
            if (freeCount < this.capacity) {
                while (this.capacity > freeCount && this.capacity > 1) {
                    --this.capacity;
                    int pageDiscard = slots[this.capacity];
                    if (pageDiscard != -1) {
                        this.store.releaseSlot(pageDiscard);
                        slots[this.capacity] = -1; // "No page".
                    }
                }
                this.slots = Arrays.copyOf(this.slots, this.capacity);
            }
            int newEnd = this.capacity - 1;
            // The last slot falls out. replace releases its reference (nothing for -1) and adds
            // one for pageIndex.
            int pageDiscard = slots[newEnd];
            for (int slotIndex = newEnd; slotIndex > 0; --slotIndex)
                slots[slotIndex] = slots[slotIndex - 1];
            slots[0] = pageIndex;
            store.replace(pageDiscard, pageIndex, bitmap);
            // retain adds a second reference for the loading caller, not for the slot.
            // PageImageLoader.dispatch releases it with releaseSlot(pageIndex) after the callbacks
            // have taken theirs, so the bitmap is not recycled in between.
            store.retain(pageIndex);
        }


        /** Releases cached pages not referenced by the state, keeping referenced ones. */
        public final synchronized void releaseUnused(RefCounts state) {
            final int cacheLength = this.capacity;
            final int[] refCounts = state.refCounts;
            int[] used = new int[cacheLength];
            int usedCount = 0;
            // Example: slots [4, 2, 9, -1, -1, -1], with only page 9 referenced by the state,
            // release pages 4 and 2 and leave [9, -1, -1, -1, -1, -1]. Page indices must be below
            // the state's length.
            for (int index = 0; index < cacheLength; ++index) {
                int pageIndex = slots[index];

                if (pageIndex >= 0 && refCounts[pageIndex] != 0) {
                    // Move referenced page to the new slots.
                    slots[index] = -1; // "No page".
                    used[usedCount++] = pageIndex;
                }
            }
            // Kept entries were set to -1 above, so releaseAll skips them.
            store.releaseAll(slots); // Release the unreferenced pages left.
            for (; usedCount < cacheLength; ++usedCount)
                used[usedCount] = -1; // "No page".
            this.slots = used;
        }


        /**
         * Releases the cache's references to all cached pages.
         */
        public final synchronized void evictUnused() {
            if (this.store.releaseAll(this.slots))
                Arrays.fill(this.slots, -1);
        }


        /** If the page is not cached, evicts one page and returns true if one was evicted. */
        public final synchronized boolean removeIfUnused(int pageIndex) {
            boolean removed = false;

            // getBitmap also moves a cached page to the front and adds a reference through
            // store.get.
            CachedBitmap contents = getBitmap(pageIndex);

            // A prefetch keeps no reference to a page that is already cached.
            if (contents != null)
                this.store.releaseSlot(pageIndex);
            else {
                int index = this.store.findEvictable(slots);

                // Shifts later slots up over the evicted one and empties the last slot.
                if (index >= 0) {
                    // Remove the evicted slot.
                    int newEnd = this.capacity - 1;
                    for (; index < newEnd; ++index)
                        slots[index] = slots[index + 1];
                    slots[newEnd] = -1; // "No page".
                    removed = true;
                }
            }
            return removed;
        }


        protected final BitmapStore store;
        protected int capacity; // Cache capacity (shrinks when memory is short).
        protected volatile int[] slots; // Page indices, most recently used first.
    } // class BitmapLruCache


    /** Pooling bitmap storage of actual bitmaps indexed by storage slot. */
    public static final class BitmapStore {

        public BitmapStore(int storageCount, int storageSize) {
            this.maxBytes = storageSize;
            this.refCounts = new int[storageCount];
            this.bitmaps = new CachedBitmap[storageCount];
        }


        /** Releases one reference from a storage slot. */
        private CachedBitmap release(int storage) {
            CachedBitmap contents;
            // Returns the bitmap only when the last reference goes, clearing the slot. The caller
            // recycles it.
            if (--refCounts[storage] == 0) {
                contents = bitmaps[storage];
                bitmaps[storage] = null;
            } else {
                contents = null;
            }
            return contents;
        }

        /** Increments the reference count for a storage slot. */
        protected final int retain(int storage) {
            return ++refCounts[storage];
        }


        /**
         * Scans the slots from the end, stopping at an empty slot, for a page
         * that has only one reference. Releases that reference and returns its
         * slot index, or returns -1 if no page can be evicted.
         */
        public final int findEvictable(int[] slots) {
            // Slots hold page indices, which are also storage indices. The scan starts at the last
            // slot and stops at the first empty one, so eviction happens only when the last slot
            // is occupied. A count of 1 means only the cache slot holds the page.
            int evictable = -1;

            // Using reverse iteration prefers loss of least recently used page.
            for (int index = slots.length - 1; index >= 0; --index) {
                int storage = slots[index];
                if (storage >= 0) {
                    if (refCounts[storage] == 1) {
                        evictable = index;
                        break;
                    }
                } else {
                    break;
                }
            }
            // The slot entry itself is left for the caller to remove.
            if (evictable >= 0)
                releaseSlot(slots[evictable]);
            return evictable;
        }


        /**
         * Calculates how many bitmaps like the specified one fit in the
         * maximum byte count, less the slots still referenced outside the
         * given cache slots. This does not affect the store contents.
         */
        public final int countFreeSlots
            (int[] slots, CachedBitmap bitmapObj) {
            final Bitmap bitmap = bitmapObj.bitmap;
            int freeCount = maxBytes;
            int bitmapByteCount = bitmap.getWidth() * bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();
            switch (config) {
            case ARGB_8888:  bitmapByteCount *= 4; break;
            case RGB_565:    bitmapByteCount *= 2; break;
            case ARGB_4444:  bitmapByteCount *= 4; break;
            case ALPHA_8:    bitmapByteCount *= 1; break;
            default:         bitmapByteCount *= 4; break;
            }
            // Integer division. A bitmap larger than maxBytes gives 0, and subtracting outside
            // references can make the result negative.
            freeCount /= bitmapByteCount;

            final int storageCount = refCounts.length;
            for (int storage = 0; storage < storageCount; ++storage) {
                // Ignore the cache's own reference.
                int slotRefCount = refCounts[storage];
                int index = 0;
                for (int count = slots.length;; ++index) {
                    if (index >= count) {
                        index = -1;
                        break;
                    }
                    if (slots[index] == storage)
                        break;
                }
                // A page found in the cache slots has one reference discounted, even if it appears
                // in more than one slot. Any references left mean it is held elsewhere and uses up
                // one bitmap's room.
                if (index >= 0)
                    --slotRefCount;

                // Count slot still referenced elsewhere.
                if (slotRefCount > 0)
                    --freeCount;
            }
            return freeCount;
        }


        /** Releases a number of references from a storage slot. */
        protected final void releaseBy(int storage, int byCount) {
            CachedBitmap contents;
            // Recycles only when the count lands exactly on zero.
            refCounts[storage] -= byCount;
            if (refCounts[storage] == 0) {
                contents = bitmaps[storage];
                bitmaps[storage] = null;
            } else {
                contents = null;
            }
            if (contents != null)
                contents.bitmap.recycle();
        }


        /** Recycles all bitmaps in this store. */
        public final boolean recycleAll() {
            boolean hasBitmaps = false;

            for (CachedBitmap item : this.bitmaps) {
                if (item != null) {
                    if (!hasBitmaps)
                        hasBitmaps = true;
                    item.bitmap.recycle();
                }
            }
            // Counts are reset only if some bitmap was found. BitmapLruCache.clear uses the result
            // to decide whether to empty its slots.
            if (hasBitmaps) {
                Arrays.fill(refCounts, 0);
                Arrays.fill(bitmaps, null);
            }
            return hasBitmaps;
        }


        /** Adds a reference to a new slot (storing its bitmap if first) and releases an old slot. */
        public final void replace
            (int oldStorage, int newStorage, CachedBitmap newContents) {
            // Replacing a slot with itself changes no count. Storage indices are page indices. The
            // new reference is added before the old one is released, and -1 as oldStorage releases
            // nothing.
            if (oldStorage != newStorage) {
                CachedBitmap contents = null;

                // newContents is stored only when the count is zero. A slot that already holds a
                // bitmap keeps it, and the passed one is dropped.
                if (refCounts[newStorage] == 0)
                    bitmaps[newStorage] = newContents;
                ++refCounts[newStorage];

                // Swap slot.
                if (oldStorage >= 0)
                    contents = release(oldStorage);
                if (contents != null)
                    contents.bitmap.recycle();
            }
        }


        /** Releases a storage slot, recycling bitmap if no references left. */
        protected final void releaseSlot(int storage) {
            CachedBitmap contents = release(storage);
            if (contents != null)
                contents.bitmap.recycle();
        }


        /** Releases all slots set. Returns true if any slots were released. */
        public final boolean releaseAll(int[] slots) {
            boolean released = false;
            for (int storage : slots) {
                if (storage != -1) { // "No page"
                    if (!released)
                        released = true;
                    CachedBitmap contents = release(storage);
                    if (contents != null)
                        contents.bitmap.recycle();
                }
            }
            return released;
        }


        /** Retrieves a stored bitmap, adding a reference if present. */
        public final CachedBitmap get(int storage) {
            CachedBitmap contents;
            // A found bitmap gains a reference that the caller must release.
            if ((contents = bitmaps[storage]) != null)
                ++refCounts[storage];
            return contents;
        }


        /**
         * In bytes, compared in countFreeSlots against width times height times bytes per pixel.
         */
        protected final int maxBytes; // Maximum sum of byte counts.
        protected volatile int[] refCounts; // Reference count per slot.
        protected volatile CachedBitmap[] bitmaps; // Slot index to bitmap.
    } // class BitmapStore


    /** Bitmap with the size of its contents. */
    public static final class CachedBitmap {

        public CachedBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }

        /**
         * Records the given size, not the bitmap's own.
         */
        public CachedBitmap(Bitmap bitmap, int width, int height) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }

        /** Page bitmap for presenting page content. */
        public final Bitmap bitmap;
        /** Contents cached bitmap width. */
        final int width;
        /** Contents cached bitmap height. */
        final int height;
    }


    /** Callback interface for bitmap load results. */
    public static interface LoadCallback {

        /** Requests a page; returns the page to release, -1 for none, or pageIndex if already requested. */
        public abstract int tryLoad
            (int pageIndex, int dispWidth, int dispHeight);

        /** Receives a bitmap; returns the page to release, -1 for none, or -2 if not taken. */
        public abstract int onBitmapReady(int pageIndex, CachedBitmap contents, int storage);

    }


    /** Abstraction of image loader for display of book pages. */
    public static interface ImageLoader {

        public abstract RefCounts createState(Resources resources);

        public abstract void restoreCounts(RefCounts state);

        public abstract void trimCache();

        public abstract void setFont
            (Typeface typeface, float textSize, float placeholderTextSize);

        public abstract void requestPage
            (RefCounts state, int pageIndex, int dispWidth, int dispHeight);

        public abstract void cancelRequest
            (RefCounts state, LoadCallback callback, int storage);

        public abstract void updateRequest
            (RefCounts state, LoadCallback callback, int pageIndex, int dispWidth, int dispHeight);

        public abstract void releaseUnusedPages(RefCounts state);
    }
}
