/*
 * Describes one user row for friend lists and participant pickers. Being Serializable, it can go
 * whole into an Intent extra or Bundle, and every field travels with it, selected included.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A user shown in a friends list or as a conversation participant. isfriendship tells whether
 * the user is a friend of the current user; selected is the choice state on screen.
 */
public class FriendsList implements Serializable {
    /**
     * The user id is text, unlike the int ids of beans such as Brand.
     */
    private String id;
    private String firstName;
    private String lastName;
    /**
     * fullname is stored apart from firstName and lastName, and no method derives it from them.
     */
    private String fullname;
    private String profilepicture;
    private String userTag;
    /**
     * false until set, so a freshly built row reads as not a friend.
     */
    private boolean isfriendship;
    /**
     * Count of friends shared with the current user; 0 until set.
     */
    private int mutualFriends;
    /**
     * Screen state that serialises with the rest, so a row sent to another screen keeps its
     * checked state.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getProfilepicture() {
        return profilepicture;
    }

    public void setProfilepicture(String profilepicture) {
        this.profilepicture = profilepicture;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public boolean isfriendship() {
        return isfriendship;
    }

    public void setIsfriendship(boolean isfriendship) {
        this.isfriendship = isfriendship;
    }

    public int getMutualFriends() {
        return mutualFriends;
    }

    public void setMutualFriends(int mutualFriends) {
        this.mutualFriends = mutualFriends;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
