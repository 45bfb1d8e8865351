/*
 * Shared base for map points, holding an id, coordinates, zoom level, owning user, created and
 * updated times, and a type code from the TYPE_ constants. It is Serializable but not Parcelable.
 * A Parcelable subclass such as AvisDeces calls writeMapPoint and readMapPoint to handle these
 * fields, and the subclass sets the type itself.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;

import java.io.Serializable;

public class BaseMapPoint implements Serializable {
    /**
     * Type codes 0 to 4 that are stored in type; AvisDeces uses TYPE_AVIS_DECES.
     */
    public static final int TYPE_DEFUNT = 0;
    public static final int TYPE_GRAVE = 1;
    public static final int TYPE_PUBLICATION = 2;
    public static final int TYPE_SIGNALEMENT = 3;
    public static final int TYPE_AVIS_DECES = 4;

    protected double lat;
    protected double lon;
    protected String id;
    private float zoomlevel;
    protected int userId;
    protected long updated;
    protected long created;
    /**
     * There is no setter, so only subclasses or code in the same package assign it.
     */
    protected int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getZoomlevel() {
        return zoomlevel;
    }

    public void setZoomlevel(float zoomlevel) {
        this.zoomlevel = zoomlevel;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public long getUpdatedTime() {
        return updated;
    }

    public void setUpdatedTime(final long updated) {
        this.updated = updated;
    }

    public long getCreatedTime() {
        return created;
    }

    public void setCreatedTime(final long created) {
        this.created = created;
    }

    public int getType() {
        return type;
    }

    /** For a Parcelable subclass: writes the map point's id, place, zoom, user and times. */
    protected void writeMapPoint(Parcel dest) {
        // This write order is the order readMapPoint depends on; type is not included.
        dest.writeString(id);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeFloat(zoomlevel);
        dest.writeInt(userId);
        dest.writeLong(updated);
        dest.writeLong(created);
    }

    /** Reads back, in the same order, what writeMapPoint wrote. */
    protected void readMapPoint(Parcel in) {
        id = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        zoomlevel = in.readFloat();
        userId = in.readInt();
        updated = in.readLong();
        created = in.readLong();
    }
}
