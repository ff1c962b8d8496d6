package hmi.dom.base;

import java.util.Map;

/**
 * Builds and reads the small XML documents of a management protocol: one document element holding named
 * child elements.
 */
public interface XmlDocHelper {

    /**
     * @return the XML text of an element {@code root} holding one element per entry, in order: the entry's text,
     * or, for a {@code Map} value, child elements of its own
     */
    String toXml(String root, Map<String, ?> children);

    /**
     * @return the text of each child element of the document element, by name
     * @throws ParseException if the text is no well-formed XML
     * @throws ValidateException if the document element is not {@code root}
     */
    Map<String, String> parse(String xml, String root) throws ParseException, ValidateException;
}
