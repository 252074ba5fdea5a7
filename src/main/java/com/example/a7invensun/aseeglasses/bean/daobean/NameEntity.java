/*
 * Stores one database row: a participant's value for one attribute in one project. A participant
 * with three attributes has three such rows, with name and experiment_name repeated in each.
 * UserEntity.getContentEntity queries these rows by name and experiment_name.
 */
package com.example.a7invensun.aseeglasses.bean.daobean;

/**
 * One attribute value of a participant in a project. Also posted through EventBus when a new
 * participant's attribute is chosen.
 */
public class NameEntity {

    private String name;
    private String experiment_name;
    /**
     * The attribute and value stay separate, so ShowUserAttributeAdapter can join them into one
     * line as "name: content".
     */
    private String attribute_name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExperiment_name() {
        return experiment_name;
    }

    public void setExperiment_name(String experiment_name) {
        this.experiment_name = experiment_name;
    }

    public String getAttribute_name() {
        return attribute_name;
    }

    public void setAttribute_name(String attribute_name) {
        this.attribute_name = attribute_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
