/*
 * Values are given once to the constructor and only read afterwards, since the class has no
 * setters.
 */
package fr.elnobex.naturapass.bean;

import java.util.Map;

/**
 * What the waste collection detail dialog shows about a distributor: its place, contact, opening
 * hours by day label and sharing.
 */
public class WasteCollection {
    private int id;
    private String name;
    /**
     * The coordinates are kept as given, with no range check.
     */
    private double lat;
    private double lng;
    private String address;
    private String telephone;
    /**
     * The map passed to the constructor is stored and returned as the same object, so changes made
     * to it elsewhere show up through getTimeSchedule.
     */
    private Map<String, String> timeSchedule;
    private int sharing;

    public WasteCollection(String name, double lat, double lng, String address, String telephone,
                           Map<String, String> timeSchedule, int sharing) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.telephone = telephone;
        this.timeSchedule = timeSchedule;
        this.sharing = sharing;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getTelephone() {
        return telephone;
    }

    public Map<String, String> getTimeSchedule() {
        return timeSchedule;
    }

    public int getSharing() {
        return sharing;
    }
}
