/*
 * Represents a grave as a map point: it extends BaseMapPoint with its type set to the grave kind
 * and adds a cemetery name, which defaults to an empty string, a cemetery id and a defunts text.
 */
package fr.elnobex.naturapass.bean;

public class Sepulture extends BaseMapPoint {

    private String cemetery = "";
    private String defunts;
    private String cemeteryId;

    public Sepulture() {
        super();
        type = BaseMapPoint.TYPE_GRAVE;
    }

    public String getCemetery() {
        return cemetery;
    }

    public void setCemetery(String cemetery) {
        this.cemetery = cemetery;
    }

    public String getDefunts() {
        return defunts;
    }

    public void setDefunts(String defunts) {
        this.defunts = defunts;
    }

    public String getCemeteryId() {
        return cemeteryId;
    }

    public void setCemeteryId(String cemeteryId) {
        this.cemeteryId = cemeteryId;
    }

}
