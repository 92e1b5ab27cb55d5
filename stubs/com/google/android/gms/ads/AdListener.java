// Stand-in for Google Mobile Ads (not served here): ad events; no ad loads, so none is called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
