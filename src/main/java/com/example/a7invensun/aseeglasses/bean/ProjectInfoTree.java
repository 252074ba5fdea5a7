/*
 * Collects the project's name, participants, attributes and status strings for the PC. The fields
 * are set one by one and read back only as JSON.
 */
package com.example.a7invensun.aseeglasses.bean;

import java.util.List;

/**
 * The project tree sent to the PC as JSON when it connects over TCP.
 */
public class ProjectInfoTree {
    private String project_name;
    /**
     * Each participant entry carries its own is_current flag, so which participant is in use comes
     * from the entries rather than from here.
     */
    private List<UserAttrTable> users;
    private List<ProjectAttr> project_attrs;
    /**
     * Score level, resolution, remote state and record time are all plain strings; no format is
     * checked here.
     */
    private String score_level;
    private String resolution;
    private String remote_state;
    private String record_time;

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public void setUsers(List<UserAttrTable> users) {
        this.users = users;
    }

    public void setProject_attrs(List<ProjectAttr> project_attrs) {
        this.project_attrs = project_attrs;
    }

    public void setScore_level(String score_level) {
        this.score_level = score_level;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setRemote_state(String remote_state) {
        this.remote_state = remote_state;
    }

    public void setRecord_time(String record_time) {
        this.record_time = record_time;
    }
}
