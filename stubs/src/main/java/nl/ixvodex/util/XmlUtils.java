/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * @return a stream writer that writes UTF-8 to the stream; virtualFileName is only the name of the target
     */
    public static XMLStreamWriter createStreamWriter(OutputStream out, String virtualFileName) throws XMLStreamException {
        return XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
    }
}
