package com.zalrebex.zangi.items;

/**
 * One choice of the sound-type dialog: its label and whether it is the current choice.
 */
public class SoundTypeItem {
    private final String name;
    private final boolean selected;

    public SoundTypeItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }
}
