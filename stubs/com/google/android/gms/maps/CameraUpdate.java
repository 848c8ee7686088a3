// Stand-in for Google Maps' CameraUpdate: a new target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    LatLng target;
    Float zoom;
}
