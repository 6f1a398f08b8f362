/*
 * Tracks in one shared flag whether WebView timers, which apply to every WebView in the process,
 * are paused, so repeated pause or resume calls act only on a real change. The flag is flipped
 * under the singleton's lock, and the WebView call is made after leaving the lock on a new WebView
 * built from the given context.
 */
package se.drarefen.base.ads;

import android.content.Context;
import android.webkit.WebView;

public final class WebViewTimers {
    private static WebViewTimers instance = new WebViewTimers();
   
    private boolean timersPaused = false;
      
    private WebViewTimers() {
    }
   
   // Methods
   
    public static void pauseTimers(final Context context) {
	   final WebViewTimers token = instance;
	   boolean flag;
	   
	   synchronized(token) {
		   flag = true;
		   
		   if (token.timersPaused)
			   flag = false;
		   
		   if (flag) {
			   token.timersPaused = true;
		   }
	   }
	   
	   // Only the call that flipped the flag gets here, so two pauses in a row create just one
	   // WebView.
	   if (flag) {
		   WebView webView = new WebView(context);
		   webView.pauseTimers();
	   }
    }
   
    public static void resumeTimers(final Context context) {
	   final WebViewTimers token = instance;
	   boolean flag;
	   
	   synchronized(token) {
		   flag = false;
		   
		   if (token.timersPaused) {
			   token.timersPaused = false;
		   
			   flag = true;
		   }
	   }
	   
	   if (flag) {
		   WebView webView = new WebView(context);
		   webView.resumeTimers();
	   }
    }
    
}
