/*
 * Map point whose type is fixed to TYPE_AVIS_DECES, holding civility, names, dob and dod, birth
 * and death cities, department, postcode, deadNotice, reporter data and a linked DefuntProfil. It
 * travels between Android components as a Parcelable. writeToParcel writes its own fields, then
 * the DefuntProfil through Java serialization, then the inherited map point fields through
 * writeMapPoint, and the private Parcel constructor reads them back in exactly that order. copy()
 * takes this class's own fields from another instance and leaves the map point fields alone.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AvisDeces extends BaseMapPoint implements Parcelable {
    /**
     * The text fields start as empty strings rather than null, but a null written to the parcel
     * reads back as null.
     */
    private int civility;
    private String firstName = "";
    private String lastName = "";
    private String otherName = "";
    private String maidenName = "";
    
    private String dob = "";
    private String dod = "";
    private String birthCity = "";
    private String deathCity = "";
    private String department = "";
    private String postcode = "";
    private String deadNotice = "";

    private String reporter = "";
    private String reportDate = "";
    private String linkedDefuntId = "";
    private DefuntProfil defuntProfil = null;

    public AvisDeces() {
        // The Parcel constructor sets the same type.
        type = BaseMapPoint.TYPE_AVIS_DECES;
    }

    /**
     * Reads this class's own fields, then the inherited map point fields (id, lat, lon, ...).
     */
    private AvisDeces(final Parcel parcel) {
        // type is not part of the parcel, so every constructor has to set it itself.
        type = BaseMapPoint.TYPE_AVIS_DECES;
        civility = parcel.readInt();
        firstName = parcel.readString();
        lastName = parcel.readString();
        otherName = parcel.readString();
        maidenName = parcel.readString();
        dod = parcel.readString();
        dob = parcel.readString();
        birthCity = parcel.readString();
        deathCity = parcel.readString();
        department = parcel.readString();
        deadNotice = parcel.readString();
        postcode = parcel.readString();
        reporter = parcel.readString();
        reportDate = parcel.readString();
        linkedDefuntId = parcel.readString();

        // The cast holds because writeToParcel fills this slot with writeSerializable; a null
        // profile reads back as null.
        defuntProfil = (DefuntProfil) parcel.readSerializable();
        // Must stay last, as in writeToParcel, because parcel values are read purely by position.
        readMapPoint(parcel);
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

    public void setDob(String dod) {
        this.dob = dod;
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

    public String getDeathCity() {
        return deathCity;
    }

    public void setDeathCity(String deathCity) {
        this.deathCity = deathCity;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getDeadNotice() {
        return deadNotice;
    }

    public void setDeadNotice(String deadNotice) {
        this.deadNotice = deadNotice;
    }

    public String getReporter() {
        return reporter;
    }

    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getLinkedDefuntId() {
        return linkedDefuntId;
    }

    public void setLinkedDefuntId(String linkedDefuntId) {
        this.linkedDefuntId = linkedDefuntId;
    }

    public DefuntProfil getDefuntProfil() {
        return defuntProfil;
    }

    public void setDefuntProfil(DefuntProfil defuntProfil) {
        this.defuntProfil = defuntProfil;
    }

    /**
     * Assigns the fields one by one. Strings are immutable, but the DefuntProfil reference is
     * shared, so a change to that profile shows in both objects. id, lat, lon and the other map
     * point fields keep their current values.
     */
    public void copy(final AvisDeces aviceDeces) {
        civility = aviceDeces.getCivility();
        firstName = aviceDeces.getFirstName();
        lastName = aviceDeces.getLastName();
        otherName = aviceDeces.getOtherName();
        maidenName = aviceDeces.getMaidenName();
        dod = aviceDeces.getDod();
        dob = aviceDeces.getDob();

        birthCity = aviceDeces.getBirthCity();
        deathCity = aviceDeces.getDeathCity();
        department = aviceDeces.getDepartment();
        deadNotice = aviceDeces.getDeadNotice();
        postcode = aviceDeces.getPostcode();

        reporter = aviceDeces.getReporter();
        reportDate = aviceDeces.getReportDate();
        linkedDefuntId = aviceDeces.getLinkedDefuntId();

        defuntProfil = aviceDeces.getDefuntProfil();
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    /**
     * Lets Android rebuild an AvisDeces from a Parcel, such as an Intent extra, through the
     * private constructor.
     */
    public static final Parcelable.Creator<AvisDeces> CREATOR = new Parcelable.Creator<AvisDeces>() {
        @Override
        public AvisDeces createFromParcel(final Parcel in) {
            return new AvisDeces(in);
        }

        @Override
        public AvisDeces[] newArray(final int size) {
            return new AvisDeces[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Any field added here must be read at the same position in the Parcel constructor, or
        // every later field shifts.
        parcel.writeInt(civility);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(otherName);
        parcel.writeString(maidenName);
        parcel.writeString(dod);
        parcel.writeString(dob);
        parcel.writeString(birthCity);
        parcel.writeString(deathCity);
        parcel.writeString(department);
        parcel.writeString(deadNotice);
        parcel.writeString(postcode);
        parcel.writeString(reporter);
        parcel.writeString(reportDate);
        parcel.writeString(linkedDefuntId);

        parcel.writeSerializable(defuntProfil);
        // The map point fields go after all subclass fields, matching the readMapPoint call at the
        // end of the constructor.
        writeMapPoint(parcel);
    }

}
