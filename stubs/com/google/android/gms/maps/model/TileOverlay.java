/*
 * Stand-in of Google Maps (com.google.android.gms.maps) for this build: the served SDK is built on
 * AndroidX and renders through Google Play services, which these machines lack. It renders nothing;
 * a tile overlay that a GoogleMap holds in its list of tile overlays until it is removed or the
 * map cleared. As nothing is drawn, no tile is ever fetched or cached.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {

    private final GoogleMap map;
    private final TileProvider tileProvider;
    private float zIndex;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Drops the cached tiles; this stand-in caches none. */
    public void clearTileCache() {
    }

    public void remove() {
        map.getTileOverlays().remove(this);
    }
}
