/*
 * Base bean for map shapes, holding identity, owner flag, sharing values, colour, cache text and a
 * centre point behind plain getters and setters. Subclasses assign the protected type field in
 * their constructors and keep their geometry in their own lists, so the type value set there tells
 * which subclass an instance is. No accessor here validates or copies anything, and setType
 * accepts any string, including one outside the TYPE_ constants.
 */
package fr.elnobex.naturapass.bean;

/**
 * A shape drawn on the map. type is one of the TYPE_ values, matched case-insensitively against
 * the server's "type"; each subclass sets its own and holds the parsed geometry. boundJson is the
 * geometry as the JSON text stored in the cache, and the hunt and group ids are that cache's text.
 */
public class Shape {
    public static final String TYPE_CIRCLE = "circle";
    public static final String TYPE_POLYGON = "polygon";
    public static final String TYPE_RECTANGLE = "rectangle";
    public static final String TYPE_POLYLINE = "polyline";

    private int id;
    private int ownerId;
    /**
     * Left null for a plain new Shape(), since only the subclass constructors assign it; it is
     * protected so those constructors can set it without going through the setter.
     */
    protected String type;
    private String title;
    private String description;
    private boolean isOwner;
    private int sharing;
    private int shareFriend;
    private int shareMember;
    /**
     * The hunt and group ids stay as the raw cache text; nothing here splits or parses them.
     */
    private String huntIds;
    private String groupIds;
    /**
     * The creation and update times are kept as text, unparsed.
     */
    private String created;
    private String updated;
    private String color;
    /**
     * Kept alongside the subclass geometry lists and never derived from them, so updating one does
     * not update the other.
     */
    private String boundJson;
    /**
     * The centre coordinates default to 0.0, so a shape whose centre was never set reports 0,0
     * rather than no value.
     */
    private double latCenter;
    private double lngCenter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public int getShareFriend() {
        return shareFriend;
    }

    public void setShareFriend(int shareFriend) {
        this.shareFriend = shareFriend;
    }

    public int getShareMember() {
        return shareMember;
    }

    public void setShareMember(int shareMember) {
        this.shareMember = shareMember;
    }

    public String getHuntIds() {
        return huntIds;
    }

    public void setHuntIds(String huntIds) {
        this.huntIds = huntIds;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBoundJson() {
        return boundJson;
    }

    public void setBoundJson(String boundJson) {
        this.boundJson = boundJson;
    }

    public double getLatCenter() {
        return latCenter;
    }

    public void setLatCenter(double latCenter) {
        this.latCenter = latCenter;
    }

    public double getLngCenter() {
        return lngCenter;
    }

    public void setLngCenter(double lngCenter) {
        this.lngCenter = lngCenter;
    }
}
