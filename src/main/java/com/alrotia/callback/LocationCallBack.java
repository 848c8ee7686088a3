/*
 * Callback contract through which a listener is handed an updated android.location.Location.
 */
package com.alrotia.callback;

import android.location.Location;

public interface LocationCallBack {

	public void onLocationUpdate(Location loc);
}
