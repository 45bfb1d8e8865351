package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document or media file, either picked on the phone (id is the MediaStore id, data the local
 * path) or received from the server (id is "", id_server the server id, data the server path).
 * mediaType is a MediaStore media type as text: "1" image, "3" video, "0" other files.
 */
public class WeaponAlbum implements Parcelable {
    /**
     * "" for a file from the server, so test it with isEmpty rather than against null.
     */
    public String id;
    public String id_server;
    public String data;
    public String dateAdd;
    public String mediaType;
    /**
     * Keeps the field's name, mineType, as it stands.
     */
    public String mineType;
    public String title;
    public boolean selected = false;

    public WeaponAlbum() {
    }

    /**
     * Same field order as writeToParcel; the two must change together.
     */
    private WeaponAlbum(Parcel in) {
        id = in.readString();
        id_server = in.readString();
        data = in.readString();
        dateAdd = in.readString();
        mediaType = in.readString();
        mineType = in.readString();
        title = in.readString();
        // selected travels as the int 1 or 0.
        selected = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(id_server);
        dest.writeString(data);
        dest.writeString(dateAdd);
        dest.writeString(mediaType);
        dest.writeString(mineType);
        dest.writeString(title);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WeaponAlbum> CREATOR = new Parcelable.Creator<WeaponAlbum>() {
        @Override
        public WeaponAlbum createFromParcel(Parcel in) {
            return new WeaponAlbum(in);
        }

        @Override
        public WeaponAlbum[] newArray(int size) {
            return new WeaponAlbum[size];
        }
    };
}
