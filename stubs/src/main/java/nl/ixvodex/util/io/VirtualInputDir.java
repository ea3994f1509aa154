/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A directory from which files are read by name.
 */
public interface VirtualInputDir {
    InputStream getInputStream(String fileName) throws IOException;
}
