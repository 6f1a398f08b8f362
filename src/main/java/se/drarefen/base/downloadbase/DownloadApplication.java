/*
 * Base Application that owns a PackRegistry, a current ArchiveReader session and one
 * ServiceCallback, and that also loads bitmaps from content URIs, zip archives or assets. onCreate
 * must build sharedSource first, then the registry, then the default session, because
 * createDefaultSession reads sharedSource. A download service reports to notifyProgress and
 * onDownloadFinished, and both pass the events on to whatever callback setController last stored.
 * They read that callback under the object's lock. onDownloadFinished lets the registry decide
 * whether the update may proceed. It then either signals that an upgrade is required or sends a
 * result Intent, and it commits the update for every task except the last.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DownloadApplication extends Application {
    /**
     * Receiver of service events; it may be null, in which case finished downloads fall back to
     * onError and onSessionFinished.
     */
    public interface ServiceCallback {
        void onProgress(String id, int wrote, int rest);

        void onResult(Intent intent);

        void onDone();

		void onUpgradeRequired();
    }

    protected String cachedLanguage = null;
    /**
     * Guards loadLanguage so the pack refresh runs only once per process.
     */
    protected boolean languageLoaded = false;
    /**
     * Read and written only inside synchronized(this), so service threads and UI code see the same
     * value.
     */
    protected ServiceCallback listener = null;
    protected PackRegistry store = null;
    /**
     * Current reader; openSession and releaseSession replace it.
     */
    protected ArchiveReader session = null;

    public int mode = 0;
    public LanguageSet sharedSource;

	/**
	 * Abstracts where the bytes for a URI come from, so decodeBitmap can open the same URI a
	 * second time.
	 */
	public static interface StreamSource {
		InputStream open(Uri uri) throws IOException;
	}

	public static final class ResolverSource implements StreamSource {
		final ContentResolver resolver;

		public ResolverSource(ContentResolver resolver) {
			this.resolver = resolver;
		}

		@Override
		public final InputStream open(Uri uri) throws FileNotFoundException {
			return resolver.openInputStream(uri);
		}
	}

	/**
	 * Reads the entry named after '!' in the URI; an entry that is missing or unreadable, or a zip
	 * already closed, is reported as FileNotFoundException.
	 */
	public static final class ZipSource implements StreamSource {
		final ZipFile zip;

		public ZipSource(ZipFile zipFile) {
			zip = zipFile;
		}

		@Override
		public final InputStream open(Uri uri) throws FileNotFoundException {
			String name = getEntryName(uri);
			if (name != null) {
				try {
					ZipEntry e = zip.getEntry(name);
					if (e != null) {
						return zip.getInputStream(e);
					}
				} catch (IOException | IllegalStateException e1) { }
			}
			throw new FileNotFoundException(name);
		}
	}

	public static final class AssetSource implements StreamSource {
		final AssetManager assets;

		public AssetSource(AssetManager manager) {
			assets = manager;
		}

		@Override
		public final InputStream open(Uri uri) throws IOException {
			String name = getEntryName(uri);
			if (name != null) {
				return assets.open(name);
			}
			throw new FileNotFoundException(uri.toString());
		}
	}

    /**
     * Uses the content resolver when the name parses as a content URI, otherwise the zip if one is
     * given, otherwise the assets. Zip and asset names are wrapped in a jar URI so both sources
     * read the entry name after '!'. A width or height of 0 decodes at full size, and a source
     * that is not found yields null instead of throwing.
     */
    public static Bitmap loadBitmap(String name, Context context, AssetManager assets, ZipFile zip, int width, int height) throws IOException {
        Uri uri = LanguageSet.parseContentUri(name);
        StreamSource src;
        if (uri != null) {
            src = new ResolverSource(context.getContentResolver());
        } else {
            if (zip == null) {
                src = new AssetSource(assets);
                // The zip part of this URI is never read, since AssetSource only looks at the text
                // after '!'.
                uri = buildJarUri("unused", name);
            } else {
                src = new ZipSource(zip);
                uri = buildJarUri(zip.getName(), name);
            }
        }
        return decodeBitmap(src, uri, width, height);
    }

	/**
	 * Decodes in two passes when a target size is given: a bounds-only pass, then a sampled
	 * decode. FileNotFoundException is swallowed and gives null, while other IOExceptions
	 * propagate after the stream is closed.
	 */
	private static Bitmap decodeBitmap(StreamSource src, Uri uri, int width, int height) throws IOException {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = src.open(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if ((width != 0) && (height != 0)) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, opts);
				// The bounds pass has consumed the stream, so it is rewound if marks are
				// supported. Otherwise it is closed and set to null so the code below reopens it.
				if (in.markSupported()) {
					try {
						in.reset();
					} catch (IOException ioreset) {
						try {
							in.close();
						} catch (IOException ioclose) { }
						in = null;
					}
				} else {
					try {
						in.close();
					} catch (IOException iodispose) { }
					in = null;
				}
				// The smaller ratio keeps both sides at or above the request, e.g. 1024x768 toward
				// 256x256 gives sw=4, sh=3, sc=3, about 341x256.
				int sw = opts.outWidth / width;
				int sh = opts.outHeight / height;
				int sc = Math.min(sw, sh);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sc;
				opts.inPurgeable = true;
				if (in == null) {
					in = src.open(uri);
				}
			}
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} catch (FileNotFoundException fnfe) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) { }
			}
		}
		return bitmap;
	}

    private static Uri buildJarUri(String zipName, String entryName) {
        return Uri.parse("jar:file://" + zipName + "!" + entryName);
    }

    public static String getEntryName(Uri uri) {
        String file = uri.toString();
        int pos = file.indexOf('!');
        String name = null;
        if ((pos >= 0) && (pos < file.length())) {
            name = file.substring(pos + 1);
        }
        return name;
    }

    /**
     * Appends the fixed page name to the caller's buffer with no separator.
     */
    public static void appendSubscribe(StringBuilder resourceBuffer) {
        resourceBuffer.append("subscribe.php");
    }

    /**
     * Builds a reader through the subclass, fills it from sharedSource, then advances its id. It
     * needs sharedSource set, which is why onCreate assigns it first.
     */
    private ArchiveReader createDefaultSession() {
        ArchiveReader result = createSession();
        result.read(this, sharedSource, null, null);
        result.nextId();
        return result;
    }

    public String resolveName(String uri) {
        return null;
    }

    public abstract ArchiveReader createSession();

    /**
     * Releases the current session first, which swaps in a fresh default only if that session is
     * current and its progress is 0. If the registry has no entry for the group and file, the
     * current session is advanced and returned unchanged.
     */
    public final ArchiveReader openSession(ArchiveSource source) {
        if (session != null) {
            releaseSession(session);
        }
        LanguageSet loc = store.getFileEntry(source.getGroupName(), source.getFileName());
        if (loc != null) {
            session = store.openGroup(this, loc, source);
        }
        session.nextId();
        return session;
    }

    public abstract LanguageSet createSource(DownloadEntry entry);

    public DownloadController createController(int viewType, Activity parent, int requestCode, DownloadUiFactory.Callback listener, Set<String> ids) {
        return null;
    }

    /**
     * Reads the language code resource and refreshes packs from assets. It needs store, so it must
     * run after onCreate.
     */
    public final void loadLanguage(Context context) {
        if (!languageLoaded) {
            String code = context.getString(ResourceIds.StringIds.languagecode);
            store.refreshPacks(getAssets(), code);
            languageLoaded = true;
        }
    }

    /**
     * Copies the listener under the lock and calls it outside, so a slow callback never holds the
     * application's monitor.
     */
    public final void notifyProgress(DownloadService.DownloadTask task, int wrote, int rest) {
        ServiceCallback p = null;
        synchronized (this) {
            p = listener;
        }
        if (p != null) {
            p.onProgress(task.id, wrote, rest);
        }
    }

    /**
     * Only a reader whose progress is 0 and which is the current session gets replaced by a new
     * default; any other reader is left as is.
     */
    public final void releaseSession(ArchiveReader session) {
        if ((session != null) && (session.getProgress() == 0)) {
            if (session == this.session) {
                this.session = createDefaultSession();
            }
        }
    }

    public final void setController(ServiceCallback p) {
        synchronized (this) {
            listener = p;
        }
    }

    public void onError(boolean result, IOException exception, int mode) {
    }

    /**
     * Returns whether processing continues. A successful result asks the registry via
     * requestUpdate, and false means an upgrade is required.
     */
    public final boolean onDownloadFinished(DownloadService.DownloadTask task, boolean result, int mode, IOException exception, boolean last) {
        loadLanguage(this);
        // Failed downloads keep this true, so no upgrade check runs for them.
        boolean again = true;
        if (result) {
            again = store.requestUpdate(task, getString(ResourceIds.StringIds.languagecode), this);
        }
        ServiceCallback p = null;
        synchronized (this) {
            p = listener;
        }
        if (p != null) {
            Intent data = null;
            // With a listener present, the upgrade path commits and returns early, skipping
            // onDone, onError and onSessionFinished.
            if (!again) {
                p.onUpgradeRequired();
                try {
                    store.commitUpdate();
                } catch (IOException ioe1) {
                }
                return false;
            } else {
                // The result carries the task URI, id, file name and success flag, plus the
                // exception text when present and the mode on failure.
                data = new Intent();
                data.setData(task.uri);
                data.setAction("maskfot.games.alfagrid.Download.finish");
                data.putExtra("se.drarefen.alfagrid.ID", task.id);
                data.putExtra("se.drarefen.alfagrid.filename", task.fileName);
                data.putExtra("se.drarefen.alfagrid.result", result);
                if (exception != null) {
                    data.putExtra("se.drarefen.alfagrid.exception", exception.toString());
                }
                if (!result) {
                    data.putExtra("se.drarefen.alfagrid.actionCode", mode);
                }
                p.onResult(data);
            }
        }
        // onDone fires only when the commit reports true and a listener is attached.
        if (!last) {
            try {
                if (store.commitUpdate()) {
                    if (p != null) {
                        p.onDone();
                    } else {
                        if (result) {
                            if (task.id.equals("se.drarefen.alfagrid.LIST")) {

                            }
                        }
                    }
                }
            } catch (IOException ioe) {
            }
            // Errors go to onError only when no listener is attached, the mode is not 20 and the
            // task is not the list task.
            if ((p == null) && (mode != 20) && !task.id.equals("se.drarefen.alfagrid.LIST")) {
                onError(result, exception, mode);
            }
            // A halted task ends the session through onSessionFinished.
            if (task.halted) {
                onSessionFinished();
            }
        }
        return again;
    }

    public final PackRegistry getStore() {
        return store;
    }

    public final boolean hasCachedLanguage() {
        return !(cachedLanguage == null);
    }

    public final String getCachedLanguage() {
        return cachedLanguage;
    }

    public String getBaseUrl() {
        return "http://www.games.example/it/games/alfagrid/";
    }

    public String getCharset() {
        return "latin1";
    }

    public void onSessionFinished() {
    }

    /**
     * Order matters: createDefaultSession reads sharedSource and the registry is built before it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sharedSource = createSource(null);
        store = new PackRegistry(this, getFilesDir(), getAssets(), getBaseUrl());
        session = createDefaultSession();
    }
}
