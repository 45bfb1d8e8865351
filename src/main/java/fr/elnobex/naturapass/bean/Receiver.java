package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A receiver an observation can be shared with.
 */
public class Receiver implements Serializable {
    /**
     * Serializable because PublicationFavorite parcels its receivers with writeSerializable.
     */
    public int id;
    public String name;
}
