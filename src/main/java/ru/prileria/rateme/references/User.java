package ru.prileria.rateme.references;

/**
 * A user node of the database: users/<uid>.
 */
public class User {
    public String name;
    public String country;
    public String city;
    public long rates;
    public long views;
    /** The node's key, set by the reader. */
    public String id;
}
