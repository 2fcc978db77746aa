package com.app.cmcross.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the folder with everything in it. False when the path is no folder or something in it
     * could not be deleted.
     */
    public static boolean deleteDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean deleted = file.isDirectory() ? deleteDirectory(file.getPath()) : file.delete();
                if (!deleted) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
