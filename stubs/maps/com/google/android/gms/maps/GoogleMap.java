/* Stand-in for Google Maps (no registry here serves it): only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps what is put on it: the markers and the last camera move. */
public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraUpdate camera;

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Nothing is drawn, so the padding changes nothing here.
    }
}
