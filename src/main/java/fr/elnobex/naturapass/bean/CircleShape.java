/*
 * A circle map shape: the constructor sets Shape's type tag to the circle value, and center plus
 * radius give its geometry.
 */
package fr.elnobex.naturapass.bean;

public class CircleShape extends Shape {
    private MapPoint center;
    /**
     * In metres, as the server sends it.
     */
    private double radius;

    public CircleShape() {
        // Lets code holding a plain Shape recognise a circle.
        type = TYPE_CIRCLE;
    }

    public MapPoint getCenter() {
        return center;
    }

    public void setCenter(MapPoint center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
