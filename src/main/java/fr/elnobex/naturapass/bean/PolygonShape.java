/*
 * A map shape whose geometry is an ordered MapPoint list; the constructor fixes type to
 * TYPE_POLYGON.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolygonShape extends Shape {
    private ArrayList<MapPoint> paths = new ArrayList<>();

    public PolygonShape() {
        type = TYPE_POLYGON;
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }
}
