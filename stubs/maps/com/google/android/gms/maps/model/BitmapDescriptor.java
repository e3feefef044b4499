/* Stand-in for Google Maps (no registry here serves it): only the members this app calls. */
package com.google.android.gms.maps.model;

/** A default marker of one hue. */
public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
