/*
 * Copies named asset files into a private app directory once. Each name is copied only if no file
 * of that name exists yet, so later calls leave existing copies untouched. The directory is
 * returned to the caller.
 */
package com.selreno.sdk.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class  FileUtil {
    private static final String TAG = "Asapp_TrackerSDK" + "[" + FileUtil.class.getSimpleName() + "]";


    /**
     * Stops at the first file that fails; files copied before it stay in place.
     */
    public static File writeAssetsFileToPrivateDir(Context context, String[] fileNameList, String topDirName) throws IOException {
        // getDir creates the directory if needed; Android prefixes its name with "app_".
        File dir = context.getDir(topDirName, Context.MODE_PRIVATE);
        for (String name : fileNameList) {
            writePrivateFile(context, name, dir);
        }

        return dir;
    }

    private static void writePrivateFile(Context context, String fileName, File dir) throws IOException {

        File file = new File(dir, fileName);
        // Existence is the only check, so an existing file is never refreshed, even if the asset
        // has changed.
        if(!file.exists()) {
            file.createNewFile();

            // A failed copy removes the file, so a later call copies the asset again.
            try (InputStream stream = context.getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
                 FileOutputStream fos = new FileOutputStream(file)) {

                int bytesRead;
                byte[] buffer = new byte[1024*2];
                // Copies in 2 KB chunks until read returns -1 at end of stream.
                while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
                fos.close();
                stream.close();
            } catch (IOException e) {
                file.delete();
                throw e;
            }

            // Logged only after a successful copy, never for files that already exist.
            Log.w(TAG,"Write config file："+ file.getAbsolutePath());
        }
    }
}
