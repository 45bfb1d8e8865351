package fr.elnobex.naturapass.bean;

public class AddressFavorite {
	public int id;
	public String title;
	public String address;
	public String latitude;
	public String longitude;
	/**
	 * The default image is a raw resource id. It changes if resources are regenerated, so keep it
	 * in sync with the drawable.
	 */
	public String imagePath = "drawable://2131231850";
	public int userId;
	public boolean favorite;
	
}
