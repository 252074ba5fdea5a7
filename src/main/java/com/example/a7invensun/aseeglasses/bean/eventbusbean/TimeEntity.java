/*
 * Carries one elapsed recording time as text for EventBus subscribers.
 */
package com.example.a7invensun.aseeglasses.bean.eventbusbean;

/**
 * EventBus event with the elapsed recording time, e.g. "00:01:05".
 */
public class TimeEntity {

    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
