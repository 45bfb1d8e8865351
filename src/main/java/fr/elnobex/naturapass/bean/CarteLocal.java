/*
 * Plain record of one map post: position, owner, category, sharing flags as ints, group, hunt and
 * shared-user strings, times and status.
 */
package fr.elnobex.naturapass.bean;

public class CarteLocal {
	public int postId;
	public int ownerId;
	public String type;
	public double lat;
	public double lon;
	public String legend;
	public String picto;
	public int sharing;
	public String groups;
	public String hunts;
	public int isSharingFriend;
	public int isSharingMember;
	public int user_id;
	public int category_id;
	public long updateTime;
	public String sharedUsers;
	public int objectType;
	public String ownerName;
	public String text;
	
	public long createdTime;
	public int status;
	
	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public CarteLocal() {		
	}
	
	/**
	 * The arguments come in the order postId, user_id, ownerId, which differs from the field
	 * order. status and objectType are not set here and stay 0 until their setters are called.
	 */
	public CarteLocal(int postId, int user_id, int ownerId, String type, double lat,
			double lon, String legend, String picto, int sharing,
			String groups, String hunts, int isSharingFriend,
			int isSharingMember, int category_id,
			long updateTime, String ownerName, String text, 
			String sharedUsers, long createdTime) {		
		this.postId = postId;
		this.ownerId = ownerId;
		
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		this.legend = legend;
		this.picto = picto;
		this.sharing = sharing;
		this.groups = groups;
		this.hunts = hunts;
		this.isSharingFriend = isSharingFriend;
		this.isSharingMember = isSharingMember;
		this.user_id = user_id;
		this.category_id = category_id;
		this.updateTime = updateTime;
		this.sharedUsers = sharedUsers;
		this.ownerName = ownerName;
		this.text = text;
		this.createdTime = createdTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
