/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.io.XmlParser;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Parses the xml document in the stream with the parser, which hands its content to the handler.
     * Any failure comes out as an IOException that names virtualFileName. The stream is closed.
     */
    public static <T> void parse(InputStream in, String virtualFileName, XmlParser<T> parser, T handler) throws IOException {
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            try {
                parser.parse(reader, virtualFileName, handler);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            throw new IOException("Can not parse " + virtualFileName + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }
}
