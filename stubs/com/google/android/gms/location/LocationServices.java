// Stand-in for Google Play services' LocationServices, served by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            final LocationManager lm = manager(client);
            android.location.LocationListener l = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    if (client.isConnected())
                        listener.onLocationChanged(location);
                    else
                        lm.removeUpdates(this);
                }
            };
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
                if (lm.getAllProviders().contains(provider))
                    lm.requestLocationUpdates(provider, request.interval, 0, l, Looper.getMainLooper());
        }
    }

    public static class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            LocationManager lm = manager(client);
            // The settings request is ignored: any enabled GPS or network provider counts as
            // success, whatever accuracy the request asks for.
            boolean on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(
                    on ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }
}
