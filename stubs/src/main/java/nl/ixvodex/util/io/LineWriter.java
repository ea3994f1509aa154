/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer for text files written line by line, around another writer.
 */
public class LineWriter extends Writer {
    private final Writer writer;

    public LineWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Writes the line followed by a line feed.
     */
    public void writeLine(String line) throws IOException {
        writer.write(line);
        writer.write('\n');
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
