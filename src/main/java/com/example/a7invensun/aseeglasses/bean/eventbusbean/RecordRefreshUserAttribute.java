package com.example.a7invensun.aseeglasses.bean.eventbusbean;

/**
 * EventBus event: the current participant's attributes changed. It carries no data.
 */
public class RecordRefreshUserAttribute {
}
