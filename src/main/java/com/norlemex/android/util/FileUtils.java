package com.norlemex.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File helpers: Java-serialised objects in cache files, directories made, emptied or deleted.
 */
public class FileUtils {

    /** The object read, or null when the file can't be read as one. */
    public static Object readObject(File file) {
        try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            NorlemexLog.error("FileUtils", "readObject " + file + ": " + e);
            return null;
        }
    }

    /** False when the object could not be written. */
    public static boolean writeObject(File file, Object object) {
        try {
            ensureParentDir(file.getAbsolutePath());
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            NorlemexLog.error("FileUtils", "writeObject " + file + ": " + e);
            return false;
        }
    }

    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean makeDirs(File dir) {
        return dir.exists() || dir.mkdirs();
    }

    public static boolean makeDirs(String path) {
        return makeDirs(new File(path));
    }

    /** Deletes what the directory holds, keeping the directory. */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    public static void deleteDirContents(File dir) {
        clearDirectory(dir);
    }

    /** Deletes the file or the directory with all it holds. */
    public static boolean deleteDir(File file) {
        if (file.isDirectory()) {
            clearDirectory(file);
        }
        return file.delete();
    }

    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }
}
