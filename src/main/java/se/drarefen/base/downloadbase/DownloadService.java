/*
 * Runs queued downloads on one background DownloadThread and reports each outcome to
 * DownloadApplication. onStartCommand makes a worker when none is alive, handles operation 0
 * (queue a download), 1 (mark a task inactive) or 2 (register a mode-2 task), and only then starts
 * a new worker. Tasks are kept by id in one map guarded by the service's lock, so an id already
 * present is not queued twice.
 */
package se.drarefen.base.downloadbase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

	protected int startId;
	protected DownloadThread worker;
	protected final Map<String, DownloadTask> tasks;

	public DownloadService() {
		startId = 0;
		worker = null;
		tasks = new HashMap<String, DownloadTask>();
	}
	
	/**
	 * Per-download state and callbacks. active is volatile because onStartCommand clears it while
	 * the worker thread reads it through checkRange.
	 */
	public final class DownloadTask implements se.drarefen.base.downloadbase.DownloadTask.Listener {

		final int mode;
		final String token;
		final String id;
		final String fileName;
		Uri uri;
		final String lang;
		
		volatile boolean active;
		
		String contentType;
		boolean halted;
		
		int lastPercent;
		int percentStep;

		public DownloadTask(int mode, String id, String fileName, Uri uri,
				String lang, String token) {
			super();
			this.mode = mode;
			this.token = token;
			this.id = id;
			this.fileName = fileName;
			this.uri = uri;
			this.lang = lang;
			this.active = true;
			this.contentType = null;
			this.halted = false;
			this.lastPercent = 0;
			this.percentStep = 0;
		}

		@Override
		public final Uri getUri() {
			// Once isCancelled has set halted, the token is appended as a c parameter. For
			// example, a uri ending in "?f=1" becomes "?f=1&c=" followed by the token, so the uri
			// is expected to have a query already.
			if (halted) {
				return Uri.parse(this.uri.toString() + "&c=" + this.token);
			} else {
				return this.uri;
			}
		}

		@Override
		public final void onContentType(String contentType_) {
			this.contentType = contentType_;
		}

		@Override
		public final void onDownloadEnd(boolean success, int errCode,
				IOException exception) {
			finishTask(this, success, errCode, exception);
			this.percentStep = 0;
			this.lastPercent = 0;
		}

		/**
		 * Throttles progress reports to about one per percent. On the first call percentStep is 0,
		 * so progress is always reported; then percentStep becomes contentLength / 100. For
		 * example, 5000 bytes gives 50, and the next report waits for progress 50 or the full
		 * length. A length of 0 keeps the step at 0, so every call reports. The result is active,
		 * which is false after operation 1; a halted task returns true.
		 */
		@Override
		public final boolean checkRange(int progress, int contentLength) {
			if (!halted) {
				if (progress >= this.lastPercent + this.percentStep
						|| progress == contentLength) {
					final DownloadApplication application = (DownloadApplication) DownloadService.this
							.getApplication();
					application.notifyProgress(this, progress, contentLength);
					this.lastPercent = progress;
				}
				if (this.percentStep == 0 && contentLength != 0) {
					this.percentStep = contentLength / 100;
					this.lastPercent = progress;
				}
				return this.active;
			} else
				return true;
		}

		@Override
		public final boolean isCancelled() {
			// Returns true only once, on the first call for a task that has a token, and sets
			// halted; afterwards, or with no token, it returns false.
			if (this.token != null && !halted) {
				halted = true;
				return true;
			} else
				return false;
		}

	}

	public static String toPlrFileName(final String fileName) {
		return fileName + ".plr";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// False when there is no active network; true while a network is connected or still
		// connecting.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns true when a task with this id is already queued; the new task is then dropped and
	 * nothing is sent to the worker.
	 */
	private boolean enqueue(final String id, final Uri uri,
			final String fileName, final String lang, int authIndex, final String token) {
		final DownloadTask task = new DownloadTask(0, id, fileName, uri, lang,
				token);
		FileResumeTask resumeTask = new FileResumeTask(fileName, task, authIndex);
		boolean taskQueued;
		synchronized (this) {
			taskQueued = this.tasks.containsKey(id);
			if (!taskQueued) {
				this.tasks.put(id, task);
			}
		}
		if (!taskQueued) {
			this.worker.enqueue(resumeTask);
		}
		return taskQueued;
	}

	public final void finishTask(final DownloadTask downloadTask,
			boolean success, int errorCode, IOException exception) {
		boolean hasMoreTasks;
		DownloadThread thread;
		synchronized (this) {
			this.tasks.remove(downloadTask.id);
			hasMoreTasks = this.tasks.size() != 0;
			thread = this.worker;
		}

		// Stop listening thread
		if (!hasMoreTasks && thread != null) {
			thread.stopThread();
		}

		// Call back application
		DownloadApplication application = (DownloadApplication) this
				.getApplication();
		// A false answer from the application aborts everything: the worker is stopped, all
		// remaining tasks are forgotten and the service stops.
		if (!application.onDownloadFinished(downloadTask, success, errorCode,
				exception, hasMoreTasks)) {
			if (thread != null)
				thread.stopThread();
			hasMoreTasks = false;
			synchronized (this) {
				this.tasks.clear();
			}
		}
		
		// Stop service if no more tasks
		if (!hasMoreTasks)
			stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DownloadThread threadRef = null;
		// The worker is taken and cleared under the lock, then stopped and joined outside it, so
		// destruction waits for the thread to end; an interrupt while waiting is ignored.
		synchronized (this) {
			threadRef = this.worker;
			this.worker = null;
		}
		if (threadRef != null) {
			if (threadRef.isAlive()) {
				threadRef.stopThread();
			}
			try {
				threadRef.join();
			} catch (InterruptedException e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {

		final Uri uri = intent.getData();
		final Bundle extras = intent.getExtras();
		final int operation = extras
				.getInt("se.drarefen.alfagrid.operation");
		final String id = extras.getString("se.drarefen.alfagrid.ID");
		
		boolean startWorker = false;
		// A new DownloadThread is made when none is running, as after the last task stopped the
		// previous one. It is started after the operation below has queued its task.
		synchronized (this) {
			this.startId = startId;
			if (this.worker == null || !this.worker.isAlive()) {
				startWorker = true;
				this.worker = new DownloadThread(this);
			}
		}
		
		if (operation == 0) {
			this.enqueue(id, uri, extras.getString("se.drarefen.alfagrid.filename"),
					extras.getString("se.drarefen.alfagrid.lang"), 
					extras.getInt("se.drarefen.alfagrid.akke"), 
					extras.getString("se.drarefen.alfagrid.pp2"));
		} else if (operation == 1) {
			DownloadTask task = null;
			synchronized(this) {
				task = this.tasks.get(id);
			}
			// Cancelling only clears active; the task stays in the map until its download ends and
			// finishTask removes it.
			if (task != null)
				task.active = false;
		} else if (operation == 2) {
			final String fileName = extras.getString("se.drarefen.alfagrid.filename");
			final String lang = extras.getString("se.drarefen.alfagrid.lang");
			final int authIndex = extras.getInt("se.drarefen.alfagrid.akke");
			final String postFileName = extras.getString("se.drarefen.alfagrid.postfilename");
			final boolean deletePo = extras.getBoolean("se.drarefen.alfagrid.delpo");
			
			final DownloadTask task = new DownloadTask(operation, id, fileName, uri, lang,
					null);
			this.getApplication();
			boolean taskQueued;
			synchronized (this) {
				taskQueued = this.tasks.containsKey(id);
				if (!taskQueued) {
					this.tasks.put(id, task);
				}
			}
			if (!taskQueued) {
				this.worker.enqueue((se.drarefen.base.downloadbase.DownloadTask)null);
			}
		}
		if (startWorker)
			this.worker.start();
		// If the process is killed, Android does not recreate the service unless new start intents
		// are pending.
		return Service.START_NOT_STICKY;
	}
}
