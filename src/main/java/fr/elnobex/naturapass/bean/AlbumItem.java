/*
 * Serializable album record; id defaults to -1 and selected to false until they are set.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class AlbumItem implements Serializable {
    public int id = -1;
    public int ownerId;
    public int groupId;
    public String name;
    public String created;
    public String updated;
    public boolean selected = false;
    public int type;
}
