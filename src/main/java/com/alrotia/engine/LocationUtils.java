/*
 * Checks whether device location is on, and either gets a position or asks the user to turn
 * location on through the Google Play services settings dialog. getSingleLocation,
 * getLocationUpdates and checkAndEnable share one gate: location mode must be on and at least one
 * of the network or GPS providers must be enabled. If the gate fails,
 * requestEnableLocationServices runs instead, and it reports back through the enabled callback
 * only when the settings check succeeds. When a fix is requested, the network provider is tried
 * before GPS. The static listener for continuous updates is shared state: each getLocationUpdates
 * call replaces it, and removeLocationUpdates clears it.
 */
package com.alrotia.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

import com.alrotia.callback.LocationCallBack;
import com.alrotia.callback.LocationServicesEnabledCallBack;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationUtils {

	/**
	 * Request code passed to startResolutionForResult; the Activity has to match it in
	 * onActivityResult to learn whether the user turned location on.
	 */
	public static final int REQUEST_CHECK_SETTINGS = 43;
	public static final int LOCATION_SERVICES_DISABLED = 1;
	public static final int ENABLE_GPS_REQUEST = 3;

	// the listener getLocationUpdates registered last, kept so that it can be removed
	private static DTLocationListener updatesListener;
	
	public static boolean isGPSProviderEnabled(Context context){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static boolean isNetworkProviderEnabled(Context context){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isLocationServicesEnabled(Context context) {
		// From KitKat on, the LOCATION_MODE setting is read. Before that, the list of allowed
		// providers is read, and a null or empty list means off.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	        int locationMode = 0;
	        try {
	            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

	        } catch (SettingNotFoundException e) {
	            e.printStackTrace();
	            // A missing setting is treated as location being off.
	            return false;
	        }
	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
		else{
			String locationProvider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProvider);
		}
	}
	
	public static void getSingleLocation(Context context,LocationCallBack locationCallBack, LocationServicesEnabledCallBack locationServicesEnabledCallBack) {
		if(!isLocationServicesEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
		else if(!isGPSProviderEnabled(context)&&!isNetworkProviderEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
		else{
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A new listener is made on each call and is not stored, so removeLocationUpdates
			// cannot cancel a single update.
			DTLocationListener locationListener = new DTLocationListener(locationCallBack);
			// Network is preferred; GPS is used only when network is off. The final else is
			// reached only if both providers turn off between the gate check and here.
			if(isNetworkProviderEnabled(context))
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,locationListener,null);
			else if(isGPSProviderEnabled(context))
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
			else
				requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
	}
	
	public static void getLocationUpdates(Context context, LocationCallBack locationCallBack, LocationServicesEnabledCallBack locationServicesEnabledCallBack)
	{
		if(!isLocationServicesEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
		else if(!isGPSProviderEnabled(context)&&!isNetworkProviderEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
		else{
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Removing the previous listener before storing the new one keeps at most one
			// continuous listener registered. Without this step, the old listener would keep
			// firing with nothing left to remove it.
			removeLocationUpdates(context); // one listener at a time
			DTLocationListener locationListener = updatesListener = new DTLocationListener(locationCallBack);
			// Updates are asked for no more than every 1000 ms and only after a move of at least 1
			// metre.
			if(isNetworkProviderEnabled(context))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
			else if(isGPSProviderEnabled(context))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
			else
				requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
	}
	
	/**
	 * Stops the updates getLocationUpdates asked for, if any.
	 */
	public static void removeLocationUpdates(Context context) {
		// Null means nothing is registered, so a second call does nothing.
		if (updatesListener != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updatesListener);
			updatesListener = null;
		}
	}

	public static void checkAndEnable(Context context, LocationServicesEnabledCallBack locationServicesEnabledCallBack){
		if(!isLocationServicesEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}
		else if(!isGPSProviderEnabled(context)&&!isNetworkProviderEnabled(context)){
			requestEnableLocationServices(context, locationServicesEnabledCallBack);
		}else{
			// When location is already on, the callback runs at once, on the calling thread.
			locationServicesEnabledCallBack.onEnabled();
		}
	}
	
	
	/**
	 * Returns before the check finishes; the outcome arrives later in onResult.
	 */
	private static void requestEnableLocationServices(final Context context,final LocationServicesEnabledCallBack locationServicesEnabledCallBack) {
		
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
		   
		googleApiClient.connect();

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// These values, 30 s interval, 5 s fastest and high accuracy, only describe what the
		// settings check tests against; they start no updates.
		locationRequest.setInterval(30 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		//**************************
		builder.setAlwaysShow(true); //this is the key ingredient
		//**************************

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

		    public void onResult(LocationSettingsResult result) {
		        // The client is kept only for this one settings check, so it is disconnected on
		        // the first result.
		        googleApiClient.disconnect(); // this check is done with it

		        final Status status = result.getStatus();
		        final LocationSettingsStates state = result.getLocationSettingsStates();
		        switch (status.getStatusCode()) {
		            case LocationSettingsStatusCodes.SUCCESS:
		                // All location settings are satisfied. The client can
		                // initialize location
		                // requests here.
		            	locationServicesEnabledCallBack.onEnabled();
		                break;
		            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
		                // Location settings are not satisfied. But could be fixed by showing the user
		                // a dialog.
		                try {
		                	// The context must be an Activity; otherwise the cast throws and the
		                	// exception is only printed. In this branch the enabled callback is
		                	// not called here; the user's answer comes to the Activity's
		                	// onActivityResult instead.
		                	status.startResolutionForResult((Activity)context,REQUEST_CHECK_SETTINGS);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		                break;
		            // No callback is made in this case, so the caller hears nothing back.
		            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
		                // Location settings are not satisfied. However, we have no way to fix the
		                // settings so we won't show the dialog.
		                break;
		        }
		    }
		});
	}
}
