/*
 * Holds one group: its name, tag, description and photo, counts of admins, banned, pending and
 * subscribed members, the owner's id, names, tag and photo, and the current subscriber's own
 * record, permissions and subscription values. It is Parcelable, so groups can move between
 * Android components and can also travel inside a DefuntProfil parcel, which reads them through
 * CREATOR. CREATOR and writeToParcel must handle the same fields in the same order with the same
 * read and write types. The selected flag is screen state only and never enters the parcel.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MesGroupItem implements Parcelable, Item {

    public static final int TRAIAL_OPEN = 0;
    public static final int PAID_OPEN = 1;
    public static final int CLOSED = 2;

    public static final int INVITED_TO_JOIN = 0;
    public static final int ASKED_TO_JOIN = 1;
    public static final int NORMAL_ACCESS = 2;
    public static final int ADMIN_ACCESS = 3;

    /**
     * NOT_CONNECTED (-1) lies outside the 0 to 3 range of the access codes above and is the
     * default for subscriberAccess, so a fresh item reads as not connected until a setter or the
     * parcel stores a real code.
     */
    public static final int NOT_CONNECTED = -1;

    private String groupName;

    private String groupTag;

    private String desc;

    private String photo;

    /**
     * These ints default to 0, so an item built with the no-arg constructor reports group id 0 and
     * zero counts until they are set.
     */
    private int groupID, access, nbAdmins, nbBannir, nbPending, nbSubscribers,
            ownerId;

    /**
     * Owner strings start empty, but groupName, groupTag, desc, photo, defuntId and the subscriber
     * strings start null, so their getters can return null on a fresh item.
     */
    private String ownerFirstName = "", ownerLastName = "", ownerUserTag = "", ownerUserPhoto = "";

    private int subscriberId, subscriberAccess = NOT_CONNECTED, subscriberMailable;

    private String subscriberFName, subscriberuserLName, subscriberuserTag, subsLastActivity, subscriberCreated, subscriberUpdated;

    private int allowAdd, allowshow, allowAddChat, allowshowChat;

    private long updateTime;

    private int isAdmin;

    private String defuntId;

    /**
     * Screen selection state only: writeToParcel skips it, so an item rebuilt by CREATOR always
     * starts unselected, whatever the original held.
     */
    private boolean selected = false;

    /**
     * isOpen starts at 0 and subscription at -1; subscriberNumber starts as an empty string. Each
     * keeps its default until a setter or the parcel replaces it.
     */
    private int isOpen = 0;

    private String subscriberNumber = "";

    private int subscription = -1;

    /**
     * Leaves every field at its declared default; CREATOR starts from this state and then
     * overwrites every parceled field.
     */
    public MesGroupItem() {

    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public int getNbAdmins() {
        return nbAdmins;
    }

    public void setNbAdmins(int nbAdmins) {
        this.nbAdmins = nbAdmins;
    }

    public int getNbSubscribers() {
        return nbSubscribers;
    }

    public void setNbSubscribers(int nbSubscribers) {
        this.nbSubscribers = nbSubscribers;
    }

    public int getNbPending() {
        return nbPending;
    }

    public void setNbPending(int nbPending) {
        this.nbPending = nbPending;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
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

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberFName() {
        return subscriberFName;
    }

    public void setSubscriberFName(String subscriberFName) {
        this.subscriberFName = subscriberFName;
    }

    public String getSubscriberuserLName() {
        return subscriberuserLName;
    }

    public void setSubscriberuserLName(String subscriberuserLName) {
        this.subscriberuserLName = subscriberuserLName;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public String getSubsLastActivity() {
        return subsLastActivity;
    }

    public void setSubsLastActivity(String subsLastActivity) {
        this.subsLastActivity = subsLastActivity;
    }

    public String getSubscriberCreated() {
        return subscriberCreated;
    }

    public void setSubscriberCreated(String subscriberCreated) {
        this.subscriberCreated = subscriberCreated;
    }

    public String getSubscriberUpdated() {
        return subscriberUpdated;
    }

    public void setSubscriberUpdated(String subscriberUpdated) {
        this.subscriberUpdated = subscriberUpdated;
    }

    public int getSubscriberMailable() {
        return subscriberMailable;
    }

    public void setSubscriberMailable(int subscriberMailable) {
        this.subscriberMailable = subscriberMailable;
    }

    public int getSubscriberAccess() {
        return subscriberAccess;
    }

    public void setSubscriberAccess(int subscriberAccess) {
        this.subscriberAccess = subscriberAccess;
    }

    public int getNbBannir() {
        return nbBannir;
    }

    public void setNbBannir(int nbBannir) {
        this.nbBannir = nbBannir;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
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

    public String getDefuntId() {
        return defuntId;
    }

    public void setDefuntId(String defuntId) {
        this.defuntId = defuntId;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public String getSubscriberNumber() {
        return subscriberNumber;
    }

    public void setSubscriberNumber(String subscriberNumber) {
        this.subscriberNumber = subscriberNumber;
    }

    public int getSubscription() {
        return subscription;
    }

    public void setSubscription(int subscription) {
        this.subscription = subscription;
    }

    /**
     * Rebuilds an item by reading the parcel in exactly writeToParcel's order. Each read must use
     * the same type as its matching write (readInt, readString or readLong), or every later field
     * is misread. DefuntProfil's parcel constructor also relies on this creator to fill its groups
     * list.
     */
    public final static Creator<MesGroupItem> CREATOR = new Creator<MesGroupItem>() {
        public MesGroupItem createFromParcel(Parcel source) {
            // Private fields are assigned directly because this anonymous class is nested inside
            // MesGroupItem and can reach its private members.
            MesGroupItem item = new MesGroupItem();
            item.access = source.readInt();
            item.desc = source.readString();
            item.groupID = source.readInt();
            item.groupName = source.readString();
            item.groupTag = source.readString();
            item.photo = source.readString();
            item.nbAdmins = source.readInt();
            item.nbBannir = source.readInt();
            item.nbPending = source.readInt();
            item.nbSubscribers = source.readInt();
            item.ownerId = source.readInt();
            item.ownerFirstName = source.readString();
            item.ownerLastName = source.readString();
            item.ownerUserTag = source.readString();
            item.ownerUserPhoto = source.readString();
            item.subscriberId = source.readInt();
            item.subscriberFName = source.readString();
            item.subscriberuserLName = source.readString();
            // subscriberAccess sits between the subscriber last name and tag strings, following
            // the write order rather than the order in which the fields are declared.
            item.subscriberAccess = source.readInt();
            item.subscriberuserTag = source.readString();
            item.subscriberMailable = source.readInt();
            item.subsLastActivity = source.readString();
            item.subscriberCreated = source.readString();
            item.subscriberUpdated = source.readString();
            item.allowAdd = source.readInt();
            item.allowshow = source.readInt();
            item.allowAddChat = source.readInt();
            item.allowshowChat = source.readInt();
            // updateTime is the only long in the layout, so it must pair readLong here with
            // writeLong in writeToParcel.
            item.updateTime = source.readLong();
            item.isAdmin = source.readInt();
            item.defuntId = source.readString();
            item.isOpen = source.readInt();
            item.subscriberNumber = source.readString();
            item.subscription = source.readInt();
            return item;
        }

        public MesGroupItem[] newArray(int size) {
            return new MesGroupItem[size];
        }
    };


    /**
     * Defines the parcel layout that CREATOR reads back. The selected flag is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(access);
        dest.writeString(desc);
        dest.writeInt(groupID);
        dest.writeString(groupName);
        dest.writeString(groupTag);
        dest.writeString(photo);
        dest.writeInt(nbAdmins);
        dest.writeInt(nbBannir);
        dest.writeInt(nbPending);
        dest.writeInt(nbSubscribers);
        dest.writeInt(ownerId);
        dest.writeString(ownerFirstName);
        dest.writeString(ownerLastName);
        dest.writeString(ownerUserTag);
        dest.writeString(ownerUserPhoto);
        dest.writeInt(subscriberId);
        dest.writeString(subscriberFName);
        dest.writeString(subscriberuserLName);
        dest.writeInt(subscriberAccess);
        dest.writeString(subscriberuserTag);
        dest.writeInt(subscriberMailable);
        dest.writeString(subsLastActivity);
        dest.writeString(subscriberCreated);
        dest.writeString(subscriberUpdated);
        dest.writeInt(allowAdd);
        dest.writeInt(allowshow);
        dest.writeInt(allowAddChat);
        dest.writeInt(allowshowChat);
        dest.writeLong(updateTime);
        dest.writeInt(isAdmin);
        dest.writeString(defuntId);
        dest.writeInt(isOpen);
        dest.writeString(subscriberNumber);
        dest.writeInt(subscription);
    }

    public String getOwnerUserPhoto() {
        return ownerUserPhoto;
    }

    public void setOwnerUserPhoto(String ownerUserPhoto) {
        this.ownerUserPhoto = ownerUserPhoto;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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

    /**
     * Returns the constant 1 as the Item type code for every group item, whatever its field
     * values.
     */
    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
