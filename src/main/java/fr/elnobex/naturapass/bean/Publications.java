/*
 * Holds one map publication: post text, like and unlike counts, position strings, media and owner
 * details, the groups, hunts and users it is shared with, comments, observations and a processing
 * status. It extends BaseMapPoint with its type set to the publication kind, so it can sit among
 * other map points. It implements Parcelable so it can travel in a Parcel; writeToParcel and the
 * private Parcel constructor must keep the same field order. Helper getters turn the share lists
 * into id arrays or joined strings, the status getters map statusNumber to French labels, and
 * compareTo orders publications by numeric postId.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Publications extends BaseMapPoint implements Parcelable, Comparable<Publications> {
    public static final String AGENDA_TYPE = "AGENDA_TYPE";
    public static final String GROUP_TYPE = "GROUP_TYPE";
    /**
     * PHOTO_TYPE and VIDEO_TYPE are numeric codes held as String constants, so comparing them with
     * another String needs equals rather than ==.
     */
    public static final String PHOTO_TYPE = "100";
    public static final String VIDEO_TYPE = "101";

    /**
     * Status codes are distinct powers of two (1, 2, 4, 8, 16); getStatusText and
     * getStatusShortText switch on these constants, so a new code needs a case in both.
     */
    public static final int DEPOT_STATUS = 8;
    public static final int ECDT_STATUS = 2;
    public static final int NNRC_STATUS = 16;
    public static final int NON_TRAITE_STATUS = 4;

    public static final int TRAITE_STATUS = 1;
    /**
     * Zero lies outside the power-of-two codes; getStatusText leaves its cached label unchanged
     * for it, and getStatusShortText falls back to "Non-traités".
     */
    public static final int UNKNOW_STATUS = 0;
    private String postId;
    private String content;
    private int likesCount;
    private int unLikesCount;
    private String created;
    /**
     * The geolocation flag is a String that defaults to the text "false", not a boolean, and it is
     * parcelled as a string.
     */
    private String geolocation = "false";
    private String lati;
    private String longi;
    private String altitude;
    private String address;
    private String MediaId;
    private String MediaName;
    /**
     * MediaType starts as an empty string, so a freshly built object returns "" rather than null
     * before setMediaType is called; a Parcel can still restore a null.
     */
    private String MediaType = "";
    private String MediaState;
    private String MediaPath;
    private String MediaCreated2;
    private String MediaUpdated;
    /**
     * ShareName defaults to the text "0" and is exposed through getShare and setShare.
     */
    private String ShareName = "0";
    private String OwnerId;
    private String OwnerFirstName;
    private String OwnerLastName;
    private String OwnerProfilePicture;
    private String OwnerUserTag;
    private String markerPicto;
    private String markerPhoto;
    private int totalComments;
    /**
     * The list fields start as empty lists, so the id helpers and the Parcel constructor's
     * readTypedList calls can use them straight away; the setters store whatever list reference
     * the caller passes, including null.
     */
    private ArrayList<MesGroupItem> groupes = new ArrayList<>();
    private ArrayList<MesLounges> hunts = new ArrayList<>();
    private ArrayList<ShareUser> users = new ArrayList<>();
    private boolean reported;
    private String legend;
    private String tag;
    private ArrayList<Observation> observation = new ArrayList<>();
    private ColorItem color;
    private long updatedTime;
    private float zoomlevel;
    private ArrayList<Comments> commentList = new ArrayList<>();
    /**
     * Both flags are package-visible and are left out of writeToParcel, so a copy rebuilt from a
     * Parcel has both set to false.
     */
    boolean isUserLike;
    boolean isUserUnlike;
    /**
     * statusNumber starts at NON_TRAITE_STATUS and statusText starts at the matching label, so a
     * new object reads as "Non-traités".
     */
    private int statusNumber = NON_TRAITE_STATUS;
    private String statusText = "Non-traités";
    private String statusShortText = "Non-traités";

    public String getLati() {
        return lati;
    }

    public void setLati(String lati) {
        this.lati = lati;
    }

    public String getLongi() {
        return longi;
    }

    public void setLongi(String longi) {
        this.longi = longi;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isUserLike() {
        return isUserLike;
    }

    public void setIsUserlike(boolean isUserLike) {
        this.isUserLike = isUserLike;
    }

    public boolean isUserUnlike() {
        return isUserUnlike;
    }

    public void setIsUserUnlike(boolean isUserUnlike) {
        this.isUserUnlike = isUserUnlike;
    }

    /**
     * Only this no-argument constructor sets type to TYPE_PUBLICATION; the Parcel constructor
     * takes type from the parcel instead.
     */
    public Publications() {
        super();
        type = BaseMapPoint.TYPE_PUBLICATION;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getUnLikesCount() {
        return unLikesCount;
    }

    public void setUnLikesCount(int unLikesCount) {
        this.unLikesCount = unLikesCount;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getGeoLoc() {
        return geolocation;
    }

    public void setGeoLoc(String geolocation) {
        this.geolocation = geolocation;
    }

    public int getTotalcomments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String mediaId) {
        MediaId = mediaId;
    }

    public String getMediaName() {
        return MediaName;
    }

    public void setMediaName(String mediaName) {
        MediaName = mediaName;
    }

    public String getMediaType() {
        return MediaType;
    }

    public void setMediaType(String mediaType) {
        MediaType = mediaType;
    }

    public String getMediaState() {
        return MediaState;
    }

    public void setMediaState(String mediaState) {
        MediaState = mediaState;
    }

    public String getMediaPath() {
        return MediaPath;
    }

    public void setMediaPath(String mediaPath) {
        MediaPath = mediaPath;
    }

    public String getMediaCreated() {
        return MediaCreated2;
    }

    public void setMediaCreated(String mediaCreated) {
        MediaCreated2 = mediaCreated;
    }

    public String getMediaUpdated() {
        return MediaUpdated;
    }

    public void setMediaUpdated(String mediaUpdated) {
        MediaUpdated = mediaUpdated;
    }

    public String getShare() {
        return ShareName;
    }

    public void setShare(String share) {
        ShareName = share;
    }

    public String getOwnerId() {
        return OwnerId;
    }

    public void setOwnerId(String ownerId) {
        OwnerId = ownerId;
    }

    public String getOwnerFirstName() {
        return OwnerFirstName;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        OwnerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return OwnerLastName;
    }

    public void setOwnerLastName(String ownerLastName) {
        OwnerLastName = ownerLastName;
    }

    public String getOwnerProfilePicture() {
        return OwnerProfilePicture;
    }

    public void setOwnerProfilePicture(String ownerProfilePicture) {
        OwnerProfilePicture = ownerProfilePicture;
    }

    public String getOwnerUserTag() {
        return OwnerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        OwnerUserTag = ownerUserTag;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMarkerPicto() {
        return markerPicto;
    }

    public void setMarkerPicto(String markerPicto) {
        this.markerPicto = markerPicto;
    }

    public String getMarkerPhoto() {
        return markerPhoto;
    }

    public void setMarkerPhoto(String markerPhoto) {
        this.markerPhoto = markerPhoto;
    }

    /**
     * Builds an array sized to hunts and fills it with one String.valueOf(getLoungeId()) per hunt,
     * in list order; an empty hunts list gives an empty array.
     */
    public String[] getHuntIDs() {
        String[] hunIds = new String[hunts.size()];
        for (int i = 0; i < hunIds.length; i++) {
            hunIds[i] = String.valueOf(hunts.get(i).getLoungeId());
        }
        return hunIds;
    }

    /**
     * Each entry joins a user's id and name with an underscore, so id 7 and name "guest" give
     * "7_guest". The result is a new list, so changing it does not touch users.
     */
    public ArrayList<String> getUserIDs() {
        ArrayList<String> userIDs = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            userIDs.add((users.get(i).id + "_" + users.get(i).name));
        }

        return userIDs;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes what the id helpers and
     * writeToParcel see.
     */
    public ArrayList<MesLounges> getHunts() {
        return hunts;
    }

    public ArrayList<MesGroupItem> getGroupes() {
        return groupes;
    }

    public void setGroupes(ArrayList<MesGroupItem> groupes) {
        this.groupes = groupes;
    }

    public void setHunts(ArrayList<MesLounges> hunts) {
        this.hunts = hunts;
    }

    public ArrayList<ShareUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<ShareUser> users) {
        this.users = users;
    }

    /**
     * Does the same as getHuntIDs, but over groupes and getGroupID.
     */
    public String[] getGroupIDs() {
        String[] groupIds = new String[groupes.size()];
        for (int i = 0; i < groupIds.length; i++) {
            groupIds[i] = String.valueOf(groupes.get(i).getGroupID());
        }
        return groupIds;
    }

    /**
     * Appends a comma after every id except the last, so there is no trailing separator: ids 3 and
     * 5 give "3,5", a single id gives "3", and an empty list gives "".
     */
    public String getStringGroupIDs() {
        String groupIds = "";
        int groupesSize = groupes.size();
        for (int i = 0; i < groupesSize; i++) {
            if (i == groupesSize - 1)
                groupIds += groupes.get(i).getGroupID();
            else
                groupIds += groupes.get(i).getGroupID() + ",";
        }
        return groupIds;
    }

    /**
     * Uses the same joining as getStringGroupIDs but wraps each id in square brackets, so ids 3
     * and 5 give "[3],[5]".
     */
    public String getStringGroupIDsWithQuote() {
        String groupIds = "";
        int groupesSize = groupes.size();
        for (int i = 0; i < groupesSize; i++) {
            if (i == groupesSize - 1)
                groupIds += "[" + groupes.get(i).getGroupID() + "]";
            else
                groupIds += "[" + groupes.get(i).getGroupID() + "],";
        }
        return groupIds;
    }

    /**
     * Joins the lounge ids with commas in the same way as getStringGroupIDs, giving "" for no
     * hunts.
     */
    public String getStringHuntIDs() {
        String huntIDs = "";
        int huntsSize = hunts.size();
        for (int i = 0; i < huntsSize; i++) {
            if (i == huntsSize - 1)
                huntIDs += hunts.get(i).getLoungeId();
            else
                huntIDs += hunts.get(i).getLoungeId() + ",";
        }
        return huntIDs;
    }

    /**
     * Wraps each lounge id in brackets, so lounge ids 4 and 6 give "[4],[6]".
     */
    public String getStringHuntIDsWithQuote() {
        String huntIDs = "";
        int huntsSize = hunts.size();
        for (int i = 0; i < huntsSize; i++) {
            if (i == huntsSize - 1)
                huntIDs += "[" + hunts.get(i).getLoungeId() + "]";
            else
                huntIDs += "[" + hunts.get(i).getLoungeId() + "],";
        }
        return huntIDs;
    }

    /**
     * Uses only each user's id, unlike getUserIDs, which also adds the name; ids 7 and 9 give
     * "[7],[9]".
     */
    public String getStringUserIDsWithQuote() {
        String userIDs = "";
        int usersSize = users.size();
        for (int i = 0; i < usersSize; i++) {
            if (i == usersSize - 1)
                userIDs += "[" + users.get(i).id + "]";
            else
                userIDs += "[" + users.get(i).id + "],";
        }
        return userIDs;
    }

    public ArrayList<Comments> getComments() {
        return commentList;
    }

    public ArrayList<Observation> getObservation() {
        return observation;
    }

    public void setObservation(ArrayList<Observation> observation) {
        this.observation = observation;
    }

    /**
     * When the current comment list is empty, the given comments are copied into the existing list
     * object. Otherwise the field is replaced by the argument itself, so later changes to that
     * argument show through getComments. A null argument makes addAll throw NullPointerException
     * in the copy branch, but it is stored as is in the other branch.
     */
    public void setComments(ArrayList<Comments> comments) {
        if ((commentList.size()) == 0)
            this.commentList.addAll(comments);
        else
            this.commentList = comments;
    }

    public ColorItem getColor() {
        return color;
    }

    public void setColor(ColorItem color) {
        this.color = color;
    }

    /**
     * updatedTime and zoomlevel override the BaseMapPoint accessors with this class's own fields,
     * and both are included in the parcel.
     */
    @Override
    public long getUpdatedTime() {
        return updatedTime;
    }

    @Override
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    @Override
    public float getZoomlevel() {
        return zoomlevel;
    }

    @Override
    public void setZoomlevel(float zoomlevel) {
        this.zoomlevel = zoomlevel;
    }

    public int getStatusNumber() {
        return statusNumber;
    }

    public void setStatusNumber(int statusNumber) {
        this.statusNumber = statusNumber;
    }

    /**
     * Maps statusNumber to its full label and caches it in statusText, so statusNumber 2 sets and
     * returns "En cours de traitement". For -1, 0 or any code without a case, the switch changes
     * nothing and the previous label is returned: "Non-traités" on a new object, or whatever text
     * a Parcel restored.
     */
    public String getStatusText() {
        switch (statusNumber) {
            case -1:
                break;
            case 0:
                break;
            case TRAITE_STATUS:
                statusText = "Traités";
                break;
            case ECDT_STATUS:
                statusText = "En cours de traitement";
                break;
            case NON_TRAITE_STATUS:
                statusText = "Non-traités";
                break;
            case DEPOT_STATUS:
                statusText = "Dépôt inexistant";
                break;
            case NNRC_STATUS:
                statusText = "Ne relevant pas de la responsabilité de la collectivité";
                break;
        }

        return statusText;
    }

    /**
     * Unlike getStatusText, this method uses a local default and keeps no state. -1, 0 and any
     * unlisted code give "Non-traités", while DEPOT_STATUS (8) gives "Inexistant" and NNRC_STATUS
     * (16) gives "NNRC".
     */
    public String getStatusShortText() {
        String statusShortText = "Non-traités";
        switch (statusNumber) {
            case -1:
                break;
            case 0:
                break;
            case TRAITE_STATUS:
                statusShortText = "Traités";
                break;
            case ECDT_STATUS:
                statusShortText = "En cours";
                break;
            case NON_TRAITE_STATUS:
                statusShortText = "Non-traités";
                break;
            case DEPOT_STATUS:
                statusShortText = "Inexistant";
                break;
            case NNRC_STATUS:
                statusShortText = "NNRC";
                break;
        }

        return statusShortText;
    }

    /**
     * Rebuilds a publication by reading values in exactly the order writeToParcel wrote them.
     * Adding, removing or reordering a value on one side without the other shifts every later read
     * and corrupts the rest of the object.
     */
    private Publications(Parcel in) {
        postId = in.readString();
        content = in.readString();
        likesCount = in.readInt();
        unLikesCount = in.readInt();
        created = in.readString();
        geolocation = in.readString();
        lati = in.readString();
        longi = in.readString();
        altitude = in.readString();
        address = in.readString();
        MediaId = in.readString();
        MediaName = in.readString();
        MediaType = in.readString();
        MediaState = in.readString();
        MediaPath = in.readString();
        MediaCreated2 = in.readString();
        MediaUpdated = in.readString();
        ShareName = in.readString();
        OwnerId = in.readString();
        OwnerFirstName = in.readString();
        OwnerLastName = in.readString();
        OwnerProfilePicture = in.readString();
        OwnerUserTag = in.readString();
        markerPicto = in.readString();
        markerPhoto = in.readString();
        totalComments = in.readInt();
        // Field initializers run before this body, so readTypedList fills the groupes, hunts and
        // commentList instances that already exist.
        in.readTypedList(groupes, MesGroupItem.CREATOR);
        in.readTypedList(hunts, MesLounges.CREATOR);
        in.readTypedList(commentList, Comments.CREATOR);
        reported = in.readInt() == 1;
        // These three values were written with writeSerializable, so they come back through Java
        // serialization behind an unchecked cast; writing only succeeds if the list elements and
        // the ColorItem are Serializable.
        observation = (ArrayList<Observation>) in.readSerializable();
        color = (ColorItem) in.readSerializable();
        updatedTime = in.readLong();
        zoomlevel = in.readFloat();
        users = (ArrayList<ShareUser>) in.readSerializable();
        // statusText is restored exactly as it was stored, so getStatusText keeps returning it for
        // codes without a case.
        statusText = in.readString();
        statusNumber = in.readInt();
        type = in.readInt();
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Lets callers overwrite the type that the constructors set.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns 0 because the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0 ints, and the three Serializable values go through Java
     * serialization rather than typed lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(content);
        dest.writeInt(likesCount);
        dest.writeInt(unLikesCount);
        dest.writeString(created);
        dest.writeString(geolocation);
        dest.writeString(lati);
        dest.writeString(longi);
        dest.writeString(altitude);
        dest.writeString(address);
        dest.writeString(MediaId);
        dest.writeString(MediaName);
        dest.writeString(MediaType);
        dest.writeString(MediaState);
        dest.writeString(MediaPath);
        dest.writeString(MediaCreated2);
        dest.writeString(MediaUpdated);
        dest.writeString(ShareName);
        dest.writeString(OwnerId);
        dest.writeString(OwnerFirstName);
        dest.writeString(OwnerLastName);
        dest.writeString(OwnerProfilePicture);
        dest.writeString(OwnerUserTag);
        dest.writeString(markerPicto);
        dest.writeString(markerPhoto);
        dest.writeInt(totalComments);
        dest.writeTypedList(groupes);
        dest.writeTypedList(hunts);
        dest.writeTypedList(commentList);
        dest.writeInt(reported ? 1 : 0);
        dest.writeSerializable(observation);
        dest.writeSerializable(color);
        dest.writeLong(updatedTime);
        dest.writeFloat(zoomlevel);
        dest.writeSerializable(users);
        dest.writeString(statusText);
        dest.writeInt(statusNumber);
        dest.writeInt(type);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel, for example for intent
     * extras or typed lists; createFromParcel delegates to the private constructor.
     */
    public static final Parcelable.Creator<Publications> CREATOR = new Parcelable.Creator<Publications>() {
        @Override
        public Publications createFromParcel(Parcel in) {
            return new Publications(in);
        }

        @Override
        public Publications[] newArray(int size) {
            return new Publications[size];
        }
    };

    /**
     * Orders publications by postId parsed as an int, so "9" sorts before "10", unlike a plain
     * String comparison, and the result is the difference of the two ids. A null or non-numeric id
     * makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public int compareTo(Publications post) {
        int last = Integer.parseInt(this.getPostId());
        int last2 = Integer.parseInt(post.getPostId());
        return last - last2;
    }
}
