/*
 * Stores one finished recording: save path, video length, test time, participant name and project
 * key.
 */
package com.example.a7invensun.aseeglasses.bean.daobean;

/**
 * One finished recording: where it was saved, its length, when and by whom.
 */
public class RecordEntity {

    private String savePath;
    /**
     * All fields are plain strings, so lengths and times keep whatever text the writer used and
     * are not parsed here.
     */
    private String videoTime;
    private String testTime;
    private String userName;
    /**
     * The field name's spelling is kept here, and the accessors use the same spelling.
     */
    private String experiement_name_key;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getExperiement_name_key() {
        return experiement_name_key;
    }

    public void setExperiement_name_key(String experiement_name_key) {
        this.experiement_name_key = experiement_name_key;
    }
}
