// Stand-in for Google Mobile Ads (not served here): an ad size in dp.
package com.google.android.gms.ads;

public final class AdSize {

    /** Standard banner, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
