/*
 * Measures and empties the app's internal and external cache directories. sizeOf walks each tree
 * recursively and adds up file lengths, and getCacheSize formats the total in steps of 1024.
 * clearCache deletes everything inside both directories but keeps the directories themselves.
 */
package com.elreto.klduanju.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache folders (internal and external cache dirs).
 */
public final class SystemCacheManager {

    private SystemCacheManager() {
    }

    /**
     * Total cache size as text, e.g. "0B", "12.5KB", "3.2MB".
     */
    public static String getCacheSize(Context context) {
        // The external cache dir can be null, and sizeOf counts a null directory as 0.
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        // For example, 12800 bytes gives 12.5, printed as "12.5KB". 3355443 bytes gives 3276.8 KB,
        // then 3.2 after the loop, printed as "3.2MB".
        double value = size / 1024.0;
        int unit = 0;
        // The unit stops at GB, so 2 TB prints as "2048.0GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        // listFiles returns null for an unreadable directory, which adds nothing to the total.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Each child's contents are deleted first, so a directory is empty by the time delete
            // is called on it. Failed deletes are ignored.
            deleteContents(child);
            child.delete();
        }
    }
}
