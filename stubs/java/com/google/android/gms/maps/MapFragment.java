// Stand-in for the Google Maps fragment (Play services are not served; a renderer is not rebuilt):
// a plain coloured view whose taps reach the map's click listener as the point under the finger.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Taps map to the dp offset from the view centre (the centre gives 0,0), not a projected LatLng as
 * in the library.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFCFE3C8);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float density = v.getResources().getDisplayMetrics().density;
                    map.tap((event.getX() - v.getWidth() / 2f) / density, (event.getY() - v.getHeight() / 2f) / density);
                }
                return true;
            }
        });
        return view;
    }

    /** Hands the map on later, from the main looper, as the real fragment does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
