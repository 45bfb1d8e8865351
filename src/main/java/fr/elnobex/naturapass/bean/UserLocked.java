package fr.elnobex.naturapass.bean;

/**
 * A user that the current user has blocked.
 */
public class UserLocked {
    /**
     * An int here, while other beans keep user ids as text.
     */
    public int id;
    public String fullname;
    public String usertag;
    public String image;
}
