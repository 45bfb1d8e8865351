package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * A dog of the user's profile. sex is -1 when the server sent none; documents stays null when the
 * dog has no media.
 */
public class Dog {
    public int id;
    public String name;
    public TypeDog type;
    public BreedDog breedDog;
    public int sex;
    public String birthday;
    public String photo;
    /**
     * Media entries reuse the WeaponAlbum bean; test for null before iterating.
     */
    public ArrayList<WeaponAlbum> documents;
}
