/*
 * Comment on a post, carrying author details, like and unlike flags and counts, and an edit flag.
 * It is Parcelable, and writeToParcel and the Parcel constructor share one field order. It is also
 * Comparable, so lists of comments sort by created time, oldest first, with DateUtils.sdf_input
 * parsing the dates.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fr.elnobex.naturapass.common.DateUtils;

import java.text.ParseException;

public class Comments implements Parcelable, Comparable<Comments> {
	/**
	 * Rebuilds a Comments object through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {

		@Override
		public Comments createFromParcel(Parcel source) {
			return new Comments(source);
		}

		@Override
		public Comments[] newArray(int size) {
			return new Comments[size];
		}
	};
	private String postId;
	private String commentId;
	private String created;
	private String content;
	private String ownerId;
	private String ownerFirstName;
	private String ownerLastName;
	private String ownerProfilePicture;
	/**
	 * isUserLike and isUserUnLike are separate flags, and nothing in this class keeps them
	 * exclusive.
	 */
	private boolean isUserLike;
	private boolean isUserUnLike;
	private int unLikesCount;
	private int likesCount;
	private String ownerUserTag; 
	private boolean isEdit = false;

	/**
	 * Empty constructor for code that fills the fields through setters.
	 */
	public Comments() {

	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerFirstName() {
		return ownerFirstName;
	}

	public void setOwnerFirstName(String ownerFirstName) {
		this.ownerFirstName = ownerFirstName;
	}

	public String getOwnerLastName() {
		return ownerLastName;
	}

	public void setOwnerLastName(String ownerLastName) {
		this.ownerLastName = ownerLastName;
	}

	public String getOwnerProfilePicture() {
		return ownerProfilePicture;
	}

	public void setOwnerProfilePicture(String ownerProfilePicture) {
		this.ownerProfilePicture = ownerProfilePicture;
	}

	public String getOwnerUserTag() {
		return ownerUserTag;
	}

	public void setOwnerUserTag(String ownerUserTag) {
		this.ownerUserTag = ownerUserTag;
	}

	public boolean isUserUnLike() {
		return isUserUnLike;
	}

	public void setUserUnLike(boolean isUserUnLike) {
		this.isUserUnLike = isUserUnLike;
	}

	public int getUnLikesCount() {
		return unLikesCount;
	}

	public void setUnLikesCount(int unLikesCount) {
		this.unLikesCount = unLikesCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public boolean isUserLike() {
		return isUserLike;
	}

	public void setUserLike(boolean isUserLike) {
		this.isUserLike = isUserLike;
	}	
	
	public boolean isEdit() {
		return isEdit;
	}

	public void setIsEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/**
	 * Reads values by position, in exactly the order writeToParcel writes them; booleans arrive as
	 * ints, and any nonzero value reads as true.
	 */
	public Comments(Parcel source) {
		isUserUnLike = source.readInt() != 0;
		unLikesCount = source.readInt();
		likesCount = source.readInt();

		content = source.readString();
		created = source.readString();
		commentId = source.readString();

		isUserLike = source.readInt() != 0;

		ownerId = source.readString();
		ownerFirstName = source.readString();
		ownerLastName = source.readString();
		ownerProfilePicture = source.readString();
		ownerUserTag = source.readString();

		postId = source.readString();
		isEdit = source.readInt() != 0;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as 1 or 0 through writeInt; reordering any write needs the same
		// change in the Parcel constructor.
		dest.writeInt(isUserUnLike ? 1 : 0);
		dest.writeInt(unLikesCount);
		dest.writeInt(likesCount);

		dest.writeString(content);
		dest.writeString(created);
		dest.writeString(commentId);

		dest.writeInt(isUserLike ? 1 : 0);

		dest.writeString(ownerId);
		dest.writeString(ownerFirstName);
		dest.writeString(ownerLastName);
		dest.writeString(ownerProfilePicture);
		dest.writeString(ownerUserTag);
		dest.writeString(postId);
		dest.writeInt(isEdit ? 1 : 0);

	}

	@Override
	public int compareTo(Comments com) {

		// When either created value is empty or null the result is 0, so those comments keep their
		// relative order under a stable sort such as Collections.sort.
		if (!TextUtils.isEmpty(this.getCreated()) && !TextUtils.isEmpty(com.getCreated())) {
			
			try {
				// Compares the parsed dates, so a comment created before another returns a
				// negative value and sorts first.
				return (DateUtils.sdf_input.parse(this.getCreated())).compareTo(DateUtils.sdf_input.parse(com.getCreated()));
			} catch (ParseException e) {
				// unparseable dates compare as equal
			}
		} 
		return 0;
	}

}
