package fr.elnobex.naturapass.fragments.signalement;

import java.io.Serializable;

/**
 * One tag of a tags card (type 32). The name is what the token shows (toString) and what is
 * stored; seleced tells that the tag is already a token, so the suggestions leave it out.
 */
public class Type32Value implements Serializable {

    private String name;
    /**
     * Starts false and only setIsSeleced changes it, so a new tag stays offered in the suggestions
     * until it is marked.
     */
    private boolean isSeleced = false;

    public Type32Value(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSeleced() {
        return isSeleced;
    }

    public void setIsSeleced(boolean isSeleced) {
        this.isSeleced = isSeleced;
    }

    @Override
    public String toString() {
        return name;
    }
}
