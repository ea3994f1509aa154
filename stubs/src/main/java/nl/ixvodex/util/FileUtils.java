/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

/**
 * File name helpers; both / and \ are taken as separators.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the extension of the file name without its dot, null when the file name has no dot
     */
    public static String getFileExt(String path) {
        int nameStart = getNameStart(path);
        int dot = path.lastIndexOf('.');
        if (dot < nameStart) return null;
        return path.substring(dot + 1);
    }

    /**
     * @return the path with the extension of its file name replaced, or added when it has none
     */
    public static String getPathWithOtherExtension(String path, String extension) {
        int nameStart = getNameStart(path);
        int dot = path.lastIndexOf('.');
        String base = dot < nameStart ? path : path.substring(0, dot);
        return base + '.' + extension;
    }

    private static int getNameStart(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
    }
}
