/*
 * Serializable record of one album detail entry: id, name, URLs, singer, owner and owner photo.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class AlbumDetailItem implements Serializable {
    public int id;
    public String name;
    public String url;
    public String thumb;
    public String singer;
    public int owner;
    public String owner_photo;
}
