/*
 * Fixed cache policy: both settings always answer true, whatever the caller.
 */
package com.zalrerel.assala;

/** The offline cache settings: downloaded files are kept on storage, and downloads are on. */
public class CacheSettings {

    public static boolean keepFilesOnStorage() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
