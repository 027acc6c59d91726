/*
 * Checks an ADL browse report against BrowseReportDtd through a ValidatingXmlParser, with this
 * object as the callback handler. startElement turns on content capture for height, identifier,
 * transfer-size and width, and characters appends text only while capture is on. endElement tests
 * the captured text, then clears the buffer and the flag. Any failure reaches the caller as an
 * XmlException from validate, and a valid report returns nothing.
 */
package edu.valvatra.adl.reports;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/** This class checks if an ADL browse report satisfies the constraints
 *  imposed by the browse report DTD. The token elements 'identifier', 'height',
 *  'width', and 'transfer-size' are also checked against their structural constraints.
 *
 */

public final class BrowseReportValidator implements XmlHandler {

    // The DTD validator.
    private ValidatingXmlParser m_parser;

    // Accumulates parsed element content.
    private StringBuffer m_content;

    // Indicates whether character handling is active.
    private boolean m_captureContent;

    // Creates an instance of the validator.
    public BrowseReportValidator() {
        m_parser = new ValidatingXmlParser(new BrowseReportDtd(), 4, this);
        m_content = new StringBuffer();
        m_captureContent = false;
    }

    // Parses the report trying to match it against the grammar.
    public void validate (Reader reader) throws XmlException {
        // On failure the buffer and flag are cleared before rethrowing, so a later validate call
        // on the same instance does not start with stale text.
        try {
            m_parser.parse(reader);
        } catch (XmlException e) {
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
        case BrowseReportDtd.E_HEIGHT:
        case BrowseReportDtd.E_IDENTIFIER:
        case BrowseReportDtd.E_TRANSFER_SIZE:
        case BrowseReportDtd.E_WIDTH:
            m_captureContent = true;
            break;
        }
    }

    public void endElement (int elemCode) throws XmlException {
        switch (elemCode) {
        case BrowseReportDtd.E_HEIGHT:
        case BrowseReportDtd.E_TRANSFER_SIZE:
        case BrowseReportDtd.E_WIDTH:
            try {
                // parseInt rejects empty or space-padded text and values above Integer.MAX_VALUE,
                // and a negative result goes to the same handler; 12 passes, while -1, 1.5 and "
                // 12" all fail.
                if (Integer.parseInt(m_content.toString()) < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                String p;
                if (elemCode == BrowseReportDtd.E_HEIGHT) {
                    p = "image height";
                } else if (elemCode == BrowseReportDtd.E_TRANSFER_SIZE) {
                    p = "image transfer size";
                } else if (elemCode == BrowseReportDtd.E_WIDTH) {
                    p = "image width";
                } else {
                    p = "?";
                }
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid " + p + ": " +
                    m_content.toString());
            }
            break;
        case BrowseReportDtd.E_IDENTIFIER:
            String adlId = m_content.toString();
            int delimIdx = adlId.indexOf(':');
            // The first colon needs at least one character on each side: coll:42 passes (index 4,
            // length 7), while :42, coll: and text with no colon fail; later colons are not
            // checked, so a:b:c passes.
            if (delimIdx <= 0 || delimIdx >= adlId.length() - 1) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid ADL identifier: " +
                    adlId);
            }
            break;
        }
        // The reset runs after every end tag, so text captured for one checked element never
        // carries into the next.
        m_content.setLength(0);
        m_captureContent = false;
    }

    /**
     * Appending lets text delivered over several calls build up the whole element content.
     */
    public void characters (char[] chars, int startPos, int length) {
        if (m_captureContent) {
            m_content.append(chars, startPos, length);
        }
    }

    // ----------
    // test driver
    // ----------

    /** Usage:
     *    java edu.valvatra.adl.reports.BrowseReportValidator file
     */

    public static void main (String[] args) throws IOException, XmlException {
        if (args.length != 1) {
            System.err.println("usage: java edu.valvatra.adl.reports." +
                "BrowseReportValidator file"); 
            System.exit(1);
        }
        BrowseReportValidator v = new BrowseReportValidator();
        // A valid report prints nothing; an invalid one ends the program with the XmlException
        // thrown out of main.
        v.validate(new FileReader(args[0]));
    }

} // End BrowseReportValidator.
