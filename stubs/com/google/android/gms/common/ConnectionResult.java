// Stand-in for Google Play services' ConnectionResult; this client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
