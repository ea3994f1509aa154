/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

/**
 * Writes files beside the main file to a virtual output dir.
 */
public interface VirtualOutputDirConsumer {
    void setVirtualOutputDir(VirtualOutputDir virtualOutputDir);
}
