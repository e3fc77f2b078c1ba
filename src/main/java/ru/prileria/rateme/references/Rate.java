/*
 * Holds one rate record: sender, receiver, time, quality, points and an optional comment.
 */
package ru.prileria.rateme.references;

/**
 * One rate under rates/<receiver>: points is 1 or -1 for the rated quality.
 */
public class Rate {
    public String comment;
    public long time;
    public String quality;
    public int points;
    public String sender;
    public String receiver;

    /**
     * Empty constructor so the database client can build a Rate when reading a node; the other
     * constructor fills every field.
     */
    public Rate() {
    }

    public Rate(String comment, long time, String quality, int points, String sender, String receiver) {
        this.comment = comment;
        this.time = time;
        this.quality = quality;
        this.points = points;
        this.sender = sender;
        this.receiver = receiver;
    }
}
