/*
 * Serializable cemetery record; text fields start empty, while lat and lon start null.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class Cemetery implements Serializable{
	
	public String id = "";
	public String name = "";
	public String address = "";
	public String city = "";
	public String lat, lon;
	
}
