/*
 * Pairs an int id with a name, both public and unchecked.
 */
package fr.elnobex.naturapass.bean;

public class TypeDog {
    public int id;
    public String name;
}
