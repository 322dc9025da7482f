/*
 * Holds an index and a title; only the title is read back, through getTitle.
 */
package com.tallatix.view;

public class NamedItem {

    private int index;
    private String title;

    public NamedItem(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
