/*
 * Holds a permission string, whether it is mandatory, and a display title.
 */
package com.velbebex;

public class Permission {

    public String permission,title;
    public boolean mandatory;

    public Permission(String permission, boolean mandatory, String title)
    {
        this.permission = permission;
        this.mandatory = mandatory;
        this.title = title;
    }
}
