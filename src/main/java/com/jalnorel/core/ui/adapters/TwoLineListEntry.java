/*
 * Holds one two-line row: an id, a tag, a kind, and the name and info texts. TwoLineArrayAdapter
 * reads the texts through package access.
 */
package com.jalnorel.core.ui.adapters;

public class TwoLineListEntry {
    /**
     * The kind of entry; this class only stores it and returns it from getType.
     */
    public enum ListEntryType {
        MYLIST,
        ENTITY
    }

    int id;
    String tag;
    ListEntryType type;
    String name;
    String info;

    public TwoLineListEntry(int id, String tag, ListEntryType type, String name, String info) {
        this.id = id;
        this.tag = tag;
        this.type = type;
        this.name = name;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public ListEntryType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}
