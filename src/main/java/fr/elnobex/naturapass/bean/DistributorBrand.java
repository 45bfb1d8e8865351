package fr.elnobex.naturapass.bean;

/**
 * A brand sold by a distributor, read from the distributor's brand JSON. partner is 1 for a
 * partner brand; logo is a server path, empty when the brand has none.
 */
public class DistributorBrand {
    /**
     * Unset fields keep Java defaults: null text, and partner 0, which reads as not a partner.
     */
    private String brandName;
    private int partner;
    private String logo;

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public int getPartner() {
        return partner;
    }

    public void setPartner(int partner) {
        this.partner = partner;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

}
