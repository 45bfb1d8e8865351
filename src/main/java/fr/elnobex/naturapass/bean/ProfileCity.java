package fr.elnobex.naturapass.bean;

/**
 * A hunting city of the user's profile; added is 1 once the city is in the profile.
 */
public class ProfileCity {
    public int id;
    public String name;
    /**
     * An int flag, not a boolean: test it against 1.
     */
    public int added;
}
