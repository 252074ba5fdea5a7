/*
 * Wraps one allowed attribute value, set once in the constructor.
 */
package com.example.a7invensun.aseeglasses.bean.daobean;

/**
 * One allowed value of a project attribute.
 */
public class ContentEntity {

    private String content;

    public ContentEntity(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
