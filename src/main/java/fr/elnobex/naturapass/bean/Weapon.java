package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * A weapon of the user's profile. type is -1 when the server sent none; documents stays null when
 * the weapon has no media.
 */
public class Weapon {
    public int id;
    public String name;
    public int type;
    public Calibre calibre;
    public Brand brand;
    public String photo;
    /**
     * null, not empty, when there is no media; check before iterating.
     */
    public ArrayList<WeaponAlbum> documents;
}
