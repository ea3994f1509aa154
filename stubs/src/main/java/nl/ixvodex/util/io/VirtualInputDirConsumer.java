/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

/**
 * Reads files beside the main file from a virtual input dir.
 */
public interface VirtualInputDirConsumer {
    void setVirtualInputDir(VirtualInputDir virtualInputDir);
}
