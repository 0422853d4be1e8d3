/*
 * Resolves and changes paths under the app's private files directory, which it gets from the
 * application context: it builds absolute paths, lists files recursively, copies and deletes.
 * Every entry point takes a path relative to that directory and builds the File itself, so callers
 * pass only relative strings. All non-private methods are static synchronized, so they lock on the
 * DLCUtils class and file work from different threads runs one at a time. The recursive calls
 * re-enter that same lock.
 */
package com.dralatec.dlc;

import android.content.Context;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DLCUtils {

    /**
     * Joins sDir and sPackageFileName with "/" below the files directory. Nothing is checked or
     * created, so the path may not exist yet; for example, sDir "dlc" and name "pack.zip" give
     * <filesDir>/dlc/pack.zip.
     */
    static synchronized String getFilePath(String sDir, String sPackageFileName) {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File packageDir = new File(filesDir, sDir + "/" + sPackageFileName);
        return packageDir.getAbsolutePath();
    }

    /**
     * Collects files below dirPath recursively as paths relative to filesDir, joined with "/".
     * Directories themselves are not listed. A missing or non-directory dirPath gives an empty
     * list, because File.listFiles returns null for it.
     */
    static synchronized List<String> listFiles(String dirPath) {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File targetDir = new File(filesDir, dirPath);

        File[] files = targetDir.listFiles();

        List<String> results = new ArrayList<String>();

        if (files != null) {
            for (File f : files)
                if (f.isDirectory()) {
                    results.addAll(listFiles(dirPath + "/" + f.getName()));
                } else {
                    results.add(dirPath + "/" + f.getName());
                }
        }

        return results;
    }

    /**
     * Copies is into dst in 1 KB chunks. When dst exists and override is false it returns without
     * writing, but the outer finally still closes is, so the stream passed in is closed on every
     * path. With override set, FileOutputStream truncates an existing dst.
     */
    private static void copyStream(InputStream is, File dst, boolean override) throws IOException {
        try {
            if (dst.exists() && !override) {
                return;
            }
            OutputStream os = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Mirrors src onto dest, both relative to the files directory. Directories are created one
     * level at a time with mkdir as the walk descends, and files go through copyStream. A missing
     * src returns without doing anything, and override decides whether existing files are
     * replaced.
     */
    static synchronized void copyPath(String src, String dest, boolean override) throws IOException {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File srcDir = new File(filesDir, src);
        File dstDir = new File(filesDir, dest);

        if (!srcDir.exists()) {
            return;
        }

        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                // The second exists check accepts a directory that appeared after the first check,
                // so only a real failure logs and abandons this branch.
                if(!dstDir.mkdir() && !dstDir.exists()) {
                    DralatecUtils.LogError("DRALATEC DLCUtils", "(copyOnFS) Unable to create directory" + dstDir.getAbsolutePath());
                    return;
                }
            }

            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copyPath(src + File.separator + children[i], dest + File.separator + children[i], override);
            }
        } else {
            copyStream(new FileInputStream(srcDir), dstDir, override);
        }
    }

    /**
     * Deletes a single file or an empty directory. A path that is already absent counts as success
     * and returns true.
     */
    public static synchronized boolean deleteFile(String targetPath) {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File targetDir = new File(filesDir, targetPath);

        if (!targetDir.exists()) {
            return true;
        }

        return targetDir.delete();
    }

    /**
     * Deletes children depth first before the directory itself, since File.delete cannot remove a
     * non-empty directory. The first failure stops the walk and returns false, and whatever was
     * not yet deleted stays in place.
     */
    public static synchronized boolean deleteRecursively(String targetPath) {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File targetDir = new File(filesDir, targetPath);

        if (!targetDir.exists()) {
            return true;
        }

        if (targetDir.isDirectory()) {
            for (File file : targetDir.listFiles()) {
                if (!deleteRecursively(targetPath + File.separator + file.getName())) {
                    return false;
                }
            }
        }

        return targetDir.delete();
    }

    /**
     * Same walk as listFiles, but it returns absolute paths.
     */
    static synchronized List<String> listAbsolutePaths(String dirPath) {
        Context context = DralatecApp.getAppContext();
        File filesDir = context.getFilesDir();
        File targetDir = new File(filesDir, dirPath);

        File[] files = targetDir.listFiles();

        List<String> results = new ArrayList<String>();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    results.addAll(listAbsolutePaths(dirPath + "/" + f.getName()));
                } else {
                    results.add(f.getAbsolutePath());
                }
            }
        }

        return results;
    }
}
