/*
 * Holds one media tag as four text fields with plain getters and setters and no conversion.
 */
package fr.elnobex.naturapass.bean;

/**
 * A tag of a publication's media. checked is kept as the server sends it.
 */
public class MediaTags {
    private String id;
    private String name;
    /**
     * Creation date, kept as unparsed text.
     */
    private String created;
    /**
     * Text rather than boolean; callers compare its text themselves, and it is null until set.
     */
    private String checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }
}
