package fr.elnobex.naturapass.bean;

import android.net.Uri;

/**
 * A phone contact with an e-mail address, offered for invitations. photo is the contact's
 * thumbnail, null when it has none; selected is the choice state on screen.
 */
public class Person {
    private String name;
    private String email;
    private Uri photo;
    /**
     * Not set by the constructor, so every new contact starts unselected.
     */
    private boolean selected = false;

    /**
     * Name, e-mail and photo cannot change after construction; only selected has a setter.
     */
    public Person(String name, String email, Uri photo) {
        this.name = name;
        this.email = email;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhoto() {
        return photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
