package fr.elnobex.naturapass.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the observation category tree, or the observation attached to a publication. id is
 * the category id; animalId is set instead when the entry comes from the animal search.
 */
public class Observation implements Serializable {
    public int id;
    public String name;
    public String iconPath;
    public int search;
    /**
     * Starts empty rather than null.
     */
    public ArrayList<Observation> childs = new ArrayList<>();
    /** -1 when the category has no card (the tree gives "card" only to those that have one). */
    public int cardId = -1;
    public ArrayList<Group> listGroups = new ArrayList<>();
    public ArrayList<Receiver> listReceiver = new ArrayList<>();
    public int animalId;
    public int category_id;
    public ArrayList<String> trees = new ArrayList<>();
    /**
     * LinkedHashMap keeps the attachments in the order they were put.
     */
    public Map<String, String> attachments = new LinkedHashMap<>();
    /**
     * Every new node starts unselected.
     */
    public boolean isSelected = false;
}
