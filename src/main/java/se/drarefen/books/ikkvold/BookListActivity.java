/*
 * Runs the main book-list screen: an adapter builds one row per download pack offered in the
 * current language, and row buttons either start a download through DownloadService or open the
 * pack's web page. Service events arrive through the callback methods, which turn them into
 * Request objects for the DownloadQueue worker. The worker hands them back to process, which
 * updates the DownloadTracker objects kept in downloadTrackers. The adapter shares that map, so a
 * row switches to a progress layout while its tracker exists. onResume starts the worker and
 * registers the activity with the application, and onPause shuts both down again.
 */
package se.drarefen.books.ikkvold;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.CompatHelper;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadEntry;
import se.drarefen.base.downloadbase.DownloadQueue;
import se.drarefen.base.downloadbase.DownloadQueue.DownloadThread.Request;
import se.drarefen.base.downloadbase.DownloadService;
import se.drarefen.base.downloadbase.LanguageSet;
import se.drarefen.base.downloadbase.LetterIndexBuilder;
import se.drarefen.base.downloadbase.MembersOnlyActivity;
import se.drarefen.base.downloadbase.PackRegistry;
import se.drarefen.base.downloadbase.TextUtil;

/**
 * Main screen, shows list of books and download options.
 */
public class BookListActivity extends ListActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DownloadApplication.ServiceCallback, DownloadQueue.Callback
{
	/**
	 * Language code taken from saved state or, failing that, from the build's default language
	 * resource; onCreate copies it into currentLang.
	 */
	protected String savedLang;
	/**
	 * Language that drives row labels, download requests and the options-menu label; after
	 * onCreate it changes only on a result from the language chooser.
	 */
	protected String currentLang;

	/**
	 * Menu label template read in onCreate; onPrepareOptionsMenu replaces its "s1" placeholder
	 * with the name of the current language.
	 */
	protected String chosenLanguageLabel;
	/**
	 * Purchase state seen in onCreate; onResume recreates the activity when the state differs, so
	 * the whole screen is rebuilt.
	 */
	protected boolean wasLoggedIn;

	protected BookListAdapter adapter;

	/**
	 * Notified after the context menu commits the registry, so platform backup picks up the
	 * change.
	 */
	protected BackupManager backupManager;

	/**
	 * Worker queue whose downloader thread exists only between onResume and onPause.
	 */
	protected final DownloadQueue downloadQueue;
	/**
	 * One tracker per running download, keyed by the ID extra or by the progress URL. The same map
	 * object is passed to the adapter as progressMap, so adding or removing an entry changes which
	 * row layout the adapter picks after the next notify.
	 */
	protected final HashMap<String, DownloadTracker> downloadTrackers;

	protected boolean ttsEnabled = false;
	/**
	 * Created in onCreate by the application and may be null; each use in this class checks for
	 * null first.
	 */
	protected DownloadController downloadHelper = null;

	public BookListActivity()
	{
		this.downloadQueue = new DownloadQueue();
		this.downloadTrackers = new HashMap<String, DownloadTracker>();
	}

	/**
	 * Collects one key per pack and locale pair, built the same way BookOptionsActivity builds its
	 * keys; the set drops duplicates. For example, two packs with three locales and one locale
	 * give at most four keys. onCreate uses the set to create the download controller, and a list
	 * reload passes it to cancelAll.
	 */
	private static Set<String> buildDownloadKeys(final PackRegistry packRegistry)
	{
		final Set<String> keys = new HashSet<String>(packRegistry.packs.size());
		for (final String k : packRegistry.packs.keySet())
		{
			final DownloadEntry item = packRegistry.packs.get(k);
			for (final String lang : item.getLocales())
			{
				keys.add(BookOptionsActivity.buildKey(k, lang));
			}
		}
		return keys;
	}

	/**
	 * Returns true when no network is available, after showing a long toast centred on screen;
	 * callers return early when it is true.
	 */
	private boolean showNotConnectedIfOffline()
	{
		final boolean offline = !DownloadService.isNetworkAvailable(this);
		if (offline)
		{
			final String text = this.getString(R.string.not_connected);
			final Toast notConnected = Toast.makeText(this, text, Toast.LENGTH_LONG);
			notConnected.setGravity(Gravity.CENTER, 0, 0);
			notConnected.show();
		}
		return offline;
	}

// ---- Callback from DownloadQueue ----

	@Override
	public final int process(final Request item)
	{
		// Status handed back to the queue. For DONE and DOWN it is the tracker's code (0, 1 or 2);
		// for the other request types it stays 0.
		int doneStatus = 0;
		// DONE: event from the download service, DOWN: progress update,
		// 3: list reloaded, 4: upgrade required.
		if (item.type == Request.DONE)
		{
			// A service event finds its tracker by the ID extra, which for a book download is the
			// pack key stored in onClick. An event for an unknown ID creates a new tracker and
			// stores it.
			final Intent intent = item.intent;
			final Bundle data = intent.getExtras();
			final String id = data.getString("se.drarefen.alfagrid.ID");

			DownloadTracker dr = downloadTrackers.get(id);
			if (dr == null)
			{
				dr = new DownloadTracker(this);
				doneStatus = dr.onDownloadEvent(intent, data);
				downloadTrackers.put(id, dr);
			}
			else
			    doneStatus = dr.onDownloadEvent(intent, data);

			// Status 2 means a finish event was handled, so the tracker is dropped and the adapter
			// stops treating the pack as downloading.
			if (doneStatus == 2)
				downloadTrackers.remove(id);
		}
		else if (item.type == Request.DOWN)
		{
			// Progress requests are keyed by URL rather than by the ID extra, so they reach the
			// same tracker as DONE events only when the two strings match.
			DownloadTracker dr = downloadTrackers.get(item.url);
			if (dr == null)
			{
				dr = new DownloadTracker(this);
				doneStatus = dr.updateProgress(item.start, item.end);
				downloadTrackers.put(item.url, dr);
			}
			else
			    doneStatus = dr.updateProgress(item.start, item.end);
		}
		else if (item.type == 3)
		{
			// A list reload starts from scratch: trackers are dropped, and the rows are emptied
			// and invalidated before being rebuilt from the registry for currentLang.
			downloadTrackers.clear();
			adapter.clearItems();
			adapter.notifyDataSetInvalidated();
			final PackRegistry registry = ((IkkvoldApplication) getApplication()).getStore();
			adapter.updateItems(registry, currentLang);
			adapter.notifyDataSetChanged();

			// The keys come from the registry just loaded, so they match the reloaded packs.
			if (downloadHelper != null)
				downloadHelper.cancelAll(buildDownloadKeys(registry));
		}
		else if (item.type == 4)
		{
			// Upgrade notice: tracked downloads are forgotten and the list is redrawn before a
			// dialog that cannot be dismissed by back asks whether to open the store.
			downloadTrackers.clear();
			adapter.notifyDataSetChanged();

			// Let the user know, using a dialog.
			final String okLabel = getString(R.string.yes);
			final String laterLabel = getString(R.string.no);
			final String message = getString(R.string.upgrade_neccessary);

			final AlertDialog.Builder builder = new AlertDialog.Builder(BookListActivity.this);
			builder.setMessage(message).setCancelable(false)
					.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int id)
						{
							final BookListActivity activity = BookListActivity.this;
							final DownloadApplication application =
									(IkkvoldApplication) activity.getApplication();
							// The store URI is the prefix followed by this package name, built by
							// inserting the prefix at index 0.
							final String MARKET_URI_PREFIX = "market://details?id=";
							final StringBuilder urlBuilder =
									new StringBuilder(application.getPackageName());
							urlBuilder.insert(0, MARKET_URI_PREFIX);
							final Intent intent =
									new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString()));
							// resolveActivity covers a device with no app for the URI, and the
							// catch covers a start that still fails; both cases fall through to
							// the toast.
							if (intent.resolveActivity(activity.getPackageManager()) != null)
							{
								try
								{
									activity.startActivity(intent);
									return;
								}
								catch (ActivityNotFoundException ignore) {}
							}
							Toast.makeText(activity, R.string.app_not_available,
									Toast.LENGTH_LONG).show();
						}
					}).setNegativeButton(laterLabel, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		return doneStatus;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * The service callbacks only enqueue requests, and the queue's worker later passes them to
	 * process. Here the upgrade notice becomes a type 4 request, and it is dropped while paused
	 * because no downloader exists then.
	 */
	@Override
	public final void onUpgradeRequired()
	{
		if (downloadQueue.downloader != null)
			downloadQueue.downloader.enqueueItem(new Request(4));
	}

	/**
	 * Wraps the service's result intent in a request; process later reads that intent and its
	 * extras.
	 */
	@Override
	public final void onResult(final Intent intent)
	{
		downloadQueue.downloader.enqueueItem(new Request(intent));
	}

	/**
	 * Dropped while paused, since no downloader exists between onPause and onResume.
	 */
	@Override
	public final void onProgress(final String url, final int start, final int end)
	{
		if (downloadQueue.downloader != null)
			downloadQueue.downloader.enqueue(url, start, end);
	}

	/**
	 * Shows a titled error dialog whose text is the message, a newline and the string form of the
	 * code builder. Each caller builds it with its own number: 4 for the list download, 3 for the
	 * context menu and 2 for a failed download.
	 */
	protected final void showError(final String msg, final LetterIndexBuilder codes)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final StringBuilder textBuilder = new StringBuilder(msg);
		textBuilder.append('\n').append(codes);
		builder.setTitle(getString(R.string.error)).setMessage(textBuilder.toString());
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Batch completion redraws the list directly instead of going through the queue.
	 */
	@Override
	public final void onBatchDone()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Queued as a type 3 request, so process rebuilds the rows from the registry.
	 */
	@Override
	public final void onDone()
	{
		if (downloadQueue.downloader != null)
			downloadQueue.downloader.enqueueItem(new Request(3));
	}

// ---- Code to retrieve fresh book list ----

	public final void startListDownload()
	{
		// There's no sense downloading list unless we have some
		// network access.
		if (showNotConnectedIfOffline())
			return;

		// The list is written to a new temp file in the cache directory, and the file's path goes
		// to the service in the filename extra. The ID extra is a fixed list ID rather than a pack
		// key.
		final Intent downloadIntent = new Intent(this, DownloadService.class);

		try
		{
			final IkkvoldApplication application = (IkkvoldApplication) getApplication();
			final String lang = currentLang;
			final String suffix = ".txt";
			final File tempFile = File.createTempFile("list", suffix, this.getCacheDir());

			downloadIntent.setData(PackRegistry.buildGetpUri(application.getBaseUrl(), lang));
			downloadIntent.putExtra("se.drarefen.alfagrid.ID", "se.drarefen.alfagrid.LIST");
			downloadIntent.putExtra("se.drarefen.alfagrid.filename", tempFile.getAbsolutePath());
			downloadIntent.putExtra("se.drarefen.alfagrid.operation", 0);
			downloadIntent.putExtra("se.drarefen.alfagrid.lang", lang);
			downloadIntent.putExtra("se.drarefen.alfagrid.akke", 5);

			startService(downloadIntent);
		}
		catch (IOException ex)
		{
			// A failed temp-file creation shows an error with site code 4, and nothing is sent to
			// the service.
			final LetterIndexBuilder letterIndexBuilder = new LetterIndexBuilder(4);
			showError(ex.toString(), letterIndexBuilder);
		}
	}

// ---- UI Initialization code ----

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent resultData)
	{
		// Request code 0 is the language chooser started from the options menu, and codes 3 and 4
		// go to the download controller. Codes 1 and 2, used for the book options and members-only
		// screens, have no case and change nothing here.
		switch (requestCode)
		{
			case 0: {
				// RESULT_FIRST_USER carries the chosen language in its extras, which are read
				// without a null check; any other result keeps the current language.
				if (resultCode == RESULT_FIRST_USER)
				{
					final Bundle extras = resultData.getExtras();
					final String lang = extras.getString("se.drarefen.alfagrid.lang");
					if (!lang.equals(currentLang))
					{
						currentLang = lang;
						// Update items in order to fetch the right labels.
						{
							final PackRegistry registry =
									((IkkvoldApplication) getApplication()).getStore();
							adapter.updateItems(registry, currentLang);
							adapter.notifyDataSetChanged();
							// Invalidating the menu makes onPrepareOptionsMenu rebuild the
							// language label.
							CompatHelper.invalidateOptionsMenu(this);

							// If no known pack offers the new language, the list would stay empty,
							// so a fresh list is fetched (still subject to the connectivity
							// check).
							boolean found = false;
							for (final DownloadEntry i : registry.packs.values())
							{
								if (i.containsLocale(currentLang))
								{
									found = true;
									break;
								}
							}
							if (!found)
								startListDownload();
						}
					}
				}
				// The controller sees the result for request 0 whether or not the language
				// changed.
				if (downloadHelper != null)
					downloadHelper.canHandle(requestCode, resultCode);
				break;
			}
			case 3: {
				if (downloadHelper != null)
					downloadHelper.canHandle(requestCode, resultCode);
				break;
			}
			case 4: {
				if (downloadHelper != null)
					downloadHelper.handleActivityResult(requestCode, resultCode, resultData);
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@SuppressWarnings("boxing")
	@Override
	public void onClick(final View view)
	{
		// Row buttons carry their adapter position as an Integer tag, set in getView; a view
		// without a tag is ignored.
		final Integer position = (Integer) view.getTag();
		if (position != null)
		{
			final DownloadEntry item = (DownloadEntry) adapter.getItem(position);
			if (view.getId() == R.id.button)
			{
				// A tracked key means a download is under way, so the tap sends the service the ID
				// with operation 1 instead of starting another download.
				if (downloadTrackers.containsKey(item.getKey()))
				{
					final Intent intent = new Intent(this, DownloadService.class);
					intent.putExtra("se.drarefen.alfagrid.ID", item.getKey());
					intent.putExtra("se.drarefen.alfagrid.operation", 1);
					startService(intent);
				}
				else if (!showNotConnectedIfOffline())
				{
					final IkkvoldApplication application =
							(IkkvoldApplication) this.getApplication();
					// With no cached language and the item's flag clear, the members-only screen
					// opens (request 2) and no download starts.
					if (!application.hasCachedLanguage() && !item.isFlagSet())
					{
						final Intent intent =
								new Intent(BookListActivity.this, MembersOnlyActivity.class);
						startActivityForResult(intent, 2);
					}
					else
					{
						// The tracker is registered and the list notified before the service
						// starts, so the row switches to the progress layout at once, and a second
						// tap takes the branch above.
						final DownloadTracker dr = new DownloadTracker(this);
						downloadTrackers.put(item.getKey(), dr);
						adapter.notifyDataSetChanged();
						final Intent intent = new Intent(this, DownloadService.class);
						intent.setData(item.getUri());
						final String zipPath = application.getStore().getZipPath(item);
						intent.putExtra("se.drarefen.alfagrid.ID", item.getKey());
						intent.putExtra("se.drarefen.alfagrid.filename", zipPath);
						intent.putExtra("se.drarefen.alfagrid.operation", 0);
						intent.putExtra("se.drarefen.alfagrid.lang", currentLang);
						intent.putExtra("se.drarefen.alfagrid.akke", 5);
						// A revision is kept only when the token built from it passes
						// isValidToken. The token is the session, '/', the revision, '/' and then
						// a checksum of the first part. For session "s" and revision "r7", the
						// checksum covers "s/r7" (offset 0, length 4), and the token becomes
						// "s/r7/" plus that number. Without a valid revision, the default session
						// is sent in the pp2 extra.
						String revision = item.getRevision();
						if (revision != null)
						{
							final StringBuilder tokenBuilder =
									new StringBuilder(application.createDefaultSession());
							tokenBuilder.append('/').append(item.getRevision());
							final int tokenChecksum =
									IkkvoldApplication.checksum(tokenBuilder.toString(), 0,
											tokenBuilder.length());
							tokenBuilder.append('/').append(String.valueOf(tokenChecksum));
							final String key = tokenBuilder.toString();
							if (!IkkvoldApplication.isValidToken(key))
								revision = null;
						}
						if (revision == null)
							intent.putExtra("se.drarefen.alfagrid.pp2",
									application.createDefaultSession());
						startService(intent);
					}
				}
			}
			else
				openWebPage(item);
		}
	}

	/**
	 * Opens the pack's page in a browser, using the URL formed by the base URL, the key and a
	 * trailing '/'. When offline it does nothing. When no app handles the view intent, or starting
	 * it fails, a toast says so. It returns false in each case, and onClick ignores the value.
	 */
	private boolean openWebPage(final DownloadEntry item)
	{
		if (DownloadService.isNetworkAvailable(this))
		{
			final IkkvoldApplication application = (IkkvoldApplication) this.getApplication();
			final String key = item.getKey();
			final String baseUrl = application.baseUrl;
			final StringBuilder uriBuilder = new StringBuilder(baseUrl);
			{
				uriBuilder.append(key).append('/');
			}
			final String url = uriBuilder.toString();
			final Uri uri = Uri.parse(url);

			final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			boolean resolved = false;

			if (viewIntent.resolveActivity(getPackageManager()) != null)
			{
				try
				{
					startActivity(viewIntent);
					resolved = true;
				}
				catch (ActivityNotFoundException ignore) {}
			}

			if (!resolved)
				Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
		}

		return false;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The position comes from the list's AdapterContextMenuInfo and indexes the adapter
		// directly.
		final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

		// The cache item queues the entry in the registry and commits, then redraws the list and
		// tells backup that data changed. An IOException shows an error with site code 3. Every
		// item is reported as handled.
		if (item.getItemId() == R.string.menu_empty_cache)
		{
			final IkkvoldApplication application = (IkkvoldApplication) getApplication();
			try
			{
				final DownloadEntry entry = (DownloadEntry) adapter.getItem(position);

				final PackRegistry registry = application.getStore();
				registry.queueDownload(entry);
				registry.commitUpdate();

				adapter.notifyDataSetChanged();
				if (backupManager != null)
					backupManager.dataChanged();
			}
			catch (IOException ex)
			{
				showError(ex.getMessage(), new LetterIndexBuilder(3));
			}

			return true;
		}
		else
			return true;
	}

	/**
	 * Progress state for one download. It holds the activity only weakly and skips error reporting
	 * once the activity is gone. It also keeps the ViewHolder of the row currently showing it,
	 * which getView rebinds as rows are recycled.
	 */
	protected static final class DownloadTracker
	{
		protected final WeakReference<BookListActivity> activityRef;

		protected ViewHolder holder;
		protected int holderPosition;
		protected int receivedBytes;
		protected int totalBytes;

		@SuppressWarnings("unused")
		protected boolean finished;
		protected boolean success;
		protected Uri resultUri;

		public DownloadTracker(final BookListActivity activity)
		{
			this.activityRef = new WeakReference<BookListActivity>(activity);
			this.holder = null;
			this.holderPosition = -1;
			this.receivedBytes = 0;
			this.totalBytes = 0;
			this.finished = false;
			this.success = false;
		}

		/**
		 * Converts bytes to a percentage, forced to 100 after a successful finish and 0 while the
		 * total is unknown. The multiplication is done in long, since 30,000,000 bytes times 100
		 * would overflow an int. Example: 1,500 of 6,000 bytes gives 150,000 / 6,000 = 25.
		 */
		public final int percent()
		{
			if (success)
				return 100;
			return totalBytes > 0 ? (int) (receivedBytes * 100L / totalBytes) : 0;
		}

		/**
		 * Returns 0 when the shown progress was updated, 1 when no view is attached.
		 */
		public final int updateProgress(final int start, final int end)
		{
			receivedBytes = start;
			totalBytes = end;

			final int result;
			// The counts are stored even without a view, so a row attached later shows the latest
			// percentage.
			if (holder != null)
			{
				holder.progressBar.setProgress(percent());
				result = 0;
			}
			else
				result = 1;

			return result;
		}

		/**
		 * Returns 0 when the shown progress was updated or the event was not
		 * recognised, 1 when no view is attached, 2 when the download is done.
		 */
		public final int onDownloadEvent(final Intent intent, final Bundle extras)
		{
			final int result;
			// The action string selects the event. A progress event reads the byte counts, a
			// finish event records the result and reports failures, and any other action changes
			// nothing.
			if (intent.getAction().equals("maskfot.games.alfagrid.Download.progress"))
			{
				receivedBytes = extras.getInt("se.drarefen.alfagrid.received_bytes");
				totalBytes = extras.getInt("se.drarefen.alfagrid.total_bytes");

				if (holder != null)
				{
					holder.progressBar.setProgress(percent());
					result = 0;
				}
				else
					result = 1;
			}
			else if (intent.getAction().equals("maskfot.games.alfagrid.Download.finish"))
			{
				// A finish event needs the activity only to show errors. If the activity has been
				// collected, the outcome is not stored, but 2 is still returned so process removes
				// the tracker.
				final BookListActivity activity = activityRef.get();
				if (activity != null)
				{
					resultUri = intent.getData();
					success = extras.getBoolean("se.drarefen.alfagrid.result");
					final int actionCode = extras.getInt("se.drarefen.alfagrid.actionCode");
					final String eMsg = extras.getString("se.drarefen.alfagrid.exception");
					// A failure shows an error with site code 2 followed by the action code,
					// except for action code 20, which shows nothing; a null exception text
					// becomes an empty message.
					if (!success && (actionCode != 20))
					{
						final LetterIndexBuilder letterIndexBuilder = new LetterIndexBuilder(2);
						letterIndexBuilder.append(actionCode);
						activity.showError(eMsg != null ? eMsg : "", letterIndexBuilder);
					}
				}
				result = 2;
			}
			else
			{
				result = 0;
			}

			return result;
		}

		/**
		 * Called by getView when a progress row is bound; the row's position is recorded alongside
		 * the holder.
		 */
		public final void attachHolder(final ViewHolder newHolder, final int position)
		{
			holder = newHolder;
			holderPosition = position;
		}
	}

	/**
	 * Adapter over the packs for one language. Each row uses one of three layouts, picked by
	 * getItemViewType, and progressMap is the activity's tracker map, read to tell which packs are
	 * downloading.
	 */
	protected static final class BookListAdapter extends BaseAdapter
	{
		protected final WeakReference<BookListActivity> activityRef;
		protected final LayoutInflater inflater;
		protected final boolean hasAccess;
		/**
		 * Template holding "d1" and "d2" placeholders, filled in each row with the two halves of
		 * the pack's category.
		 */
		protected final String sizeLabel;
		protected final String downloadLabel;
		protected final String membersOnlyLabel;

		/**
		 * Holds DownloadEntry objects after updateItems and an empty array after clearItems;
		 * updateItems must run before the list asks for a count.
		 */
		Object[] items;

		protected String lang;
		protected final Map<String, DownloadTracker> progressMap;

		public BookListAdapter(final BookListActivity activity, final String lang,
				final boolean hasAccess, final Map<String, DownloadTracker> progressMap)
		{
			this.inflater = LayoutInflater.from(activity);
			this.activityRef = new WeakReference<BookListActivity>(activity);
			items = null;
			this.lang = lang;
			this.hasAccess = hasAccess;
			this.downloadLabel = activity.getString(R.string.download);
			this.membersOnlyLabel = activity.getString(R.string.members_only);
			this.sizeLabel = activity.getString(R.string.size_alt_text);
			this.progressMap = progressMap;
		}

		/**
		 * Empties the rows without touching the registry; callers then notify that the data set is
		 * invalidated.
		 */
		public final void clearItems()
		{
			items = new Object[0];
		}

		/**
		 * Keeps a pack that has the locale and either lists at least one source for it or is not
		 * yet ready, so packs not yet downloaded appear even without sources. Rows follow the
		 * order in which the registry map returns its values.
		 */
		protected final void updateItems(final PackRegistry registry, final String locale)
		{
			this.lang = locale;
			final List<PackRegistry.PackGroup> entries = new ArrayList<PackRegistry.PackGroup>();
			for (final DownloadEntry pack : registry.packs.values())
			{
				if (pack.hasLocale(lang))
				{
					final List<LanguageSet> list = new ArrayList<LanguageSet>();
					pack.collectSources(lang, list);
					if (!list.isEmpty() || !pack.isReady())
					{
						final PackRegistry.PackGroup group = registry.new PackGroup(pack, list);
						entries.add(group);
					}
				}
			}
			// Only the pack of each group becomes a row; the collected sources are not kept.
			items = new DownloadEntry[entries.size()];
			int i = 0;
			for (final PackRegistry.PackGroup entry : entries)
			{
				items[i] = entry.pack;
				i++;
			}
		}

		@Override
		public final boolean hasStableIds()
		{
			// Ids are positions, which shift when the list is rebuilt, so they are not stable.
			return false;
		}

		@Override
		public final int getCount()
		{
			return items.length;
		}

		@Override
		public final Object getItem(final int position)
		{
			return items[position];
		}

		@Override
		public final long getItemId(final int position)
		{
			return position;
		}

		@Override
		public final int getItemViewType(final int position)
		{
			// Type 0 is a ready pack. An unready pack is type 2 when a tracker exists under its
			// key and type 1 otherwise. getViewTypeCount must stay 3 to cover these types.
			final DownloadEntry item = (DownloadEntry) items[position];
			boolean isDownloading = false;
			if (item != null)
				isDownloading = progressMap.get(item.getKey()) != null;
			final int type;
			if (!item.isReady())
			{
				type = isDownloading ? 2 : 1;
			}
			else
				type = 0;
			return type;
		}

		@Override
		public final int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// The list recycles views only within one view type, so a convertView already has the
			// layout and holder for this type.
			final int type = getItemViewType(position);

			final int layoutId;
			switch (type)
			{
				case 0: {
					layoutId = R.layout.gamelist_group;
					break;
				}
				case 1: {
					layoutId = R.layout.gamelist_group_for_download;
					break;
				}
				case 2: {
					layoutId = R.layout.gamelist_group_progress;
					break;
				}
				default: {
					layoutId = -1;
				}
			}

			final View view;
			final ViewHolder holder;

			if (convertView == null)
			{
				view = inflater.inflate(layoutId, parent, false);

				final TextView textTitle = (TextView) view.findViewById(R.id.new_gamegroup_text);
				textTitle.setClickable(false);
				textTitle.setFocusable(false);

				ImageButton downloadButton = null;
				ImageButton infoButton = null;
				ProgressBar progressBar = null;
				TextView sizeView = null;

				// Ready rows (type 0) hold only the title. Download rows add a button, an info
				// button and a size text, while progress rows add a button and a progress bar.
				// Both kinds of button send taps to the activity's onClick.
				if (type > 0)
				{
					final BookListActivity activity = activityRef.get();

					downloadButton = (ImageButton) view.findViewById(R.id.button);
					if (activity != null)
						downloadButton.setOnClickListener(activity);

					if (type == 1)
					{
						infoButton = (ImageButton) view.findViewById(R.id.button_info);
						if (activity != null)
							infoButton.setOnClickListener(activity);
					}

					if (type == 1)
						sizeView = (TextView) view.findViewById(R.id.text_gamegroup_size);
					else
						progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
				}

				holder = new ViewHolder(textTitle, sizeView, progressBar, downloadButton, infoButton,
						sizeLabel);
				// The holder is stored in the view tag, so a recycled view skips the findViewById
				// calls.
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final DownloadEntry item = (DownloadEntry) items[position];
			{
				holder.titleView.setText(item.getLocalized(lang));
			}

			if (type > 0)
			{
				// Only progress rows have a bar, and a type 2 row always has a tracker in
				// progressMap, so dr is found here.
				if (holder.progressBar != null)
				{
					final DownloadTracker dr = progressMap.get(item.getKey());
					// A recycled row leaves the tracker it was bound to before.
					for (final DownloadTracker other : progressMap.values())
						if (other.holder == holder)
							other.holder = null;
					// Binding the holder lets later progress updates draw straight into this row.
					dr.attachHolder(holder, position);
					holder.progressBar.setProgress(dr.percent());
				}

				{
					// The boxed position tags let onClick find the entry behind a tapped button.
					final Integer positionObj = position;

					if (holder.downloadButton != null)
					{
						holder.downloadButton.setTag(positionObj);

						if (type == 1)
						{
							holder.downloadButton.setImageResource(R.drawable.ic_download);
							holder.downloadButton.setContentDescription(downloadLabel);
						}
					}

					if (holder.infoButton != null)
						holder.infoButton.setTag(positionObj);

					if (holder.sizeView != null)
					{
						// The size text splits the category at its first space: the part before
						// replaces "d1" and the part after replaces "d2". For "12 MB", the space
						// is at index 2, giving "12" and "MB". "d2" is replaced first, so the
						// stored index of an earlier "d1" stays valid. A null category, no space
						// or a leading space leaves the text empty.
						holder.textBuilder.setLength(0);
						final String category = item.getCategory();
						if (category != null)
						{
							final int spaceIdx = category.indexOf(' ');
							if (spaceIdx > 0 && spaceIdx < category.length())
							{
								holder.textBuilder.append(holder.template);
								{
									holder.textBuilder.replace(holder.secondIndex,
											holder.secondIndex + 2,
											category.substring(spaceIdx + 1));
								}
								{
									holder.textBuilder.replace(holder.firstIndex,
											holder.firstIndex + 2,
											category.substring(0, spaceIdx));
								}
							}
						}
						holder.sizeView.setText(holder.textBuilder.toString());
					}
				}
			}

			return view;
		}
	}

	/**
	 * Child views of one row plus the size template, with the placeholder offsets found once. The
	 * template must contain both "d1" and "d2" for the replacements in getView to stay in range.
	 */
	protected static final class ViewHolder
	{
		public final TextView titleView;
		public final TextView sizeView;
		public final ProgressBar progressBar;
		public final ImageButton downloadButton;
		public final ImageButton infoButton;
		final String template;
		final int firstIndex;
		final int secondIndex;
		final StringBuilder textBuilder;

		public ViewHolder(final TextView titleView, final TextView sizeView,
				final ProgressBar progressBar, final ImageButton downloadButton,
				final ImageButton infoButton, final String template)
		{
			this.titleView = titleView;
			this.sizeView = sizeView;
			this.progressBar = progressBar;
			this.downloadButton = downloadButton;
			this.infoButton = infoButton;
			this.template = template;
			this.firstIndex = template.indexOf("d1");
			this.secondIndex = template.indexOf("d2");
			// The extra capacity leaves room for the substituted text; the builder is reset and
			// reused at every bind.
			this.textBuilder = new StringBuilder(template.length() + 10);
		}
	}

	/**
	 * Arguments for the book options screen. The Intent form, the Bundle form and the Bundle
	 * constructor all use the same keys, so an instance can be written to either form and read
	 * back.
	 */
	public static final class BookArgs
	{
		public String gameGroup;
		public String gameName;
		public String lang;
		public String grave;
		public boolean tts;

		public BookArgs()
		{
		}

		public BookArgs(final String gameGroup, final String gameName, final String lang,
				final String grave, final boolean tts)
		{
			this.gameGroup = gameGroup;
			this.gameName = gameName;
			this.lang = lang;
			this.grave = grave;
			this.tts = tts;
		}

		public BookArgs(final Bundle source)
		{
			this.gameGroup = source.getString("se.drarefen.books.GameGroup");
			this.gameName = source.getString("se.drarefen.books.GameName");
			this.lang = source.getString("se.drarefen.books.Lang");
			this.grave = source.getString("se.drarefen.books.grave");
			this.tts = source.getBoolean("se.drarefen.books.TTS");
		}

		/**
		 * Add values of this to target Intent.
		 */
		public final void putExtrasInto(final Intent intent)
		{
			intent.putExtra("se.drarefen.books.GameGroup", gameGroup);
			intent.putExtra("se.drarefen.books.GameName", gameName);
			intent.putExtra("se.drarefen.books.Lang", lang);
			intent.putExtra("se.drarefen.books.TTS", tts);
			// grave is written only when set, so reading it back gives null when it is absent.
			if (grave != null)
				intent.putExtra("se.drarefen.books.grave", grave);
		}

		public final void saveToBundle(final Bundle target)
		{
			target.putString("se.drarefen.books.GameGroup", gameGroup);
			target.putString("se.drarefen.books.GameName", gameName);
			target.putString("se.drarefen.books.Lang", lang);
			target.putBoolean("se.drarefen.books.TTS", tts);
			if (grave != null)
				target.putString("se.drarefen.books.grave", grave);
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id)
	{
		// Only a ready pack with a single source for the current language, and whose source group
		// is ready, opens the options screen (request 1); other taps do nothing. The arguments
		// take getGroupName and the groupName field from the source, and no grave value.
		final DownloadEntry item = (DownloadEntry) adapter.getItem(position);
		if (item.isReady())
		{
			final BookConfig2 source = (BookConfig2) item.findOnlySource(currentLang);
			if (source != null)
			{
				if (source.getGameGroup().isReady())
				{
					final Intent intent = new Intent(BookListActivity.this, BookOptionsActivity.class);
					final BookArgs args =
							new BookArgs(source.getGroupName(), source.groupName, currentLang, null, ttsEnabled);
					args.putExtrasInto(intent);
					startActivityForResult(intent, 1);
				}
			}
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		// The language item opens the chooser with request 0, passing the current code and the
		// build's list of language codes; the refresh item fetches the list.
		if (itemId == R.string.menu_chosen_language)
		{
			final Intent intent = new Intent(this, ChooseLangActivity.class);
			intent.putExtra("se.drarefen.alfagrid.lang", currentLang);
			final String langs = getString(R.string.build_lang_codes);
			if (langs != null)
				intent.putExtra("se.drarefen.alfagrid.langs", langs);
			startActivityForResult(intent, 0);
		}
		else if (itemId == R.id.menu_gamelist_refresh)
		{
			startListDownload();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.gamelistactivitymenu, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menuInfo != null)
		{
			final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			if (view.getId() == android.R.id.list)
			{
				final DownloadEntry entry = (DownloadEntry) adapter.getItem(position);
				if (!entry.isCached() && entry.isReady())
				{
					menu.setHeaderTitle(entry.getLocalized(currentLang));
					menu.add(0, R.string.menu_empty_cache, 0, R.string.menu_empty_cache);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		// Mirrors onResume in reverse: the activity stops receiving service callbacks, then the
		// worker is shut down and released, so a new one starts on the next resume.
		final IkkvoldApplication application = (IkkvoldApplication) getApplication();
		application.setController(null);

		if (downloadQueue.downloader != null)
		{
			downloadQueue.downloader.shutdown();
			downloadQueue.downloader = null;
		}

		if (downloadHelper != null)
			downloadHelper.stop();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		// A new worker starts on each resume because onPause shuts the previous one down.
		downloadQueue.downloader = new DownloadQueue.DownloadThread(this);
		downloadQueue.downloader.start();

		final IkkvoldApplication application = (IkkvoldApplication) getApplication();
		application.setController(this);

		if (downloadHelper != null)
			downloadHelper.resume();

		// If the purchase state has changed since onCreate, the activity is recreated so the
		// screen is rebuilt for the new state.
		if (IkkvoldApplication.isBought(getApplicationContext()) != wasLoggedIn)
		{
			recreate();
		}
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate restores these values under the same keys that BookArgs uses for language and
		// speech.
		outState.putString("se.drarefen.books.Lang", currentLang);
		outState.putBoolean("se.drarefen.books.TTS", ttsEnabled);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The language item is removed and added again each time the menu is prepared, so its
		// title follows currentLang. An unknown language gives a negative id and a null name for
		// "s1".
		menu.removeItem(R.string.menu_chosen_language);
		final StringBuilder textBuilder = new StringBuilder(chosenLanguageLabel);

		{
			final int langId = BookConfig2.langNameId(currentLang);
			TextUtil.replaceText(textBuilder, "s1", langId >= 0 ? getString(langId) : null);
		}
		menu.add(0, R.string.menu_chosen_language, 0, textBuilder.toString());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Teardown detaches the list callbacks, stops the worker, empties and drops the adapter,
		// and then clears the controller.
		final ListView listView = getListView();
		if (listView != null)
		{
			unregisterForContextMenu(listView);
			listView.invalidateViews();
			listView.setOnItemClickListener(null);
		}

		if (downloadQueue.downloader != null)
		{
			downloadQueue.downloader.shutdown();
			downloadQueue.downloader = null;
		}

		if (this.adapter != null)
		{
			adapter.clearItems();
			adapter.notifyDataSetInvalidated();
			if (listView != null)
			{
				// Drop adapter from view.
				listView.setAdapter(null);
			}
			adapter = null;
		}

		if (downloadHelper != null)
		{
			downloadHelper.clear();
			downloadHelper = null;
		}

		super.onDestroy();
	}

	@SuppressWarnings("boxing")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamelist);

		wasLoggedIn = IkkvoldApplication.isBought(getApplicationContext());
		final IkkvoldApplication application = (IkkvoldApplication) this.getApplication();
		this.backupManager = new BackupManager(BookListActivity.this);

		getIntent().getExtras();
		{
			final String restoredChoice;
			// Saved state takes precedence for the language and the speech flag. A fresh start
			// reads the speech flag from the application and falls back to the build's default
			// language code.
			if (savedInstanceState != null)
			{
				final String savedLang = savedInstanceState.getString("se.drarefen.books.Lang");
				restoredChoice = savedLang != null ? savedLang : null;
				ttsEnabled = savedInstanceState.getBoolean("se.drarefen.books.TTS", ttsEnabled);
			}
			else
			{
				ttsEnabled = IkkvoldApplication.isTtsEnabled(getApplicationContext());
				restoredChoice = null;
			}

			if (restoredChoice != null)
				savedLang = restoredChoice;
			else
				savedLang = getString(R.string.languagecode);

			currentLang = savedLang;
		}
		this.chosenLanguageLabel = getString(R.string.menu_chosen_language);
		// Language data is loaded before the registry is read to fill the adapter.
		application.loadLanguage(this);
		final PackRegistry registry = application.getStore();
		// The adapter receives downloadTrackers itself, not a copy, so both sides see the same
		// trackers.
		adapter = new BookListAdapter(this, currentLang, application.hasCachedLanguage(),
				downloadTrackers);
		adapter.updateItems(registry, currentLang);
		final ListView lv = getListView();
		registerForContextMenu(lv);
		// Lets the row buttons take focus and clicks in addition to the row's own click.
		lv.setItemsCanFocus(true);

		// Set up our on-click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(final AdapterView<?> parent, final View v, final int position,
					final long id)
			{
				BookListActivity.this.onItemClick(parent, v, position, id);
			}
		});

		setListAdapter(adapter);
		// An unloaded registry brings up a prompt whose placeholders are filled with the app name
		// and the refresh label; answering yes starts the list download.
		if (registry.isLoaded() == false)
		{
			final String okLabel = getString(R.string.yes);
			final String laterLabel = getString(R.string.no);
			final StringBuilder msgBuilder = new StringBuilder(getString(R.string.retrieve_list));
			final String appName = getString(R.string.app_name);
			final String update = getString(R.string.refresh);

			TextUtil.replaceText(msgBuilder, "1app_name1", appName);
			TextUtil.replaceText(msgBuilder, "2update2", update);

			final AlertDialog.Builder builder = new AlertDialog.Builder(BookListActivity.this);
			builder.setMessage(msgBuilder.toString()).setCancelable(false)
					.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
					{
						public final void onClick(final DialogInterface dialog, final int id)
						{
							startListDownload();
						}
					}).setNegativeButton(laterLabel, new DialogInterface.OnClickListener()
					{
						public final void onClick(final DialogInterface dialog, final int id)
						{
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}

		// The controller is built from the current pack keys and restores its own saved state,
		// which is null on a fresh start.
		final Set<String> keys = buildDownloadKeys(registry);
		downloadHelper = application.createController(1, BookListActivity.this, 3, null, keys);

		if (downloadHelper != null)
			downloadHelper.restoreState(savedInstanceState);
	}
}
