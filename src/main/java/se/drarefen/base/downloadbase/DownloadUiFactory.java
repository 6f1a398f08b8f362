/*
 * Creates a DownloadView for an id and activity, wired to a progress, start and stop Callback, and
 * saves or restores a set of ids.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;

import java.util.Set;

public interface DownloadUiFactory {

	void restoreState(Set<String> ids);

	void saveState(Set<String> ids);

	DownloadView createView(int id, Activity parent, Callback listener);

	public interface Callback {
		void onProgress(int progress, int position);

		void onStarted();

		void onStopped();
	}
}
