/*
 * Maps one UDP JSON message between phone and PC by field name: its type, its id and an optional
 * arguments object. Requests are read from msg_id and the getters of Arguments. Replies and
 * notices are built with the setters. Fields absent from an incoming message stay null.
 */
package com.example.a7invensun.aseeglasses.bean.udpbean;

/**
 * One JSON message of the PC link on UDP: a request from the PC ("cmd", msg_id "req_...") or the
 * phone's answer ("rsp_...") or notice ("notify"). Gson maps the fields by name.
 */
public class UDPCmdEntity {
    private String msg_type;
    private String msg_id;
    /**
     * Null when the incoming JSON has no arguments object, so readers must check it before calling
     * its getters.
     */
    private Arguments arguments;

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    /**
     * The arguments of a message. All values are strings, numbers included.
     */
    public static class Arguments {
        private String state;
        private String left_score;
        private String right_score;
        private String mobile_port_eye_data;
        private String mobile_port_heartbeat;
        /**
         * Ports arrive as strings, so callers parse them: "5000" becomes the number 5000. A
         * missing port stays null.
         */
        private String pc_ip;
        private String pc_port_eye_img;
        private String pc_port_scene_img;
        private String pc_port_scene_audio;
        private String ctrl_mode;
        private String resolution;
        private String environment;
        private String points;
        /**
         * The coordinates also arrive as strings, so parsing them, and handling a missing value,
         * is left to the caller.
         */
        private String x;
        private String y;

        public void setState(String state) {
            this.state = state;
        }

        public void setLeft_score(String left_score) {
            this.left_score = left_score;
        }

        public void setRight_score(String right_score) {
            this.right_score = right_score;
        }

        public void setMobile_port_eye_data(String mobile_port_eye_data) {
            this.mobile_port_eye_data = mobile_port_eye_data;
        }

        public void setMobile_port_heartbeat(String mobile_port_heartbeat) {
            this.mobile_port_heartbeat = mobile_port_heartbeat;
        }

        public String getPc_ip() {
            return pc_ip;
        }

        public String getPc_port_eye_img() {
            return pc_port_eye_img;
        }

        public String getPc_port_scene_img() {
            return pc_port_scene_img;
        }

        public String getPc_port_scene_audio() {
            return pc_port_scene_audio;
        }

        public String getCtrl_mode() {
            return ctrl_mode;
        }

        public String getResolution() {
            return resolution;
        }

        public String getEnvironment() {
            return environment;
        }

        public String getPoints() {
            return points;
        }

        public String getX() {
            return x;
        }

        public String getY() {
            return y;
        }
    }
}
