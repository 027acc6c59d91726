package edu.valvatra.adl.reports;

import java.io.Reader;

/** This class checks if an ADL bucket report satisfies the constraints
 *  imposed by the bucket report DTD. The token elements 'identifier', 'north',
 *  'south', 'east' and 'west' are also checked against their structural constraints.
 *
 */

public final class BucketReportValidator implements XmlHandler {

    // The DTD validator.
    private ValidatingXmlParser m_parser;

    // Accumulates parsed element content.
    private StringBuffer m_content;

    // Indicates whether character handling is active.
    private boolean m_captureContent;

    // Creates an instance of the validator.
    public BucketReportValidator() {
        m_parser = new ValidatingXmlParser(new BucketReportDtd(), 4, this);
        m_content = new StringBuffer();
        m_captureContent = false;
    }

    // Parses the report trying to match it against the grammar.
    public void validate (Reader reader) throws XmlException {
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
        case BucketReportDtd.E_IDENTIFIER:
        case BucketReportDtd.E_NORTH:
        case BucketReportDtd.E_SOUTH:
        case BucketReportDtd.E_EAST:
        case BucketReportDtd.E_WEST:
            m_captureContent = true;
            break;
        }
    }

    public void endElement (int elemCode) throws XmlException {
        switch (elemCode) {
        case BucketReportDtd.E_NORTH:
        case BucketReportDtd.E_SOUTH:
        case BucketReportDtd.E_EAST:
        case BucketReportDtd.E_WEST:
            // The four coordinates must be decimal degrees.
            try {
                Double.parseDouble(m_content.toString());
            } catch (NumberFormatException e) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid coordinate: " +
                    m_content.toString());
            }
            break;
        case BucketReportDtd.E_IDENTIFIER:
            String adlId = m_content.toString();
            int delimIdx = adlId.indexOf(':');
            if (delimIdx <= 0 || delimIdx >= adlId.length() - 1) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid ADL identifier: " +
                    adlId);
            }
            break;
        }
        m_content.setLength(0);
        m_captureContent = false;
    }

    public void characters (char[] chars, int startPos, int length) {
        if (m_captureContent) {
            m_content.append(chars, startPos, length);
        }
    }

} // End BucketReportValidator.
