/*
 * Holds one key/value pair with an optional description. With the no-argument constructor, each
 * field stays null until its setter runs.
 */
package ru.solratix.replaceable;

public class Entry {
    private String key;
    private String value;
    private String description;

    public Entry() {
    }

    public Entry(String key, String value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public void setDescription(String description) { this.description = description; }
}
