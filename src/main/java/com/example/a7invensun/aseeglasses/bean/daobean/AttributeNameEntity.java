/*
 * Pairs a project attribute name with its allowed values, fixed at construction.
 */
package com.example.a7invensun.aseeglasses.bean.daobean;

import java.util.List;

/**
 * A project attribute (for example "gender") with its allowed values.
 */
public class AttributeNameEntity {

    private String attribute_name;
    /**
     * Each entry holds one allowed value as its own object, not as a bare string.
     */
    private List<ContentEntity> contentEntity;

    public AttributeNameEntity(String attribute_name, List<ContentEntity> contentEntity) {
        this.attribute_name = attribute_name;
        this.contentEntity = contentEntity;
    }

    public String getAttribute_name() {
        return attribute_name;
    }

    public List<ContentEntity> getContentEntity() {
        return contentEntity;
    }
}
