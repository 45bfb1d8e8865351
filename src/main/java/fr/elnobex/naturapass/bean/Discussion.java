/*
 * Stores one discussion message as plain fields behind getters and setters. Every id, the date and
 * the picture stay text, and no method parses, checks or combines them.
 */
package fr.elnobex.naturapass.bean;

/**
 * A chat message of a group or hunt discussion. created is the server's date text
 * (yyyy-MM-dd'T'HH:mm:ssZZZZ); userAdmin tells whether its owner administers the group or hunt.
 */
public class Discussion {
    /**
     * The message id is text, not a number, so compare it with equals.
     */
    private String messageId;
    private String content;
    /**
     * Stays unparsed; callers turn it into a date themselves using the pattern above.
     */
    private String created;
    /**
     * false until setUserAdmin runs, so an unfilled message reads as written by a non-admin.
     */
    private boolean userAdmin;
    /**
     * The owner id is text as well, so matching it against a numeric user id needs a conversion on
     * one side.
     */
    private String ownerId;
    private String ownerFullName;
    private String ownerProfilePicture;
    private String ownerUserTag;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isUserAdmin() {
        return userAdmin;
    }

    public void setUserAdmin(boolean userAdmin) {
        this.userAdmin = userAdmin;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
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

}
