package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * The card of an observation category: the labels to fill in.
 */
public class ObservationCard {
    public int id;
    public String name;
    /**
     * Starts empty rather than null.
     */
    public ArrayList<ObservationCardDetail> labels = new ArrayList<>();
}
