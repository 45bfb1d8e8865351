package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * The bounds are the corner points as the server sends them.
 */
public class RectangleShape extends Shape {
    /**
     * Kept in the order they were set. setBounds replaces the list itself, not its contents.
     */
    private ArrayList<MapPoint> bounds = new ArrayList<>();

    public RectangleShape() {
        type = TYPE_RECTANGLE;
    }

    public ArrayList<MapPoint> getBounds() {
        return bounds;
    }

    public void setBounds(ArrayList<MapPoint> bounds) {
        this.bounds = bounds;
    }
}
