/*
 * Checks, in order, write permission (public storage only), that external storage is mounted and
 * that its free space is enough, then creates the folder chain and the file. Each failed check
 * becomes its own IOException subclass, so callers can tell them apart or catch IOException for
 * all.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Creates files for recordings and project data on external storage.
 */
public class FileUtil {

    /**
     * WRITE_EXTERNAL_STORAGE is not granted.
     */
    public static class NoExternalStoragePermissionException extends IOException {
        public NoExternalStoragePermissionException() {
            super("WRITE_EXTERNAL_STORAGE not granted");
        }
    }

    /**
     * External storage is not mounted.
     */
    public static class NoExternalStorageMountedException extends IOException {
        public NoExternalStorageMountedException() {
            super("external storage not mounted");
        }
    }

    /**
     * The storage has less free space than asked for.
     */
    public static class DirHasNoFreeSpaceException extends IOException {
        public DirHasNoFreeSpaceException() {
            super("not enough free space");
        }
    }

    /**
     * Creates dirPath/fileName under the external storage root (or, when isPrivate, under the
     * app's own external files directory), with any missing folders. An existing file is kept.
     *
     * @param dirPath      folder relative to the root, e.g. "SiB_project/demo"
     * @param minFreeBytes the storage must have at least this many bytes free
     */
    public static File createFile(Context context, boolean isPrivate, String dirPath, String fileName,
                                  long minFreeBytes)
            throws NoExternalStoragePermissionException, NoExternalStorageMountedException,
            DirHasNoFreeSpaceException, IOException {
        // The app's own external files directory needs no permission, so the check is skipped when
        // isPrivate.
        if (!isPrivate && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new NoExternalStoragePermissionException();
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoExternalStorageMountedException();
        }
        File root = isPrivate ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        // Space is measured on the storage root before any folder is made; a minFreeBytes of 0
        // always passes.
        if (root.getUsableSpace() < minFreeBytes) {
            throw new DirHasNoFreeSpaceException();
        }
        File dir = new File(root, dirPath);
        // isDirectory is tested first so an existing folder passes, since mkdirs returns false
        // when it creates nothing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        // Returns false and keeps the contents when the file exists; it can still throw
        // IOException, which reaches the caller.
        file.createNewFile();
        return file;
    }
}
