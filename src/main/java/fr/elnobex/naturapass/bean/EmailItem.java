package fr.elnobex.naturapass.bean;

/**
 * A choice of e-mail notification frequency: the server's value, its label and whether it is the
 * active one.
 */
public class EmailItem {
    /**
     * val identifies the frequency to the server; label is only display text.
     */
    public int val;
    public String label;
    public boolean active;
}
