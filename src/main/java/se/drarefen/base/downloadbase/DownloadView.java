/*
 * Contract for a download screen tied to an activity: shown with a language, paused and resumed,
 * given a controller Listener, and able to queue or cancel downloads.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.content.Intent;

public interface DownloadView {

    void resume();

    void setListener(DownloadController.Listener m);

    boolean isFinished();

    void show(Activity parent, String language);

    DownloadUiFactory.Callback getCallback();

    boolean handleActivityResult(int requestCode, int resultCode, Intent result);

    void pause();

    int enqueueDownload(String key, boolean replace);

	void cancel();
}
