package fr.elnobex.naturapass.bean;

/**
 * A row of a sectioned list. Adapters switch on getItemType: 0 is a section header, 1 an entry.
 */
public interface Item {
    /**
     * Only 0 and 1 are defined; implementations must return one of them.
     */
    int getItemType();
}
