package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ads library's banner view: a plain banner that shows its
 * unit once a request is loaded. No ad server is asked.
 */
public final class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private boolean paused;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xF1, 0xC4));
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and fixed text shows at once, where the library fetches an ad
        // over the network.
        setText("Ad");
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        setText(null);
    }

    public boolean isPaused() {
        return paused;
    }
}
