/*
 * Holds one MenuItemStyle built with the Reactivation key and created with the holder.
 */
package screens;

import app.style.MenuItemStyle;

public class ReactivationHolder {
    private MenuItemStyle reactivation = new MenuItemStyle("Reactivation");

    public ReactivationHolder() {
    }

    public MenuItemStyle getReactivation() {
        return this.reactivation;
    }
}
