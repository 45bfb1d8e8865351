/*
 * Stand-in of Google Maps (com.google.android.gms.maps) for this build: the served SDK is built on
 * AndroidX and renders through Google Play services, which these machines lack. It renders nothing;
 * a camera move, made by CameraUpdateFactory: either a whole new camera position, or a new target
 * and/or zoom that keep the rest of the current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The whole new position, or null. */
    private final CameraPosition position;
    /** The new target, or null to keep the current one. */
    private final LatLng target;
    /** The new zoom, or NaN to keep the current one. */
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
