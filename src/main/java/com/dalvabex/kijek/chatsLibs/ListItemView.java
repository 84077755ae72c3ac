/*
 * Holds one list row's text, time and type. getText(0) returns the text, and any other argument
 * returns the time.
 */
package com.dalvabex.kijek.chatsLibs;

public class ListItemView {
    private String text;
    private String time;
    private int type;
    public ListItemView(String text, String time, int type) {
        this.text = text;
        this.time = time;
        this.type = type;
    }
    public String getText(int get) {
        return get == 0 ? text : time;
    }
    public int getType() {
        return type;
    }
}
