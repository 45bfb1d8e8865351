package fr.elnobex.naturapass.bean;

/**
 * A cached chat row: the conversation, the member it is with, the messages as JSON text and the
 * user they were cached for.
 */
public class ChatItem {
    public int conversationId;
    public int memberId;
    public String jsonMessages;
    public int currentUserId;

    /**
     * Stores the values as given; jsonMessages is neither parsed nor checked here, so bad JSON
     * only fails where it is read.
     */
    public ChatItem(int conversationId, int memberId, String jsonMessages, int currentUserId) {
        this.conversationId = conversationId;
        this.memberId = memberId;
        this.jsonMessages = jsonMessages;
        this.currentUserId = currentUserId;
    }
}
