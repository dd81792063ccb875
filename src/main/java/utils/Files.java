/*
 * Thin wrappers over java.io.File that return its boolean or path results.
 */
package utils;

import java.io.File;

public final class Files {
    private Files() {
    }

    public static boolean createFolder(String path) {
        File folder = new File(path);
        // An existing folder counts as success, so repeated calls return true.
        return folder.isDirectory() || folder.mkdirs();
    }

    public static String getParentFolder(String path) {
        return new File(path).getParent();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
