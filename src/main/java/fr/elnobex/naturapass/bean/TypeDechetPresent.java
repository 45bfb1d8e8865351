package fr.elnobex.naturapass.bean;

/**
 * A kind of waste that can be reported as present. type 1 marks the entry that excludes the
 * others; while it is chosen the others get type 2 and cannot be chosen; 0 is a plain entry.
 */
public class TypeDechetPresent {
    private int id;
    private String name;
    /**
     * Setting it changes only this entry. Moving the other entries to 2 or back to 0 is the
     * caller's job.
     */
    private int type;
    /**
     * Defaults to false.
     */
    private boolean selected;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
