package fr.elnobex.naturapass.common;

import android.content.Context;

import java.io.File;

/**
 * Folder of cached files in the app's cache directory, one file per key.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "addresses");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /** The file kept for key; it exists only once something was written to it. */
    public File getFile(String key) {
        // Files are named by the key's hashCode, so two keys with equal hash codes share one file.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }
}
