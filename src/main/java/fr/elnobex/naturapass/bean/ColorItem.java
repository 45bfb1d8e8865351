/*
 * Serializable color entry with an id, a name, a color string and a selected flag that starts
 * false.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class ColorItem implements Serializable{
			
	public int id;
	public String name;
	public String color;
	public boolean selected = false;
}
