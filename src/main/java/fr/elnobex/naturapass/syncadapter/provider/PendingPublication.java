/*
 * Holds one queued upload as a plain mutable bean, with a getter and a setter for each value and
 * no checks or conversions in between. Whatever a setter receives, including null or an empty
 * string, is handed back unchanged by its getter. Coordinates, times and flags stay strings, so
 * any parsing or validation happens in the code that fills or sends the object. The retry count is
 * the only number, and it mirrors the queue table's INTEGER column.
 */
package fr.elnobex.naturapass.syncadapter.provider;

/**
 * A publication or message waiting in the publishcation_entry table until the sync adapter
 * uploads it. Every value is kept as the text that is sent; retryCount counts the failed uploads.
 */
public class PendingPublication {

    private String id;
    private String content;
    private String urlString;
    private String publicationGroup;
    private String publicationChasse;
    /**
     * Any string is accepted here. Nothing in this class checks it against the type constants.
     */
    private String type;
    private String share;
    private String withouts;
    private String observation;
    /**
     * Lat, lon and altitude are never parsed here, so a malformed number travels on as it was
     * given.
     */
    private String lat;
    private String lon;
    private String altitude;
    private String legend;
    private String color;
    private String fileName;
    private String tags;
    private String address;
    /**
     * No date format is enforced. The text is kept exactly as set.
     */
    private String createdTime;
    /**
     * Starts at 0 on a new object, like the column default in the provider's table, so an item
     * that is never loaded from a row reads as having no failures.
     */
    private int retryCount;

    /**
     * The guid sent to the server with the item, so a retried upload is not published twice.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getPublicationGroup() {
        return publicationGroup;
    }

    public void setPublicationGroup(String publicationGroup) {
        this.publicationGroup = publicationGroup;
    }

    public String getPublicationChasse() {
        return publicationChasse;
    }

    public void setPublicationChasse(String publicationChasse) {
        this.publicationChasse = publicationChasse;
    }

    /**
     * One of the *_TYPE constants of PublishcationEntry.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getWithouts() {
        return withouts;
    }

    public void setWithouts(String withouts) {
        this.withouts = withouts;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Takes any int, including a negative one. Raising the count after a failed upload is the
     * caller's job.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
