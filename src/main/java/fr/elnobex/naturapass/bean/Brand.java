/*
 * Holds a brand's int id and its name in public fields, with no logic.
 */
package fr.elnobex.naturapass.bean;

public class Brand {
    public int id;
    public String name;
}
