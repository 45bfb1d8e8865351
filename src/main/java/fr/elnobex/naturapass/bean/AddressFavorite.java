package fr.elnobex.naturapass.bean;

import fr.elnobex.naturapass.R;

public class AddressFavorite {
	public int id;
	public String title;
	public String address;
	public String latitude;
	public String longitude;
	/**
	 * The default image is the ic_setting_adresses drawable, given by its resource id.
	 */
	public String imagePath = "drawable://" + R.drawable.ic_setting_adresses;
	public int userId;
	public boolean favorite;
	
}
