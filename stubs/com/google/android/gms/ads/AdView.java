// Stand-in for the ads SDK's banner view: a blank view that serves no ad. Loading a request
// reports the load to the listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain View that draws nothing, where the SDK's AdView is a ViewGroup showing the ad.
 */
public class AdView extends View {

    AdSize adSize;
    String adUnitId;
    AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    /**
     * Calls onAdLoaded at once on the calling thread and ignores the request; the SDK loads
     * asynchronously and can report a failure instead.
     */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void destroy() {
        listener = null;
    }
}
