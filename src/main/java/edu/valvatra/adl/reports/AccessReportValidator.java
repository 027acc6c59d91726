package edu.valvatra.adl.reports;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/** This class checks if an ADL access report satisfies the constraints
 *  imposed by the access report DTD. The identifier and length elements
 *  are also checked against their structural constraints.
 *
 */

public final class AccessReportValidator implements XmlHandler {

    // The DTD validator.
    private ValidatingXmlParser m_parser;

    // Accumulates parsed element content.
    private StringBuffer m_content;

    // Indicates whether character handling is active.
    private boolean m_captureContent;

    // Creates an instance of the validator.
    public AccessReportValidator() {
        m_parser = new ValidatingXmlParser(new AccessReportDtd(), 10, this);
        m_content = new StringBuffer();
        m_captureContent = false;
    }

    // Parses the report trying to match it against the grammar.
    public void validate (Reader reader) throws XmlException {
        try {
            m_parser.parse(reader);
        } catch (XmlException e) {
            // State is cleared on failure so the same instance can validate another report without
            // carrying partial content into it.
            m_content.setLength(0);
            m_captureContent = false;
            throw e;
        }
    }

    // ----------
    // callbacks
    // ----------

    public void startElement (int elemCode, String[] attrValues) {
        switch (elemCode) {
        case AccessReportDtd.E_IDENTIFIER:
        case AccessReportDtd.E_LENGTH:
            m_captureContent = true;
            break;
        }
    }

    /**
     * Called for every element. The content buffer and capture flag are reset at the end whatever
     * the code.
     */
    public void endElement (int elemCode) throws XmlException {
        switch (elemCode) {
        case AccessReportDtd.E_IDENTIFIER:
            String adlId = m_content.toString();
            int delimIdx = adlId.indexOf(':');
            // A missing colon (-1) or a leading one (0) means an empty collection part. A trailing
            // one means an empty local part: "a:" has length 2 and colon index 1. Only the first
            // colon is checked, so "a:b:c" passes.
            if (delimIdx <= 0 || delimIdx >= adlId.length() - 1) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid ADL identifier: " +
                    adlId);
            }
            break;
        case AccessReportDtd.E_LENGTH:
            try {
                // Negative numbers are turned into a NumberFormatException so they share the
                // message for non-numeric, empty, padded or out-of-int-range text.
                if (Integer.parseInt(m_content.toString()) < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid length: " +
                    m_content.toString());
            }
            break;
        }
        m_content.setLength(0);
        m_captureContent = false;
    }

    public void characters (char[] string, int start, int length) {
        // Text is collected only between the start and end of identifier or length.
        if (m_captureContent) {
            m_content.append(string, start, length);
        }
    }

    // ----------
    // test driver
    // ----------

    /** Usage:
     *    java AccessReportValidator file
     */

    public static void main (String[] args) throws IOException, XmlException {
        if (args.length != 1) {
            System.err.println("usage: java edu.valvatra.adl.reports." +
                "AccessReportValidator file"); 
            System.exit(1);
        }
        AccessReportValidator v = new AccessReportValidator();
        FileReader reader = new FileReader(args[0]);
        try {
            v.validate(reader);
        } finally {
            reader.close();
        }
    }

} // End AccessReportValidator.
