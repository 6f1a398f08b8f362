/*
 * Contract for managing keyed downloads: queueing by key, cancelling, removing, stopping, saving
 * to and restoring from a Bundle, and handling activity results.
 */
package se.drarefen.base.downloadbase;

import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

public interface DownloadController {
	/**
	 * Describes one downloadable file; only its byte count can change after construction.
	 */
	public final class Item {
		public final String key;
		public final String fileName, url;
		public long bytes;

		public Item(String key, String fileName, String url, long bytes) {
			this.key = key;
			this.fileName = fileName;
			this.url = url;
			this.bytes = bytes;
		}
	}

	/**
	 * Builds an Item for a key, with the Filter deciding which items apply, and a Listener
	 * receives the Factory once downloads are ready.
	 */
	public interface Factory {
		public abstract Item createItem(String key, Filter f);
	}

	public interface Listener {
		public abstract void onDownloadReady(Factory f);
	}

	public interface Filter {
		public abstract boolean matches(Item i);
	}

	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean isRunning();

	public abstract void resume();

	public abstract void restoreState(Bundle state);

	public abstract void setListener(Listener listener);

	public abstract int enqueueDownload(String key, boolean manual);

	public abstract boolean canHandle(int requestId, int requestType);

	public abstract void cancelAll(Set<String> ids);

	public abstract void clear();

	public abstract void stop();

	public abstract void saveState(Bundle state);

	public abstract void remove(String key);
}
