/*
 * Holds a calibre's int id and its name in public fields.
 */
package fr.elnobex.naturapass.bean;

public class Calibre {
    public int id;
    public String name;
}
