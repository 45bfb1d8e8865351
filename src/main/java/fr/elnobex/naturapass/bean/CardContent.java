/*
 * Moves one card choice between components through a Parcel, writing id, name and selection in one
 * fixed order that the private constructor reads back.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a card label with a list of values; selected is the choice state on screen.
 */
public class CardContent implements Parcelable {
    public int id;
    public String name;
    public boolean selected = false;

    public CardContent() {
    }

    /**
     * Reads in writeToParcel's order; a field added to one method must go at the same place in the
     * other.
     */
    private CardContent(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // selected travels as 1 or 0, and any other int reads back as false.
        selected = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CardContent> CREATOR = new Parcelable.Creator<CardContent>() {
        @Override
        public CardContent createFromParcel(Parcel in) {
            return new CardContent(in);
        }

        @Override
        public CardContent[] newArray(int size) {
            return new CardContent[size];
        }
    };
}
