/*
 * Static helpers that wipe local app data: every database the context lists, and everything inside
 * the cache directory.
 */
package com.dalreto.settings;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存：数据库文件和内部缓存目录
 */
public class CacheClean {

    //删除应用的数据库
    public static void cleanDatabases(Context context) {
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    //清空 cache 目录（保留目录本身）
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Deletion is depth-first: a directory's contents go before the directory itself, because
     * File.delete fails on a non-empty directory. A null or unlistable directory returns at once,
     * and failed deletes are ignored.
     */
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
