/*
 * Passes one saved publication model between Android components as a Parcelable. The private
 * constructor reads the fields in exactly the order and types that writeToParcel writes them, so
 * adding or moving a field means changing both in step. The id lists and attachments stay as raw
 * text here, and receivers is the one field sent through Java serialization, because Receiver is
 * Serializable rather than Parcelable.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A saved publication model ("favori"): its legend, sharing, colour id and observation. Hunts and
 * groups are comma-separated ids ("12,15"), shareUsers comma-separated "id_name" items, and
 * attachments the observation's attachments as JSON text. animal is -1 when none is set.
 */
public class PublicationFavorite implements Parcelable {
    public int id;
    public int userId;
    public String name;
    public String legend;
    public int share;
    public int color;
    public String hunts;
    public String groups;
    public String shareUsers;
    public int category_id;
    public int card_id;
    public String category_tree;
    public int specific;
    /**
     * Written and read as a plain int, so -1 also survives a round trip through the parcel.
     */
    public int animal = -1;
    public String attachments;
    public ArrayList<Receiver> receivers = new ArrayList<>();
    public int defaultTree;
    public long updateTime;

    public PublicationFavorite() {
    }

    private PublicationFavorite(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        name = in.readString();
        legend = in.readString();
        share = in.readInt();
        color = in.readInt();
        hunts = in.readString();
        groups = in.readString();
        shareUsers = in.readString();
        category_id = in.readInt();
        card_id = in.readInt();
        category_tree = in.readString();
        specific = in.readInt();
        animal = in.readInt();
        attachments = in.readString();
        // readSerializable returns an Object, so this cast only holds because writeToParcel wrote
        // receivers with writeSerializable; a null list written there comes back null, replacing
        // the empty default.
        receivers = (ArrayList<Receiver>) in.readSerializable();
        defaultTree = in.readInt();
        // updateTime goes last as a long, matching the last write in writeToParcel.
        updateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(legend);
        dest.writeInt(share);
        dest.writeInt(color);
        dest.writeString(hunts);
        dest.writeString(groups);
        dest.writeString(shareUsers);
        dest.writeInt(category_id);
        dest.writeInt(card_id);
        dest.writeString(category_tree);
        dest.writeInt(specific);
        dest.writeInt(animal);
        dest.writeString(attachments);
        dest.writeSerializable(receivers);
        dest.writeInt(defaultTree);
        dest.writeLong(updateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PublicationFavorite> CREATOR = new Parcelable.Creator<PublicationFavorite>() {
        @Override
        public PublicationFavorite createFromParcel(Parcel in) {
            return new PublicationFavorite(in);
        }

        @Override
        public PublicationFavorite[] newArray(int size) {
            return new PublicationFavorite[size];
        }
    };
}
