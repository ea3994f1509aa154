/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * A directory to which files are written by name.
 */
public interface VirtualOutputDir {
    /**
     * @return the path of the directory
     */
    String getName();

    LineWriter getWriter(String fileName) throws IOException;

    BufferedOutputStream getOutputStream(String fileName) throws IOException;
}
