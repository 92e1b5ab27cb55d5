// Stand-in for Google Play services base (its maps client needs the Google Play services app): the result codes the project reads.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
