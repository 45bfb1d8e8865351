/*
 * Holds a person profile as a map point: civility, several name strings, two date strings, birth
 * and death cities, a photo string, cemetery name and address, ids and a link, a reported flag,
 * linked grave and cemetery objects and a list of groups. It travels between Android components as
 * a Parcelable. The private constructor rebuilds an instance by reading the parcel in exactly the
 * order writeToParcel writes it, with the inherited map-point fields handled last by readMapPoint
 * and writeMapPoint. copy lets an existing instance be refreshed in place from another profile.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DefuntProfil extends BaseMapPoint implements Parcelable {

    private int civility;

    /**
     * Every string field starts as an empty string, so its getter returns non-null until a setter
     * or a parcel stores null there.
     */
    private String firstName = "";

    private String lastName = "";

    private String otherName = "";

    private String maidenName = "";

    private String dob = "";

    private String dod = "";

    private String birthCity = "";

    private String photo = "";

    private String deathCity = "";

    private String cemeteryName = "";

    private String cemeteryAddress = "";

    private String graveId = "";

    private String linkedUserId = "";

    private String linkUrl = "";

    private boolean reported = false;

    private Sepulture grave;

    /**
     * Created by its initializer, which runs before any constructor body, so the parcel
     * constructor can fill this list in place with readTypedList; setGroups may later replace it
     * with any list, including null.
     */
    private ArrayList<MesGroupItem> groups = new ArrayList<>();

    private Cemetery cemetery;

    private String avisDecesId = "";

    private int verify = 0;

    private int deleted = 0;

    private int owner_id = 0;



    /**
     * Marks the inherited map-point type as TYPE_DEFUNT; every other field keeps the defaults
     * declared above.
     */
    public DefuntProfil() {
        type = BaseMapPoint.TYPE_DEFUNT;
    }

    /**
     * Reads must follow writeToParcel field by field and type by type: adding, removing or
     * reordering one field on only one side shifts every later value into the wrong field. Note
     * that dod comes before dob on both sides.
     */
    private DefuntProfil(Parcel in) {
        civility = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        otherName = in.readString();
        maidenName = in.readString();
        dod = in.readString();
        dob = in.readString();
        birthCity = in.readString();
        photo = in.readString();
        deathCity = in.readString();
        cemeteryName = in.readString();
        cemeteryAddress = in.readString();
        graveId = in.readString();
        linkedUserId = in.readString();
        linkUrl = in.readString();
        // reported crosses the parcel as an int, 1 for true and 0 for false, because writeToParcel
        // stores it with writeInt.
        reported = in.readInt() == 1;
        // grave and cemetery cross the parcel as Serializable objects, so Sepulture and Cemetery
        // must stay Serializable; the casts assume the writer stored these same types.
        grave = (Sepulture) in.readSerializable();
        // Fills the pre-built groups list with MesGroupItem.CREATOR, matching the writeTypedList
        // call in writeToParcel.
        in.readTypedList(groups, MesGroupItem.CREATOR);
        cemetery = (Cemetery) in.readSerializable();
        avisDecesId = in.readString();
        verify = in.readInt();
        deleted = in.readInt();
        owner_id = in.readInt();
        // The inherited map-point fields come last, mirroring writeMapPoint at the end of
        // writeToParcel.
        readMapPoint(in);
    }

    public int getCivility() {
        return civility;
    }

    public void setCivility(int civility) {
        this.civility = civility;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getDod() {
        return dod;
    }

    public void setDod(String dod) {
        this.dod = dod;
    }

    public String getBirthCity() {
        return birthCity;
    }

    public void setBirthCity(String birthCity) {
        this.birthCity = birthCity;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDeathCity() {
        return deathCity;
    }

    public void setDeathCity(String deathCity) {
        this.deathCity = deathCity;
    }

    /**
     * Returns the cemetery name string, not the Cemetery object, which is reached through
     * getCemeteryObject.
     */
    public String getCemetery() {
        return cemeteryName;
    }

    public void setCemetery(String cemetery) {
        this.cemeteryName = cemetery;
    }

    public String getGraveId() {
        return graveId;
    }

    public void setGraveId(String graveId) {
        this.graveId = graveId;
    }

    public String getLinkedUserId() {
        return linkedUserId;
    }

    public void setLinkedUserId(String linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getCemeteryAddress() {
        return cemeteryAddress;
    }

    public void setCemeteryAddress(String cemeteryAddress) {
        this.cemeteryAddress = cemeteryAddress;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public Sepulture getGrave() {
        return grave;
    }

    public void setGrave(Sepulture grave) {
        this.grave = grave;
    }

    public ArrayList<MesGroupItem> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<MesGroupItem> groups) {
        this.groups = groups;
    }

    public void setCemeteryObject(Cemetery cemeteryObject){
        this.cemetery = cemeteryObject;
    }

    public Cemetery getCemeteryObject(){
        return cemetery;
    }

    public String getAvisDecesId() {
        return avisDecesId;
    }

    public void setAvisDecesId(String avisDecesId) {
        this.avisDecesId = avisDecesId;
    }

    public int getVerify() {
        return verify;
    }

    public void setVerify(int verify) {
        this.verify = verify;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getOwnerId() {
        return owner_id;
    }

    public void setOwnerId(int owner_id) {
        this.owner_id = owner_id;
    }

    /**
     * Overwrites every field declared in this class from newData except groups. The inherited
     * map-point fields, such as the id and coordinates, are left untouched. grave and cemetery end
     * up referring to the same objects as newData's, not to copies.
     */
    public void copy(DefuntProfil newData){
        civility = newData.getCivility();
        firstName = newData.getFirstName();
        lastName = newData.getLastName();
        otherName = newData.getOtherName();
        maidenName = newData.getMaidenName();
        dod = newData.getDod();
        dob = newData.getDob();
        birthCity = newData.getBirthCity();
        photo = newData.getPhoto();
        deathCity = newData.getDeathCity();
        cemeteryName = newData.getCemetery();
        cemeteryAddress = newData.getCemeteryAddress();
        graveId = newData.getGraveId();
        linkedUserId = newData.getLinkedUserId();
        linkUrl = newData.getLinkUrl();
        reported = newData.isReported();
        grave = newData.getGrave();
        cemetery = newData.getCemeteryObject();
        avisDecesId = newData.getAvisDecesId();
        verify = newData.getVerify();
        deleted = newData.getDeleted();
        owner_id = newData.getOwnerId();
    }

    /**
     * The write order here defines the parcel layout that the private constructor reads back, so
     * any change must be made on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(civility);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(otherName);
        dest.writeString(maidenName);
        dest.writeString(dod);
        dest.writeString(dob);
        dest.writeString(birthCity);
        dest.writeString(photo);
        dest.writeString(deathCity);
        dest.writeString(cemeteryName);
        dest.writeString(cemeteryAddress);
        dest.writeString(graveId);
        dest.writeString(linkedUserId);
        dest.writeString(linkUrl);
        dest.writeInt(reported ? 1:0);
        dest.writeSerializable(grave);
        dest.writeTypedList(groups);
        dest.writeSerializable(cemetery);
        dest.writeString(avisDecesId);
        dest.writeInt(verify);
        dest.writeInt(deleted);
        dest.writeInt(owner_id);
        writeMapPoint(dest);
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild profiles from a parcel and to allocate typed
     * arrays of them.
     */
    public final static Parcelable.Creator<DefuntProfil> CREATOR = new Creator<DefuntProfil>() {
        public DefuntProfil createFromParcel(Parcel source) {
            return new DefuntProfil(source);
        }

        public DefuntProfil[] newArray(int size) {
            return new DefuntProfil[size];
        }
    };
}
