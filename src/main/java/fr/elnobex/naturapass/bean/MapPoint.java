/*
 * Plain holder of one latitude and longitude, both 0.0 until set; CircleShape keeps its center in
 * one.
 */
package fr.elnobex.naturapass.bean;

/**
 * A latitude/longitude pair of a shape's geometry.
 */
public class MapPoint {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
