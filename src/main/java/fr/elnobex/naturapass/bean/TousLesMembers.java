/*
 * Holds one member's id, name, tag, photo, access level, location text, answer, dates, friend flag
 * and two comments as a mutable bean with plain getters and setters. Nothing is validated, so
 * string fields stay null and numbers 0 until they are set.
 */
package fr.elnobex.naturapass.bean;

/**
 * A member of a group or hunt, or a hunt participant who is not a member. The parsers set
 * participation to -1 when the member has not answered.
 */
public class TousLesMembers {
    /**
     * The user id is text, so compare it with equals, not ==.
     */
    private String userId;
    private String userFullName;
    private String userTag;
    private String userPhoto;
    /**
     * access is an int whose values are not checked here.
     */
    private int access;
    /**
     * The location is kept as the raw string given; it is not split into coordinates here.
     */
    private String geolocation;
    /**
     * Defaults to 0; only a parser that calls setParticipation(-1) marks a missing answer, so a
     * member built without that call reads as 0, not -1.
     */
    private int participation;
    private String created;
    private String updated;
    private boolean friend;
    private String privateComment;
    private String publicComment;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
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

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public String getPrivateComment() {
        return privateComment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public String getPublicComment() {
        return publicComment;
    }

    public void setPublicComment(String publicComment) {
        this.publicComment = publicComment;
    }

}
