/*
 * Carries one card label, with its choices and the user's answer, between Android components as a
 * Parcelable. A Parcel holds no field names, so the private constructor must read the fields in
 * exactly the order and types that writeToParcel writes them, and CREATOR is how the framework
 * calls that constructor.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A label of an observation card and the value the user gave it. type tells which value field
 * is used: 10 valueInt, 11 valueReal, 20/21/22 valueLong (a date, an hour or both, in
 * milliseconds), the others valueText (comma-separated for several choices).
 */
public class ObservationCardDetail implements Parcelable {
    public int id;
    public int type;
    public int required;
    public String name;
    public ArrayList<CardContent> contents = new ArrayList<>();
    public int valueInt;
    public double valueReal;
    public long valueLong;
    public String valueText;
    public boolean isChecked = false;

    public ObservationCardDetail() {
    }

    private ObservationCardDetail(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        required = in.readInt();
        name = in.readString();
        // A contents list written as null comes back null here, replacing the empty default;
        // otherwise each entry is rebuilt through CardContent.CREATOR.
        contents = in.createTypedArrayList(CardContent.CREATOR);
        valueInt = in.readInt();
        valueReal = in.readDouble();
        valueLong = in.readLong();
        valueText = in.readString();
        // The flag travels as an int, 1 for true, so any other value read back gives false.
        isChecked = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(required);
        dest.writeString(name);
        dest.writeTypedList(contents);
        dest.writeInt(valueInt);
        dest.writeDouble(valueReal);
        dest.writeLong(valueLong);
        dest.writeString(valueText);
        dest.writeInt(isChecked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Parcelable.Creator<ObservationCardDetail> CREATOR = new Parcelable.Creator<ObservationCardDetail>() {
        @Override
        public ObservationCardDetail createFromParcel(Parcel in) {
            return new ObservationCardDetail(in);
        }

        @Override
        public ObservationCardDetail[] newArray(int size) {
            return new ObservationCardDetail[size];
        }
    };
}
