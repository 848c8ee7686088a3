// Stand-in for Google Maps' SupportMapFragment: a blank view; the GoogleMap it hands over keeps the map's state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    final GoogleMap map = new GoogleMap();
    final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view here; the real fragment shows the map.
        return new View(inflater.getContext());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null)
            deliver();
    }

    void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                while (!pending.isEmpty())
                    pending.remove(0).onMapReady(map);
            }
        });
    }
}
