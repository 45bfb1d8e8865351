/*
 * A dog breed as Dog.breedDog refers to it: an int id and a name.
 */
package fr.elnobex.naturapass.bean;

public class BreedDog {
    public int id;
    public String name;
}
