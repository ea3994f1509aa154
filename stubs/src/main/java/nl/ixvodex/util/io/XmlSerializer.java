/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamWriter;

/**
 * Writes content as an xml document to a stream writer.
 */
public interface XmlSerializer<T> {
    void serialize(T content, XMLStreamWriter writer, String virtualFileName) throws Exception;
}
