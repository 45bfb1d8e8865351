package fr.elnobex.naturapass.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A distributor shown on the maps, read from the local cache. Coordinates are kept as text;
 * bandJson is the brands' JSON array, which the map screens parse into brands the first time they
 * show the distributor. zoomLevel is the zoom bucket its marker was last drawn for.
 */
public class Distributor {
    private int id;
    private String name;
    private String address;
    private String cp;
    private String city;
    private String email;
    private String telephone;
    private String thubmnail;
    /**
     * Text as cached; a value that is not a number only fails where a screen parses it.
     */
    private String latitude;
    private String longitude;
    /**
     * Nothing here fills brands from this JSON; the list stays empty until a caller parses it into
     * getBrands().
     */
    private String bandJson;
    private int sharing;
    /**
     * Opening hours as JSON text, an object giving the hours for each day label, e.g.
     * {"Lundi":"9h-12h / 14h-18h","Mardi":"Fermé"}.
     */
    private String time_schedule;
    /**
     * Never null: it is created with the object, and no setter replaces it.
     */
    private ArrayList<DistributorBrand> brands = new ArrayList<>();
    public float zoomLevel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getThubmnail() {
        return thubmnail;
    }

    public void setThubmnail(String thubmnail) {
        this.thubmnail = thubmnail;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getBandJson() {
        return bandJson;
    }

    public void setBandJson(String bandJson) {
        this.bandJson = bandJson;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public String getTime_schedule() {
        return time_schedule;
    }

    public void setTime_schedule(String time_schedule) {
        this.time_schedule = time_schedule;
    }

    /**
     * The opening hours by day label, in the order of the stored JSON. Empty when no schedule is
     * stored or when it is not a JSON object.
     */
    public LinkedHashMap<String, String> getTimeScheduleTable() {
        LinkedHashMap<String, String> table = new LinkedHashMap<>();
        // No schedule yields an empty table, never null, so callers can iterate without a check.
        if (time_schedule == null || time_schedule.isEmpty()) {
            return table;
        }
        try {
            JSONObject schedule = new JSONObject(time_schedule);
            Iterator<String> days = schedule.keys();
            while (days.hasNext()) {
                String day = days.next();
                // getString turns a number or boolean value into text, e.g. 9 becomes "9".
                table.put(day, schedule.getString(day));
            }
        } catch (JSONException e) {
            // Drops any entries already read, so callers get all the days or none.
            table.clear();
        }
        return table;
    }

    /**
     * The live list, not a copy: items a caller adds stay on this distributor.
     */
    public ArrayList<DistributorBrand> getBrands() {
        return brands;
    }
}
