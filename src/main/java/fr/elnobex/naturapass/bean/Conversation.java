/*
 * Serializable conversation that reports item type 1 and holds its participants plus the last
 * message and its sender's details.
 */
package fr.elnobex.naturapass.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Conversation implements Item, Serializable{
	public int id;
	public int type;
	public String name;
	public String lastMessage;
	public ArrayList<FriendsList> participants = new ArrayList<FriendsList>();
	public String lastUserImage;
	public int lastOwnerId;
	public String lastOwnerFirstName;
	public String lastOwnerLastName;
	public String lastOwnerFullName;
	public String lastOwnerUserTag;
	public int lastMessageId;
	public String createdTime, updatedTime; 
	public boolean isRead = false;
	public MesLounges mesLounges;
	public MesGroupItem groupItem;
	@Override
	public int getItemType() {
		return 1;
	}
	
	/**
	 * Joins the non-empty full names with ", " and cuts the last two characters, so participants A
	 * and B give "A, B"; no participants or no names give "".
	 */
	public String getAllParticipants(){
		StringBuilder participantsName = new StringBuilder();
		if(participants!= null && participants.size() != 0){
			for(FriendsList user : participants){
				if(!TextUtils.isEmpty(user.getFullname()))
					participantsName.append(user.getFullname()).append(", ");
			}  
			CharSequence str = participantsName.toString();
			// drop the trailing ", "
			if(!TextUtils.isEmpty(str))
				str = str.subSequence(0, str.length()-2);
			return str.toString();
		}else{
			return participantsName.toString();			
		}		
	}
	
	/**
	 * Every participant is checked without a break, so the last one whose id string equals id
	 * wins. If none matches or the picture is empty, the first participant's picture is used, and
	 * null comes back when there are no participants.
	 */
	public String getUserProfile(int id){
		String userProfile = null;
		if(participants!= null && participants.size() != 0){
			for(FriendsList user : participants){
				if(user.getId().equals(String.valueOf(id)))
					userProfile = user.getProfilepicture();
			}  
			if(TextUtils.isEmpty(userProfile))
				userProfile = participants.get(0).getProfilepicture();
			return userProfile;
		}
		return null;
	}
}
