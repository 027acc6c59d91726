package edu.valvatra.adl.reports;

import java.io.Reader;
import java.util.Vector;

/** This class parses a subset of ADL browse report relevant to Java applets.
 *
 */

public final class BrowseReportParser implements XmlHandler {

    /** A general browse representation. */

    public static abstract class BrowseRepresentation {
    }

    /** An image representation. */

    public static final class BrowseImage extends BrowseRepresentation {
        public BrowseImage () {
            // -1 marks a dimension or size that did not appear in the report.
            width = height = transferSize = -1;
        }

        /** The URL of the image. */
        public String url;

        /** The type of the image. */
        public String format;

        /** The width of the image in pixels; -1 if unknown. */
        public int width;

        /** The height of the image in pixels; -1 if unknown. */
        public int height;

        /** The size of the image in bytes; -1 if unknown. */
        public int transferSize;
    }

    // The internal XML parser.
    private ValidatingXmlParser m_parser;

    // The content of an element.
    private StringBuffer m_content;

    // The set of all representations listed in the browse report.
    private Vector m_representations;

    // The partial representation read lastly.
    private BrowseImage m_currentImage;

    // The unit of 'transfer-size' occurring within an image element.
    private String m_unit;

    /** The constructor. */

    public BrowseReportParser () {
        super();
        m_parser = new ValidatingXmlParser(new BrowseReportDtd(), 4, this);
        m_content = new StringBuffer();
        m_representations = new Vector();
    }

    /** Parses an ADL browse report read from a reader.
     */

    public BrowseRepresentation[] parse (Reader reader) throws XmlException {
        try {
            m_parser.parse(reader);
        } catch (XmlException e) {
            // All partial state is dropped on failure, so a reused parser does not return images
            // from an aborted report.
            m_content.setLength(0);
            m_representations.removeAllElements();
            m_currentImage = null;
            m_unit = null;
            throw e;
        }
        // The vector is copied out and then emptied, so each call returns only its own report's
        // images and the array does not change on later calls.
        BrowseRepresentation[] result = new BrowseRepresentation[m_representations.size()];
        m_representations.copyInto(result);
        m_representations.removeAllElements();
        return result;
    }

    // ----------
    // callbacks
    // ----------

    public void startElement (int elemCode, String[] attrValues) {
        switch (elemCode) {
        case BrowseReportDtd.E_IMAGE:
            // The field cases in endElement dereference m_currentImage, so they assume format,
            // height, url, width and transfer-size occur inside an image.
            m_currentImage = new BrowseImage();
            break;
        case BrowseReportDtd.E_TRANSFER_SIZE:
            // The value is read by attribute code; BrowseReportDtd declares unit with default B.
            m_unit = attrValues[BrowseReportDtd.A_TRANSFER_SIZE_UNIT];
            break;
        }
    }

    public void endElement (int elemCode) throws XmlException {
        switch (elemCode) {
        case BrowseReportDtd.E_FORMAT:
            m_currentImage.format = m_content.toString();
            break;
        case BrowseReportDtd.E_HEIGHT:
            try {
                m_currentImage.height = Integer.parseInt(m_content.toString());
                if (m_currentImage.height < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid image height: " +
                    m_content.toString());
            }
            break;
        case BrowseReportDtd.E_IMAGE:
            // Images are collected in document order.
            m_representations.addElement(m_currentImage);
            m_currentImage = null;
            break;
        case BrowseReportDtd.E_TRANSFER_SIZE:
            try {
                m_currentImage.transferSize = Integer.parseInt(m_content.toString());
                if (m_currentImage.transferSize < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid image transfer size: " +
                    m_content.toString());
            }
            // KB sizes are stored in bytes: 3 KB becomes 3072.
            if (m_unit.equals("KB")) {
                m_currentImage.transferSize *= 1024;
            }
            // Cleared so a later transfer-size cannot reuse this unit.
            m_unit = null;
            break;
        case BrowseReportDtd.E_URL:
            m_currentImage.url = m_content.toString();
            break;
        case BrowseReportDtd.E_WIDTH:
            try {
                m_currentImage.width = Integer.parseInt(m_content.toString());
                if (m_currentImage.width < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new XmlException("[" + getClass().getName() +
                    ".endElement] validation error: invalid image width: " +
                    m_content.toString());
            }
            break;
        }
        // Cleared after every end tag, so each field gets the text accumulated since the previous
        // end tag.
        m_content.setLength(0);
    }

    public void characters (char[] chars, int startPos, int length) {
        // Unlike the validators, all character data is appended; the clearing in endElement bounds
        // it.
        m_content.append(chars, startPos, length);
    }

} // End BrowseReportParser.
