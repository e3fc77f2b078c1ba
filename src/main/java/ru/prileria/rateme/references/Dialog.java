package ru.prileria.rateme.references;

/**
 * A conversation row: the partner's uid and name and the last message.
 */
public class Dialog {
    public String id;
    public String name;
    public String lastMessage;

    public Dialog(String id, String name, String lastMessage) {
        this.id = id;
        this.name = name;
        this.lastMessage = lastMessage;
    }
}
