/*
 * Shows one AdMob banner in an activity and ties it to the activity lifecycle. loadAd finds the
 * container view and adds a new BANNER-sized AdView to it, or else takes an AdView already in the
 * layout by id, then sends an AdRequest with optional test and family settings. pause and resume
 * forward to the view and switch the process-wide WebView timers through WebViewTimers, and
 * destroy takes the view down. All three do nothing until loadAd has produced a view.
 */
package se.drarefen.base.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import se.drarefen.books.ikkvold.R;

public final class AdBanner {
	
	protected AdView adView;
	protected final int existingViewId;
	protected final int parentViewId;
	
	protected final boolean familyFriendly;
	protected final boolean testMode;
	
	protected Context context;
	
	public AdBanner() {
		existingViewId = -1;
		parentViewId = R.id.adviewParent;
		familyFriendly = false;
		testMode = false;
		context = null;
	}
	
	/**
	 * Removes the view from its parent ViewGroup when it has one; a view that is not attached is
	 * left as it is.
	 */
	public static void detachFromParent(View myView) {
		ViewGroup parent = (ViewGroup)myView.getParent();
		if (parent != null)
			parent.removeView(myView);
	}
		
	public final void pause() {
		if (adView != null) {
			adView.pause();
			if (context != null) {
				WebViewTimers.pauseTimers(context);
			}
		}
	}
	
	public final void loadAd(Activity parent, String adUnitId) {
		ViewGroup parentViewGroup = null;
		// The application context, not the activity, is kept so that pause and resume can later
		// build the WebView needed for the timer calls.
		context = parent.getApplicationContext();		
		if (parentViewId != -1) {
			parentViewGroup = (ViewGroup)parent.findViewById(parentViewId);
		}
		// A found container wins and gets a new view; the existing view id is tried only when no
		// container is found.
		if (parentViewGroup != null) {
			adView = new AdView(parent);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(adUnitId);		
			parentViewGroup.addView(adView);
		} else if (existingViewId != -1) {
			adView = (AdView)parent.findViewById(existingViewId);
		}
		if (adView != null) {
			AdRequest.Builder builder = new AdRequest.Builder();
			if (testMode) {
			  builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	          .addTestDevice("660766A76D0E709DD37ABBFFC2C56D05")
	          .addTestDevice("6B349257279012C9D17D6630F26434C0");
			}
			if (familyFriendly) {
				Bundle extras = new Bundle();
				extras.putBoolean("is_designed_for_families", true);
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				builder.tagForChildDirectedTreatment(true);
				builder.setIsDesignedForFamilies(true);
			}
     		adView.loadAd(builder.build());
		}
	}
	
	public final void resume() {
		// Timers are resumed before the view, the reverse of pause, so the view restarts with
		// timers already running.
		if (adView != null) {
			if (context != null) {
				WebViewTimers.resumeTimers(context);
			}
			adView.resume();
		}
	}
			
	public final void destroy() {
		if (adView != null) {
			// The view is taken out of its layout before adView.destroy(). A second call does nothing
			// because adView is cleared.
			AdBanner.detachFromParent(adView);
			adView.destroy();
			adView = null;
			if (context != null)
				context = null;
		}
	}
}
