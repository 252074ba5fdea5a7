/*
 * Holds a recording's closing summary: camera sizes, video and gaze frame rates, the first frame's
 * timestamp and a duration text. Only the pixel list and video rate can be read back.
 * RemoteControlActivity builds the remote resolution text from the first pixel entry and takes the
 * video rate from here.
 */
package com.example.a7invensun.aseeglasses.bean;

import java.util.List;

/**
 * The closing "Data" object of a recording's JSON: camera size, frame rates, the first frame's
 * camera timestamp and the recording's duration text.
 */
public class Data {

    /**
     * Readers such as RemoteControlActivity use entry 0 as the current camera size, so the list's
     * order matters.
     */
    private List<Pixel> pixelList;
    private int video_fps;
    private int gaze_fps;
    /**
     * A long, so a large camera timestamp fits without overflow.
     */
    private long first_frame_tsp;
    private String hint;

    /**
     * One camera resolution.
     */
    public static class Pixel {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public List<Pixel> getPixelList() {
        return pixelList;
    }

    public void setPixelList(List<Pixel> pixelList) {
        this.pixelList = pixelList;
    }

    public int getVideo_fps() {
        return video_fps;
    }

    public void setVideo_fps(int video_fps) {
        this.video_fps = video_fps;
    }

    public void setGaze_fps(int gaze_fps) {
        this.gaze_fps = gaze_fps;
    }

    public void setFirst_frame_tsp(long first_frame_tsp) {
        this.first_frame_tsp = first_frame_tsp;
    }

    /**
     * The duration as HH:mm:ss.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }
}
