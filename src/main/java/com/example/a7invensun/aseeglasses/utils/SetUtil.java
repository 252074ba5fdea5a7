/*
 * Reads and writes string settings in one private SharedPreferences file through a lazily created
 * singleton, falling back to fixed defaults for keys never saved. getSetType parses the stored
 * string as an int, getSetTypeName turns it into display text from string arrays, and getPixel
 * maps the resolution choice to width, height and frame rate.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.a7invensun.aseeglasses.MyApplication;
import com.example.a7invensun.aseeglasses.R;
import com.example.a7invensun.aseeglasses.bean.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved settings, all kept as strings: projectName, username, hzMode (gaze rate in Hz),
 * darkMode (environment 1 to 3) and resulotion (1 = 1280x960@15, 2 = 1280x720@15,
 * 3 = 800x600@30, as the cameraIndex of ProjectInfoUtils).
 */
public class SetUtil {

    private static final String PREFS_NAME = "settings";
    /** Gaze rates offered, in Hz; hzMode holds one of them. */
    public static final int[] HZ_VALUES = {30, 60, 120};

    private static SetUtil instance;

    private SetUtil() {
    }

    public static synchronized SetUtil getInstance() {
        if (instance == null) {
            instance = new SetUtil();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return MyApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Value used while nothing is saved, so a fresh install can record. */
    private static String defaultValue(String key) {
        switch (key) {
            case "projectName":
                return "project";
            case "username":
                return "participant";
            case "hzMode":
                return "60";
            case "darkMode":
                return "1";
            case "resulotion":
                return "2";
            default:
                // Other keys default to an empty string, which getSetType cannot parse as an int.
                return "";
        }
    }

    public String getOtherMessage(String key) {
        return prefs().getString(key, defaultValue(key));
    }

    public int getSetType(String key) {
        // Throws NumberFormatException when the stored text is not a whole number.
        return Integer.parseInt(getOtherMessage(key));
    }

    /** Display name of a setting, e.g. "60Hz", "1280x720@15fps" or the environment's name. */
    public String getSetTypeName(String key) {
        Context context = MyApplication.getContext();
        switch (key) {
            case "hzMode":
                return getSetType(key) + "Hz";
            case "darkMode":
                // Stored values start at 1, so 1 picks element 0 of environment_names; a value
                // outside the array's length throws.
                return context.getResources().getStringArray(R.array.environment_names)[getSetType(key) - 1];
            case "resulotion":
                return context.getResources().getStringArray(R.array.resolution_names)[getSetType(key) - 1];
            default:
                return "";
        }
    }

    /** One pixel entry with the saved resolution, and its video frame rate. */
    public Data getPixel() {
        int width = 1280;
        int height = 720;
        int fps = 15;
        // Starts from option 2's values: 1 only raises the height to 960, 3 changes all three, and
        // 2 or any unknown number keeps 1280x720 at 15 fps.
        switch (getSetType("resulotion")) {
            case 1:
                height = 960;
                break;
            case 3:
                width = 800;
                height = 600;
                fps = 30;
                break;
        }
        Data.Pixel pixel = new Data.Pixel();
        pixel.setWidth(width);
        pixel.setHeight(height);
        List<Data.Pixel> pixelList = new ArrayList<>();
        pixelList.add(pixel);
        Data data = new Data();
        data.setPixelList(pixelList);
        data.setVideo_fps(fps);
        return data;
    }

    public void save(String key, String value) {
        // apply writes to disk in the background, but a following getOtherMessage already sees the
        // new value.
        prefs().edit().putString(key, value).apply();
    }
}
