/*
 * Builds a JSON description of a new recording project and writes it to info.json inside the
 * project's folder under SiB_project. A camera index picks the frame size and frame rate, and the
 * time of the call is stored with them. Any failure is printed and swallowed, so the caller cannot
 * tell whether the file was written.
 */
package com.example.a7invensun.aseeglasses.utils.file;

import android.content.Context;

import com.example.a7invensun.aseeglasses.ProjectUnifiedInfo;
import com.example.a7invensun.aseeglasses.utils.FileUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProjectInfoUtils {

    /**
     * One shared Gson instance, used here only to serialize ProjectUnifiedInfo.
     */
    static Gson gson = new Gson();

    public static void newProjectFileInfo(Context cxt, String fileName,int cameraIndex, int fpsIndex){
        int fps;
        int width;
        int height;
        // Index 1 gives 1280x960 at 15 fps, 2 gives 1280x720 at 15 fps and 3 gives 800x600 at 30
        // fps. Any other value, such as 0 or 7, falls back to the same settings as 2.
        switch (cameraIndex){
            case 1:
                fps = 15;
                width = 1280;
                height = 960;
                break;
            case 2:
                width = 1280;
                height = 720;
                fps = 15;
                break;
            case 3:
                width = 800;
                height = 600;
                fps = 30;
                break;
            default:
                width = 1280;
                height = 720;
                fps = 15;
                break;
        }

        try {
            // Wall-clock milliseconds at project creation, stored as the project's start time.
            long tsInit = System.currentTimeMillis();
            File info = FileUtil.createFile(cxt.getApplicationContext(), false, "SiB_project/" + fileName, "info.json", 1074000000L);
            ProjectUnifiedInfo projectUnifiedInfo = new ProjectUnifiedInfo(fileName, width,height, fps, fpsIndex, tsInit);
            String infoString = gson.toJson(projectUnifiedInfo);
            try (FileOutputStream fos = new FileOutputStream(info)) {
                // getBytes uses the platform default charset to encode the JSON.
                fos.write(infoString.getBytes());
                fos.close();
            }
        } catch (FileUtil.NoExternalStoragePermissionException e) {
            e.printStackTrace();
        } catch (FileUtil.NoExternalStorageMountedException e) {
            e.printStackTrace();
        } catch (FileUtil.DirHasNoFreeSpaceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
