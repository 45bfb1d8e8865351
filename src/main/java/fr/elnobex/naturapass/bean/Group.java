package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A group of an observation category, as the category tree lists it.
 */
public class Group implements Serializable {
    /**
     * Serializable, so a group can go into an Intent or Bundle as is.
     */
    public int id;
    public String text;
}
