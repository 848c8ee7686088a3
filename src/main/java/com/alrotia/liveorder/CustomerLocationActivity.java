/*
 * Shows a map where a customer position can be picked and handed back to the calling screen. The
 * start point comes from the "lat" and "lon" strings in the "bDatas" intent bundle or, when that
 * bundle is absent, from the first fix delivered to locationCallBack. setMarker draws a draggable
 * marker there with a red ring of GEOFENCE_RADIUS_IN_METERS. The map arrives asynchronously in
 * onMapReady, which sets mMap, so nothing is drawn before it; onMapReady also installs the drag
 * handler that keeps drops inside the ring and updates the shown coordinates. btnSet returns the
 * two text views' contents as the activity result.
 */
package com.alrotia.liveorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alrotia.callback.LocationCallBack;
import com.alrotia.callback.LocationServicesEnabledCallBack;
import com.alrotia.engine.LocationUtils;
import com.alrotia.engine.ToolBox;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 *
 * It is used to display Customer Location on Map based on Longitude and Latitude.
 * Customer can set longitude and latitude again.
 *
 * */
public class CustomerLocationActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerDragListener, LocationListener {

    SupportMapFragment mapFragment;
    /**
     * Radius of the ring drawn by setMarker and the largest drag distance onMarkerDragEnd accepts;
     * a drop farther than this from latLng is moved back to latLng.
     */
    public static final float GEOFENCE_RADIUS_IN_METERS = 500;
    /**
     * Read only by the inner distance check in onMarkerDragEnd.
     */
    public static final float GEOFENCE_MIN_RADIUS_IN_METERS = 10;
    /**
     * Position of the latest marker drop, set in onMarkerDragEnd.
     */
    LatLng newLocationlatLng = null;

    Button btnSet;
    private TextView tvLatitude;
    private TextView tvLongitude;

    /**
     * Centre of the ring and the reference point for drag distances; set from the extras, or from
     * the first location fix when there are no extras.
     */
    LatLng latLng;

    /**
     * Marker most recently added by setMarker; onMarkerDragEnd removes it before drawing a
     * replacement.
     */
    Marker currentMarker;


    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    /**
     * Stays at 0 until the first fix has been written to the text views, then becomes 1.
     */
    int counter =0;

    LocationCallBack locationCallBack;

    LocationServicesEnabledCallBack enabledCallBack;
    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting the client invalidates it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the location updates asked for in initViews and onMapReady end with the screen
        LocationUtils.removeLocationUpdates(this);
    }
    /**
     * OnCreate of CustomerLocationActivity
     * @param savedInstanceState - BundlePassing Attribute
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "CustDetUpdationAct");
        // When the environment check fails, onCreate stops here with no layout, no views and no
        // location requests.
        if (!ToolBox.environmentCheck(CustomerLocationActivity.this)) {
            return;
        }
        setContentView(R.layout.activity_customer_location);
        initViews();
    }

    /**
     * This method is to initialize all views used in the screen
     */
    private void initViews() {
        tvLatitude = (TextView) findViewById(R.id.tvLatitude);
        tvLongitude = (TextView) findViewById(R.id.tvLongitude);
        btnSet = (Button) findViewById(R.id.btnSet);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        if(getIntent().getBundleExtra("bDatas")!=null){
            // Both "lat" and "lon" must be present as numeric strings, or parseDouble throws.
            Bundle bData = getIntent().getBundleExtra("bDatas");
            // This latLng is replaced again in onMapReady.
            latLng = new LatLng(Double.parseDouble(bData.getString("lat")), Double.parseDouble(bData.getString("lon")));
            tvLatitude.setText(String.valueOf(latLng.latitude) + ", ");
            tvLongitude.setText(String.valueOf(latLng.longitude));
        }

        // setMarker draws only once onMapReady has set mMap; until then this call just logs.
        setMarker(latLng);

        /**
         * This callback method is used update Customer Location based on Latitude and Longitude
         * */
        locationCallBack = new LocationCallBack() {
            @Override
            public void onLocationUpdate(Location location) {
                // Without extras, the first fix becomes the ring centre and gets a marker; later
                // fixes leave latLng unchanged.
                if(latLng == null){
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    setMarker(latLng);
                }
                // counter stops later updates from overwriting the text, so only the first fix is
                // shown, and only when no coordinates came in the extras.
                if(counter == 0 && getIntent().getBundleExtra("bDatas") == null) {
                    // first8 keeps the first 8 characters, e.g. 12.971598765 shows as "12.97159".
                    tvLatitude.setText(first8(location.getLatitude()) + ", ");
                    tvLongitude.setText(first8(location.getLongitude()));
                    counter++;
                }
            }
        };
        /**
         * Requests location updates again once location services are enabled
         * */
        enabledCallBack = new LocationServicesEnabledCallBack() {
            @Override
            public void onEnabled() {
                LocationUtils.getLocationUpdates(CustomerLocationActivity.this, locationCallBack, enabledCallBack);
            }
        };
        // First request for fixes; onMapReady asks again with the same two callbacks.
        LocationUtils.getLocationUpdates(CustomerLocationActivity.this, locationCallBack, enabledCallBack);
        /**
         * OnClick of btnSet returns the chosen coordinates to the caller
         * */
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is returned while the longitude text is blank, which it stays until
                // extras, a fix or a drag fills it.
                if(!tvLongitude.getText().toString().trim().equalsIgnoreCase("")){
                    Bundle data = new Bundle();
                    // The value is the latitude view's text, so it keeps the trailing ", " written
                    // with it, e.g. "12.97159, ".
                    data.putString("lat", tvLatitude.getText().toString());
                    data.putString("lon", tvLongitude.getText().toString());
                    Intent intent = new Intent();
                    // The caller receives the bundle under "result" together with RESULT_OK.
                    intent.putExtra("result", data);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Requests location updates once the API client is connected
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Asks the fused provider for a fix every second at balanced power; the fixes go to
        // onLocationChanged.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Only fine-location permission leads to the request; with only coarse permission granted,
        // the client connects but asks for nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Configures the map once it is ready
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("MAPPPPPPPPPPPPP1111", "HEREEEEEEEEEEEE");
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

        // On API 23 and later, with neither location permission granted, onMapReady returns here,
        // so the drag handler, the extras, the second update request and the marker are all
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }

        // This anonymous listener handles the drags on this map; the activity's own drag methods
        // are not the ones passed here.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // one the marker is dragged, getting latlng of
                // current position

                newLocationlatLng = marker.getPosition();

                Location locationA = new Location("point A");

                locationA.setLatitude(latLng.latitude);
                locationA.setLongitude(latLng.longitude);

                Location locationB = new Location("point B");

                locationB.setLatitude(newLocationlatLng.latitude);
                locationB.setLongitude(newLocationlatLng.longitude);

                // Straight-line distance in metres from the ring centre latLng to the drop point.
                float distance = locationA.distanceTo(locationB);

                // A drop beyond the ring sends the marker back to latLng: a drop 600 m away gives
                // 600 > 500, so the marker is redrawn at latLng, the text shows latLng and a toast
                // warns.
                if (distance > GEOFENCE_RADIUS_IN_METERS){

                    LatLng currentLatLng = null;

                    if ((distance > GEOFENCE_MIN_RADIUS_IN_METERS) && (distance < GEOFENCE_RADIUS_IN_METERS)) {
                        currentLatLng = new LatLng(newLocationlatLng.latitude,newLocationlatLng.longitude);

                    } else {
                        currentLatLng = new LatLng(latLng.latitude,latLng.longitude);
                    }

                    // The old marker is removed first so only one marker remains; setMarker also
                    // adds another ring at the same centre.
                    currentMarker.remove();
                    setMarker(currentLatLng);

                    tvLatitude.setText(first8(currentLatLng.latitude) + ", ");
                    tvLongitude.setText(first8(currentLatLng.longitude));

                    Toast.makeText(CustomerLocationActivity.this, "You are not allowed to cross the area",
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // A drop within the ring is kept and shown, e.g. a drop 200 m away displays
                    // the first 8 characters of the new coordinates.
                    tvLatitude.setText(first8(newLocationlatLng.latitude) + ", ");
                    tvLongitude.setText(first8(newLocationlatLng.longitude));
                }

            }
            @Override
            public void onMarkerDragStart(Marker marker) {
            }
        });
        // The extras override any latLng set earlier by a fix, so the passed coordinates become
        // the ring centre.
        if(getIntent().getBundleExtra("bDatas")!= null) {
            Bundle bData = getIntent().getBundleExtra("bDatas");
            latLng = new LatLng(Double.parseDouble(bData.getString("lat")), Double.parseDouble(bData.getString("lon")));
            tvLatitude.setText(String.valueOf(latLng.latitude)+ ", " );
            tvLongitude.setText(String.valueOf(latLng.longitude));
        }


        LocationUtils.getLocationUpdates(CustomerLocationActivity.this, locationCallBack, enabledCallBack);
        // Without extras and before the first fix there is no position yet; the fix places it.
        if (latLng != null)
            setMarker(latLng);
    }

    /** The first 8 characters of the number, or all of a shorter one. */
    private static String first8(double d) {
        String s = String.valueOf(d);
        // Negative values lose a digit to the sign, e.g. -77.0365123 shows as "-77.0365", and 1.5
        // stays "1.5".
        return s.substring(0, Math.min(8, s.length()));
    }

    protected synchronized void buildGoogleApiClient() {
        // The client uses this activity for both connection listeners; connect() then reports to
        // onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }
    /**
     * This method is to set Marker based on Latitude and Longitude
     */
    private void setMarker(LatLng latLng) {
        Log.e("responsee", "heree");
        if (mMap != null) {
            Log.e("MAPPPPPPPPPPPPP","HEREEEEEEEEEEEE" + mMap.toString());
            Log.i("Map is", "not Null");

            // The parameter shadows the latLng field, so this method never changes the ring centre
            // stored in that field.
            LatLng currentPosition = new LatLng(latLng.latitude, latLng.longitude);


            currentMarker = mMap.addMarker(new MarkerOptions().position(currentPosition)
                    .title("Current Location").draggable(true));
            // Centres the camera on the point, then animates the zoom to level 15.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));

            LatLng coordinate = new LatLng(currentPosition.latitude, currentPosition.longitude);
            CameraUpdate yourLocation = CameraUpdateFactory.newLatLng(coordinate);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
            mMap.moveCamera(yourLocation);
            mMap.animateCamera(zoom);



            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(currentPosition.latitude, currentPosition.longitude))
                    .radius(GEOFENCE_RADIUS_IN_METERS) // In meters
                    .strokeColor(Color.RED)
                    .strokeWidth(4);

            // The ring drawn here is the drag limit checked in onMarkerDragEnd.
            mMap.addCircle(circleOptions);

        } else {
            Log.i("Map is", "Null");
        }
    }
    /**
     * Receives the fused-provider fixes requested in onConnected; it ignores them, and the shown
     * values come only from locationCallBack and the drag handler.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    @Override
    public void onMarkerDrag(Marker marker) {
    }
    @Override
    public void onMarkerDragEnd(Marker marker) {
    }
    @Override
    public void onMarkerDragStart(Marker marker) {
    }
}
