// Stand-in for Google Mobile Ads' AdListener: the callback of an interstitial that never loads here.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * The only callback here; the real AdListener also has onAdLoaded and onAdFailedToLoad.
     */
    public void onAdClosed() {
    }
}
