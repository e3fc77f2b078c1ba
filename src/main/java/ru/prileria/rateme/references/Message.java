package ru.prileria.rateme.references;

/**
 * A chat message as stored in both users' dialogs; each side keeps "new" or "read" statuses.
 */
public class Message {
    public String messageText;
    public String sender;
    public String senderStatus;
    public String receiverStatus;
    public long messageTime;

    public Message(String messageText, String sender, String senderStatus, String receiverStatus) {
        this.messageText = messageText;
        this.sender = sender;
        this.senderStatus = senderStatus;
        this.receiverStatus = receiverStatus;
        this.messageTime = System.currentTimeMillis();
    }
}
