/*
 * A map shape whose geometry is an ordered MapPoint list; the constructor fixes type to
 * TYPE_POLYLINE.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolylineShape extends Shape {
    private ArrayList<MapPoint> paths = new ArrayList<>();

    public PolylineShape() {
        type = TYPE_POLYLINE;
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }
}
