/*
 * Carries the name of the participant to switch to, as an EventBus event, fixed at construction.
 */
package com.example.a7invensun.aseeglasses.bean.eventbusbean;

/**
 * EventBus event: the participant chosen in the participant list becomes the current one.
 */
public class SwitchUserEntity {

    private String username;

    public SwitchUserEntity(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
