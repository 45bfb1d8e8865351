/*
 * Keeps the sender of one received friend request as text fields, each with a plain getter and
 * setter. The id is text too, and nothing here checks, formats or combines the values.
 */
package fr.elnobex.naturapass.bean;

/**
 * A friend request received by the current user, described by the user who sent it.
 */
public class FriendRequest {
    private String userId;
    /**
     * Courtesy title, held apart from the name fields.
     */
    private String userCourtesy;
    /**
     * The full name is stored as given, not built from first and last name, so a caller filling
     * only the parts leaves it null.
     */
    private String userFullName;
    private String userFirstName;
    private String userLastName;
    private String userTag;
    /**
     * Picture text as set; null until setUserProfilePicture runs.
     */
    private String userProfilePicture;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCourtesy() {
        return userCourtesy;
    }

    public void setUserCourtesy(String userCourtesy) {
        this.userCourtesy = userCourtesy;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public String getUserProfilePicture() {
        return userProfilePicture;
    }

    public void setUserProfilePicture(String userProfilePicture) {
        this.userProfilePicture = userProfilePicture;
    }
}
