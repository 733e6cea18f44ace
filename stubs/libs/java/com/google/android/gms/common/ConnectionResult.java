// Stand-in for Google Play services' connection result: only passed to onConnectionFailed, which never happens here.
package com.google.android.gms.common;

public final class ConnectionResult {
}
