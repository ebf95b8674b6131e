/*
 * Immutable row for an icon-editing list, holding a label, a drawable and flags. Each constructor
 * sets the fields it does not take, so title defaults to an empty string and isChecked and
 * isHeader default to false.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons.model;

import android.graphics.drawable.Drawable;

public class EditableIcon {

    public final String title;
    public final String label;
    public final Drawable icon;
    public final boolean isHeader;

    public final boolean isChecked;

    public EditableIcon(String label, Drawable icon, boolean isChecked) {
        this.isChecked = isChecked;
        this.title = "";
        this.label = label;
        this.icon = icon;
        this.isHeader = false;
    }

    /**
     * Only this constructor can mark a row as a header, and it always leaves isChecked false.
     */
    public EditableIcon(boolean isHeader, String label, Drawable icon) {
        this.isHeader = isHeader;
        this.isChecked = false;
        this.title = "";
        this.label = label;
        this.icon = icon;
    }
    public EditableIcon(String title, String label, Drawable icon) {
        this.isChecked = false;
        this.title = title;
        this.label = label;
        this.icon = icon;
        this.isHeader = false;
    }

}
