/*
 * Holds one notification's fields as received, behind plain getters and setters with no checks,
 * and is Serializable so a whole instance can go through Java serialization. Apart from id and the
 * read flag, every value is kept as a string, including the post and sender ids, and the sender's
 * names, tag and picture plus the group, defunt and agenda names are stored exactly as given.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A notification of the current user. readed is the server's read flag (1 read, 0 not read),
 * type the server's notification type ("group.publication.new"...), postId the id of the object it
 * is about.
 */
public class Notifications implements Serializable {
    /**
     * Numeric, unlike postId and senderId, which are strings, so those two must be compared with
     * equals and not with ==.
     */
    private int id;
    /**
     * Starts at 0, so an instance whose read flag was never set counts as not read.
     */
    private int readed;
    private String content;
    private String link;
    /**
     * The update time is kept as the server's text; nothing here parses or orders it.
     */
    private String updated;
    private String type;
    private String postId;
    private String senderId;
    private String senderFirstName;
    private String sendLastName;
    private String senderUserTag;
    private String senderProfilePicture;
    private String groupName;
    private String defuntName;
    private String agendaName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReaded() {
        return readed;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The link is stored as given; no URL check is made here.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public String getSendLastName() {
        return sendLastName;
    }

    public void setSendLastName(String sendLastName) {
        this.sendLastName = sendLastName;
    }

    public String getSenderUserTag() {
        return senderUserTag;
    }

    public void setSenderUserTag(String senderUserTag) {
        this.senderUserTag = senderUserTag;
    }

    public String getSenderProfilePicture() {
        return senderProfilePicture;
    }

    public void setSenderProfilePicture(String senderProfilePicture) {
        this.senderProfilePicture = senderProfilePicture;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDefuntName() {
        return defuntName;
    }

    public void setDefuntName(String defuntName) {
        this.defuntName = defuntName;
    }

    public String getAgendaName() {
        return agendaName;
    }

    public void setAgendaName(String agendaName) {
        this.agendaName = agendaName;
    }

}
