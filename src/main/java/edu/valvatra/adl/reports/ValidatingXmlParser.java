/*
 * Parses XML with the JDK SAX parser while stepping through the state tables of an XmlDtd, and
 * passes each accepted start tag, end tag and text run to an XmlHandler as element codes. Two
 * parallel stacks hold the code and the current content state of each open element, with index 0
 * standing for the document itself. A start tag moves the parent's state by a table offset and
 * pushes the child's initial state; an end tag pops and requires a final state. Validation errors
 * travel through the SAX callbacks wrapped in SAXException, and parse unwraps them back into
 * XmlException.
 */
package edu.valvatra.adl.reports;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parses an XML document with the JDK's SAX parser and checks it against
 *  the tables of an XmlDtd, reporting it to an XmlHandler by element codes.
 *  The DOCTYPE of the document, if any, is not read: the XmlDtd alone rules.
 *
 */

public final class ValidatingXmlParser extends DefaultHandler {

    private XmlDtd m_dtd;
    private XmlHandler m_handler;
    /**
     * Built once in the constructor; each call to parse makes a fresh SAXParser from it.
     */
    private SAXParserFactory m_factory;

    // The state of the document (at 0) and of each open element.
    private int[] m_states;

    // The code of each open element; -1 at the document level.
    private int[] m_codes;

    // The number of used stack entries.
    private int m_depth;

    /** stackSize is the depth of the state stack: the document level plus
     *  the deepest nesting of elements allowed.
     */
    public ValidatingXmlParser (XmlDtd dtd, int stackSize, XmlHandler handler) {
        m_dtd = dtd;
        m_handler = handler;
        // Both stacks have stackSize entries; BucketReportValidator passes 4, which covers the
        // document level and three nested elements.
        m_states = new int[stackSize];
        m_codes = new int[stackSize];
        m_factory = SAXParserFactory.newInstance();
        try {
            // Without this setting the SAX parser would load the DTD named in the DOCTYPE; a
            // factory that rejects the feature makes the constructor fail with
            // IllegalStateException.
            m_factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Parses a document read from a reader. */

    public void parse (Reader reader) throws XmlException {
        // Each parse resets the stacks, so one instance can be reused for documents one after
        // another.
        m_depth = 1;
        m_states[0] = 0;
        // Code -1 marks the document level, so startElement applies the state table there and
        // never reads elements[-1].
        m_codes[0] = -1;
        try {
            m_factory.newSAXParser().parse(new InputSource(reader), this);
        } catch (SAXException e) {
            // An XmlException raised by error() or by the handler arrives wrapped, and it is
            // rethrown as is so its message is kept.
            if (e.getException() instanceof XmlException) {
                throw (XmlException) e.getException();
            }
            throw new XmlException("[" + getClass().getName() +
                ".parse] parse error: " + e.getMessage());
        } catch (IOException e) {
            throw new XmlException("[" + getClass().getName() +
                ".parse] " + e.toString());
        } catch (ParserConfigurationException e) {
            throw new XmlException("[" + getClass().getName() +
                ".parse] " + e.toString());
        }
        // After the last end tag only the document level is left, and it must stand in a final
        // state, just as each element must in endElement.
        if (!m_dtd.finalStates[m_states[0]]) {
            throw new XmlException("[" + getClass().getName() +
                ".parse] validation error: no document element");
        }
    }

    /**
     * The SAX callbacks may only throw SAXException, so the XmlException rides inside one.
     */
    private static SAXException error (String msg) {
        return new SAXException(new XmlException(
            "[" + ValidatingXmlParser.class.getName() + "] validation error: " + msg));
    }

    // ----------
    // SAX callbacks
    // ----------

    public void startElement (String uri, String localName, String qName,
                              Attributes attrs) throws SAXException {
        Integer code = (Integer) m_dtd.nameToCode.get(qName);
        if (code == null) {
            throw error("unknown element " + qName);
        }
        // A full stack cannot take another element: with stackSize 4, depth reaches 4 after three
        // nested elements and a fourth is refused.
        if (m_depth == m_states.length) {
            throw error("element " + qName + " nested too deep");
        }
        // Inside a parent with any content no transition is checked and the parent's state stays
        // as it is.
        int parent = m_codes[m_depth - 1];
        if (parent < 0 || !m_dtd.elements[parent].any) {
            // Example: a parent in state 5 with offset 2 for this code moves to state 7;
            // NOT_ALLOWED (-128) rejects the element instead.
            byte offset = m_dtd.stateTable[m_states[m_depth - 1]][code.intValue()];
            if (offset == XmlDtd.NOT_ALLOWED) {
                throw error("element " + qName + " not allowed here");
            }
            m_states[m_depth - 1] += offset;
        }
        XmlDtd.Element element = m_dtd.elements[code.intValue()];
        // values is indexed by declaration order, not by the order in which the tag gives its
        // attributes.
        String[] values = new String[element.attributes.length];
        for (int i = 0; i < attrs.getLength(); i++) {
            int a = 0;
            while (a < values.length &&
                   !element.attributes[a].name.equals(attrs.getQName(i))) {
                a++;
            }
            if (a == values.length) {
                throw error("unknown attribute " + qName + "." + attrs.getQName(i));
            }
            values[a] = attrs.getValue(i);
            // A non-null values table limits the attribute to its keys.
            if (element.attributes[a].values != null &&
                    element.attributes[a].values.get(values[a]) == null) {
                throw error("invalid value of " + qName + "." +
                    attrs.getQName(i) + ": " + values[a]);
            }
        }
        // Once every given attribute is placed, each missing one either fails as required or takes
        // its default, which may be null.
        for (int a = 0; a < values.length; a++) {
            if (values[a] == null) {
                if (element.attributes[a].required) {
                    throw error("missing attribute " + qName + "." +
                        element.attributes[a].name);
                }
                values[a] = element.attributes[a].defaultValue;
            }
        }
        // The child is pushed before the handler is called, so the matching endElement finds its
        // own entry.
        m_states[m_depth] = element.initialState;
        m_codes[m_depth] = code.intValue();
        m_depth++;
        try {
            m_handler.startElement(code.intValue(), values);
        } catch (XmlException e) {
            throw new SAXException(e);
        }
    }

    public void endElement (String uri, String localName, String qName)
            throws SAXException {
        // Popping first leaves m_depth pointing at the closing element's entry.
        m_depth--;
        XmlDtd.Element element = m_dtd.elements[m_codes[m_depth]];
        // Elements with any content skip this check, because startElement never moved their state.
        if (!element.any && !m_dtd.finalStates[m_states[m_depth]]) {
            throw error("element " + qName + " ended before its content");
        }
        try {
            m_handler.endElement(m_codes[m_depth]);
        } catch (XmlException e) {
            throw new SAXException(e);
        }
    }

    public void characters (char[] chars, int start, int length)
            throws SAXException {
        XmlDtd.Element element = m_dtd.elements[m_codes[m_depth - 1]];
        // Element-only content accepts whitespace, which is dropped without reaching the handler;
        // any other text fails.
        if (!element.pcdata && !element.any) {
            if (new String(chars, start, length).trim().length() > 0) {
                throw error("text not allowed in element " + element.name);
            }
            return; // whitespace in element content is ignorable
        }
        try {
            m_handler.characters(chars, start, length);
        } catch (XmlException e) {
            throw new SAXException(e);
        }
    }

} // End ValidatingXmlParser.
