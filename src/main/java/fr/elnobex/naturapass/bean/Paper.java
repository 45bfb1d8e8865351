package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A paper of the user's profile. type tells which of name and text are locked on the edit screen,
 * deletable is 1 when the server allows removing it. documents stays null when the paper has no
 * media.
 */
public class Paper implements Parcelable {
    public int id;
    public String name;
    public String text;
    public int type;
    public String title;
    public int deletable;
    public ArrayList<WeaponAlbum> documents;

    public Paper() {
    }

    /**
     * Same field order as writeToParcel; the two must change together.
     */
    private Paper(Parcel in) {
        id = in.readInt();
        name = in.readString();
        text = in.readString();
        type = in.readInt();
        title = in.readString();
        deletable = in.readInt();
        // A null documents list is written as null by writeTypedList and read back as null, so "no
        // media" stays null and never becomes an empty list.
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeInt(deletable);
        dest.writeTypedList(documents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
