/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;

/**
 * Reads an xml document from a stream reader and hands its content to a handler.
 */
public interface XmlParser<T> {
    void parse(XMLStreamReader reader, String virtualFileName, T handler) throws Exception;
}
