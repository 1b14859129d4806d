/*
 * Mutable holder for a menu entry's text, numeric ID, icon ID, visibility, enabled state and an
 * arbitrary tag, with constructors for common field combinations.
 */
package com.zalrafen.classes;

public class ZalrafenMenuItem {
    public String Text;
    public int ID;
    /**
     * Stays -1 unless the three-argument constructor sets it.
     */
    public int IconID = -1;
    public boolean visible = true;
    public boolean enabled = true;
    public Object Tag;

    public ZalrafenMenuItem() { }

    public ZalrafenMenuItem(String text) {
        Text = text;
    }

    public ZalrafenMenuItem(String text, int menuID) {
        Text = text;
        ID = menuID;
    }

    public ZalrafenMenuItem(String text, int menuID, int iconID) {
        this.Text = text;
        this.ID = menuID;
        this.IconID = iconID;
    }
}
