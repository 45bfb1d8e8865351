/*
 * Holds one hunt's full state and carries it between screens, either as a Parcelable or, through
 * default Java serialization, as a Serializable. The private Parcel constructor and writeToParcel
 * walk the fields in one fixed order and must stay in step. copy overwrites every field from
 * another instance, so screens sharing this object see fresh data without swapping references.
 * Meeting coordinates stay text: the double setters turn numbers into text, and the Double getters
 * parse them back, falling to 0 on text that is not a number.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A hunt ("chasse", also called lounge or agenda). The subscriber fields describe the current
 * user's membership and are set when connected is true. Ids and the meeting place's coordinates
 * are kept as the text the server sends.
 */
public class MesLounges implements Parcelable, Serializable {
    /**
     * The hunt id alone is an int; the owner and subscriber ids are text, so compare those as
     * strings.
     */
    private int loungeId;
    private String loungeName;
    private String loungeTag;
    private String description;
    private String photo;
    /**
     * Owner fields and the meeting coordinates start as empty text rather than null, but their
     * setters still accept null.
     */
    private String ownerId = "";
    private String ownerFirstName = "";
    private String ownerLastName = "";
    private String ownerFullName = "";
    private String ownerUserTag = "";
    private String ownerUserPhoto = "";
    private boolean geoLocation;
    private String meetingAddress;
    /**
     * An unset coordinate is empty text, which the Double getters turn into 0, so an unknown place
     * reads as 0, 0.
     */
    private String meetingLat = "";
    private String meetingLon = "";
    /**
     * Both dates stay as text; nothing in this class parses, orders or checks them.
     */
    private String meetingDate;
    private String endDate;
    private int access;
    private int nbSubscribers;
    private int nbParticipants;
    private int nbAdmins;
    private int nbPending;
    /**
     * Gate for the subscriber fields below. When it is false, those fields keep whatever defaults
     * or values they hold, because nothing here clears them.
     */
    private boolean connected;
    private String subscriberId;
    private String subscriberFullName;
    private String subscriberuserTag;
    private String subscriberProfilePicture;
    private boolean subscriberQuiet;
    private boolean subscriberGeoLocation;
    private String subscriberPublicComment;
    /**
     * subscriberparticipation and participation are separate ints, and copy and both Parcel
     * methods carry each of them.
     */
    private int subscriberparticipation;
    /**
     * From a pending invitation (0) up to admin (3), as for groups; -1 while the current user is
     * not connected to the hunt.
     */
    private int subscriberAccess = -1;
    private int isAdmin;
    private int participation;
    /**
     * The only long field. It is parcelled with writeLong and readLong, and reading it as an int
     * would shift every later field.
     */
    private long updateTime;
    /**
     * The four allow values are ints, and they are parcelled and copied as ints rather than
     * booleans.
     */
    private int allowAdd;
    private int allowshow;
    private int allowAddChat;
    private int allowshowChat;

    /**
     * Leaves numbers at 0, booleans false and subscriberAccess at -1, with owner fields and
     * coordinates as empty text and other strings null.
     */
    public MesLounges() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private MesLounges(Parcel in) {
        // Each read must match the type and position of its write. A string read where an int was
        // written, or a skipped line, misreads every field after it.
        loungeId = in.readInt();
        loungeName = in.readString();
        loungeTag = in.readString();
        description = in.readString();
        photo = in.readString();
        ownerId = in.readString();
        ownerFirstName = in.readString();
        ownerLastName = in.readString();
        ownerFullName = in.readString();
        ownerUserTag = in.readString();
        ownerUserPhoto = in.readString();
        // Booleans travel as ints; only 1 reads as true, which matches the 1 or 0 that
        // writeToParcel writes.
        geoLocation = in.readInt() == 1;
        meetingAddress = in.readString();
        meetingLat = in.readString();
        meetingLon = in.readString();
        meetingDate = in.readString();
        endDate = in.readString();
        access = in.readInt();
        nbSubscribers = in.readInt();
        nbParticipants = in.readInt();
        nbAdmins = in.readInt();
        nbPending = in.readInt();
        connected = in.readInt() == 1;
        subscriberId = in.readString();
        subscriberFullName = in.readString();
        subscriberuserTag = in.readString();
        subscriberProfilePicture = in.readString();
        subscriberQuiet = in.readInt() == 1;
        subscriberGeoLocation = in.readInt() == 1;
        subscriberPublicComment = in.readString();
        subscriberparticipation = in.readInt();
        // The -1 default is overwritten by the parcelled value, so a -1 written by the sender
        // comes back as -1 rather than 0.
        subscriberAccess = in.readInt();
        isAdmin = in.readInt();
        participation = in.readInt();
        // Read as a long to match writeLong; it is the one 8-byte value in the sequence.
        updateTime = in.readLong();
        allowAdd = in.readInt();
        allowshow = in.readInt();
        allowAddChat = in.readInt();
        allowshowChat = in.readInt();
    }

    public int getLoungeId() {
        return loungeId;
    }

    public void setLoungeId(int loungeId) {
        this.loungeId = loungeId;
    }

    public String getLoungeName() {
        return loungeName;
    }

    public void setLoungeName(String loungeName) {
        this.loungeName = loungeName;
    }

    public String getLoungeTag() {
        return loungeTag;
    }

    public void setLoungeTag(String loungeTag) {
        this.loungeTag = loungeTag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return ownerLastName;
    }

    public void setOwnerLastName(String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    public String getOwnerUserPhoto() {
        return ownerUserPhoto;
    }

    public void setOwnerUserPhoto(String ownerUserPhoto) {
        this.ownerUserPhoto = ownerUserPhoto;
    }

    public boolean isGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(boolean geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getMeetingAddress() {
        return meetingAddress;
    }

    public void setMeetingAddress(String meetingAddress) {
        this.meetingAddress = meetingAddress;
    }

    public String getMeetingLat() {
        return meetingLat;
    }

    public void setMeetingLat(String meetingLat) {
        this.meetingLat = meetingLat;
    }

    /**
     * String.valueOf writes Java's double text: 45.5 becomes "45.5" and 0.0001 becomes "1.0E-4",
     * and Double.parseDouble reads both forms back.
     */
    public void setMeetingLat(double meetingLat) {
        this.meetingLat = String.valueOf(meetingLat);
    }

    /**
     * 0 when no meeting place is known or its text is not a number.
     */
    public double getMeetingLatDouble() {
        // Parses on every call, with no caching: "45.75" gives 45.75, while "" or "abc" give 0.
        return toDouble(meetingLat);
    }

    public String getMeetingLon() {
        return meetingLon;
    }

    public void setMeetingLon(String meetingLon) {
        this.meetingLon = meetingLon;
    }

    public void setMeetingLon(double meetingLon) {
        // Same conversion as the latitude: -1.25 is stored as the text "-1.25".
        this.meetingLon = String.valueOf(meetingLon);
    }

    public double getMeetingLonDouble() {
        // Parsed like the latitude, so text that is not a number gives 0, which cannot be told
        // apart from a real 0 longitude.
        return toDouble(meetingLon);
    }

    public String getMeetingDate() {
        return meetingDate;
    }

    public void setMeetingDate(String meetingDate) {
        this.meetingDate = meetingDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public int getNbSubscribers() {
        return nbSubscribers;
    }

    public void setNbSubscribers(int nbSubscribers) {
        this.nbSubscribers = nbSubscribers;
    }

    public int getNbParticipants() {
        return nbParticipants;
    }

    public void setNbParticipants(int nbParticipants) {
        this.nbParticipants = nbParticipants;
    }

    public int getNbAdmins() {
        return nbAdmins;
    }

    public void setNbAdmins(int nbAdmins) {
        this.nbAdmins = nbAdmins;
    }

    public int getNbPending() {
        return nbPending;
    }

    public void setNbPending(int nbPending) {
        this.nbPending = nbPending;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberFullName() {
        return subscriberFullName;
    }

    public void setSubscriberFullName(String subscriberFullName) {
        this.subscriberFullName = subscriberFullName;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public String getSubscriberProfilePicture() {
        return subscriberProfilePicture;
    }

    public void setSubscriberProfilePicture(String subscriberProfilePicture) {
        this.subscriberProfilePicture = subscriberProfilePicture;
    }

    public boolean isSubscriberQuiet() {
        return subscriberQuiet;
    }

    public void setSubscriberQuiet(boolean subscriberQuiet) {
        this.subscriberQuiet = subscriberQuiet;
    }

    public boolean isSubscriberGeoLocation() {
        return subscriberGeoLocation;
    }

    public void setSubscriberGeoLocation(boolean subscriberGeoLocation) {
        this.subscriberGeoLocation = subscriberGeoLocation;
    }

    public String getSubscriberPublicComment() {
        return subscriberPublicComment;
    }

    public void setSubscriberPublicComment(String subscriberPublicComment) {
        this.subscriberPublicComment = subscriberPublicComment;
    }

    public int getSubscriberparticipation() {
        return subscriberparticipation;
    }

    public void setSubscriberparticipation(int subscriberparticipation) {
        this.subscriberparticipation = subscriberparticipation;
    }

    public int getSubscriberAccess() {
        return subscriberAccess;
    }

    public void setSubscriberAccess(int subscriberAccess) {
        this.subscriberAccess = subscriberAccess;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(int allowAdd) {
        this.allowAdd = allowAdd;
    }

    public int getAllowshow() {
        return allowshow;
    }

    public void setAllowshow(int allowshow) {
        this.allowshow = allowshow;
    }

    public int getAllowAddChat() {
        return allowAddChat;
    }

    public void setAllowAddChat(int allowAddChat) {
        this.allowAddChat = allowAddChat;
    }

    public int getAllowshowChat() {
        return allowshowChat;
    }

    public void setAllowshowChat(int allowshowChat) {
        this.allowshowChat = allowshowChat;
    }

    /**
     * Takes every value of the given hunt, so that screens holding this object see the hunt as
     * the server returned it after an update.
     */
    public void copy(MesLounges lounge) {
        // Assigns field by field, so a new field needs a line here as well as in both Parcel
        // methods; otherwise this object keeps its old value for it.
        loungeId = lounge.loungeId;
        loungeName = lounge.loungeName;
        loungeTag = lounge.loungeTag;
        description = lounge.description;
        photo = lounge.photo;
        // Strings are immutable, so sharing the source's references needs no deep copy.
        ownerId = lounge.ownerId;
        ownerFirstName = lounge.ownerFirstName;
        ownerLastName = lounge.ownerLastName;
        ownerFullName = lounge.ownerFullName;
        ownerUserTag = lounge.ownerUserTag;
        ownerUserPhoto = lounge.ownerUserPhoto;
        geoLocation = lounge.geoLocation;
        meetingAddress = lounge.meetingAddress;
        meetingLat = lounge.meetingLat;
        meetingLon = lounge.meetingLon;
        meetingDate = lounge.meetingDate;
        endDate = lounge.endDate;
        access = lounge.access;
        nbSubscribers = lounge.nbSubscribers;
        nbParticipants = lounge.nbParticipants;
        nbAdmins = lounge.nbAdmins;
        nbPending = lounge.nbPending;
        // Membership comes across as is: a source that is not connected passes its subscriber
        // values over ours, such as subscriberAccess -1.
        connected = lounge.connected;
        subscriberId = lounge.subscriberId;
        subscriberFullName = lounge.subscriberFullName;
        subscriberuserTag = lounge.subscriberuserTag;
        subscriberProfilePicture = lounge.subscriberProfilePicture;
        subscriberQuiet = lounge.subscriberQuiet;
        subscriberGeoLocation = lounge.subscriberGeoLocation;
        subscriberPublicComment = lounge.subscriberPublicComment;
        subscriberparticipation = lounge.subscriberparticipation;
        subscriberAccess = lounge.subscriberAccess;
        isAdmin = lounge.isAdmin;
        participation = lounge.participation;
        // updateTime is copied too, so it reflects the source, not the moment copy ran.
        updateTime = lounge.updateTime;
        allowAdd = lounge.allowAdd;
        allowshow = lounge.allowshow;
        allowAddChat = lounge.allowAddChat;
        allowshowChat = lounge.allowshowChat;
    }

    /**
     * Catches only NumberFormatException, the outcome for empty or non-numeric text such as "" or
     * "N/A", and maps it to 0. As a result, a parsed "0" and a failure give the same value.
     */
    private static double toDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the exact order the private constructor reads. Moving or adding a write here
        // alone corrupts every value read after it.
        dest.writeInt(loungeId);
        dest.writeString(loungeName);
        dest.writeString(loungeTag);
        dest.writeString(description);
        dest.writeString(photo);
        dest.writeString(ownerId);
        dest.writeString(ownerFirstName);
        dest.writeString(ownerLastName);
        dest.writeString(ownerFullName);
        dest.writeString(ownerUserTag);
        dest.writeString(ownerUserPhoto);
        // Booleans are sent as 1 or 0 ints, because the constructor maps only 1 back to true.
        dest.writeInt(geoLocation ? 1 : 0);
        dest.writeString(meetingAddress);
        dest.writeString(meetingLat);
        dest.writeString(meetingLon);
        dest.writeString(meetingDate);
        dest.writeString(endDate);
        dest.writeInt(access);
        dest.writeInt(nbSubscribers);
        dest.writeInt(nbParticipants);
        dest.writeInt(nbAdmins);
        dest.writeInt(nbPending);
        dest.writeInt(connected ? 1 : 0);
        dest.writeString(subscriberId);
        dest.writeString(subscriberFullName);
        dest.writeString(subscriberuserTag);
        dest.writeString(subscriberProfilePicture);
        dest.writeInt(subscriberQuiet ? 1 : 0);
        dest.writeInt(subscriberGeoLocation ? 1 : 0);
        dest.writeString(subscriberPublicComment);
        dest.writeInt(subscriberparticipation);
        // Written whatever connected holds, so a -1 survives the round trip.
        dest.writeInt(subscriberAccess);
        dest.writeInt(isAdmin);
        dest.writeInt(participation);
        // writeLong keeps the full 64-bit value; writing it as an int would cut it and shift the
        // reads after it.
        dest.writeLong(updateTime);
        dest.writeInt(allowAdd);
        dest.writeInt(allowshow);
        dest.writeInt(allowAddChat);
        dest.writeInt(allowshowChat);
    }

    /**
     * The platform looks up this public static field by name to rebuild instances.
     * createFromParcel goes through the private constructor, the only path from a Parcel.
     */
    public static final Parcelable.Creator<MesLounges> CREATOR = new Parcelable.Creator<MesLounges>() {
        @Override
        public MesLounges createFromParcel(Parcel in) {
            return new MesLounges(in);
        }

        @Override
        public MesLounges[] newArray(int size) {
            // Returns an array of nulls of the requested size for the platform to fill.
            return new MesLounges[size];
        }
    };
}
