/*
 * Forwards each location fix from the LocationManager to the LocationCallBack given at
 * construction. A null callback drops the fix, and status and provider enable or disable events
 * are ignored.
 */
package com.alrotia.engine;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.alrotia.callback.LocationCallBack;

public class DTLocationListener implements LocationListener {

    private LocationCallBack callBack;

    public DTLocationListener(LocationCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callBack != null) callBack.onLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
