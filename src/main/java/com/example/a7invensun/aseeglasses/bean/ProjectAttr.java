/*
 * Holds one project attribute name and its allowed values, written into the project tree sent to
 * the PC.
 */
package com.example.a7invensun.aseeglasses.bean;

import java.util.List;

/**
 * An attribute name of the project with the values it may take.
 */
public class ProjectAttr {
    private String attr_name;
    private List<String> attr_value;

    public void setAttr_name(String attr_name) {
        this.attr_name = attr_name;
    }

    public void setAttr_value(List<String> attr_value) {
        this.attr_value = attr_value;
    }
}
