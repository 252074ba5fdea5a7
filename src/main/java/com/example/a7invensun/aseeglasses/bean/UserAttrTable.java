/*
 * Holds one participant and that participant's attribute pairs, both for sending to the PC and for
 * reading its updates.
 */
package com.example.a7invensun.aseeglasses.bean;

import java.util.List;

/**
 * A participant with its attributes, as sent to the PC and as received in "update_user".
 * is_current is 1 for the participant in use, else 0.
 */
public class UserAttrTable {
    private String username;
    /**
     * An int with a setter only, so it can be written but never read back through this class.
     */
    private int is_current;
    private List<UserAttr> user_attrs;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIs_current(int is_current) {
        this.is_current = is_current;
    }

    public List<UserAttr> getUser_attrs() {
        return user_attrs;
    }

    public void setUser_attrs(List<UserAttr> user_attrs) {
        this.user_attrs = user_attrs;
    }
}
