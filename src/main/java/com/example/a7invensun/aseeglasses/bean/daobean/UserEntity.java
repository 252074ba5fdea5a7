/*
 * Stores one participant row, a name plus a project name, as ProjectActivity inserts it when a new
 * test starts.
 */
package com.example.a7invensun.aseeglasses.bean.daobean;

import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;

import java.util.List;

/**
 * A participant of a project: one row per project and name.
 */
public class UserEntity {

    private String name;
    private String experiment_name;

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

    /**
     * Reads this participant's attributes from the database.
     */
    public List<NameEntity> getContentEntity() {
        // Runs a new database query on every call, with nothing cached. Both name and
        // experiment_name must be set first, because they are the query keys.
        return GreenDaoUtil.getInstance().queryFromNameTable(name, experiment_name);
    }
}
