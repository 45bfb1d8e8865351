/*
 * Wraps one marker for Google Maps marker clustering. The ClusterItem position is built once in
 * the constructor from latitude and longitude, and the id and picto are fixed at creation, while
 * the bitmap stays replaceable through setBitmap.
 */
package fr.elnobex.naturapass.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class SimpleItem implements ClusterItem {

    private final LatLng mPosition;
    private final String id;
    private final String picto;
    private Bitmap bitmap;

    public SimpleItem(double lat, double lng, String id, Bitmap bitmap, String picto) {
        mPosition = new LatLng(lat, lng);
        this.id = id;
        this.bitmap = bitmap;
        this.picto = picto;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public String getId() {
        return id;
    }

    public String getPicto() {
        return picto;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
