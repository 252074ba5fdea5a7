/*
 * Holds one participant attribute as a key and value pair, both strings and unchecked, used inside
 * UserAttrTable.
 */
package com.example.a7invensun.aseeglasses.bean;

/**
 * One attribute of a participant: its name (key) and value.
 */
public class UserAttr {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
