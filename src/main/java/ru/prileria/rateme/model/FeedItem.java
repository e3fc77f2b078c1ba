/*
 * Plain holder for one photo-feed post: an int id and a photo Uri, each with a getter and a
 * setter, plus likes and dislikes taken as untyped Objects through setters only.
 */
package ru.prileria.rateme.model;

import android.net.Uri;

/**
 * A post of a user's photo feed.
 */
public class FeedItem {
    private int id;
    private Uri photo;
    private Object likes;
    private Object dislikes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Uri getPhoto() {
        return photo;
    }

    public void setPhoto(Uri photo) {
        this.photo = photo;
    }

    public void setLikes(Object likes) {
        this.likes = likes;
    }

    public void setDislikes(Object dislikes) {
        this.dislikes = dislikes;
    }
}
