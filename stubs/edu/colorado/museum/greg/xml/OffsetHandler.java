/*
 * Stand-in for the outside library edu.colorado.museum.greg, which is not
 * served by any registry: only the members this project calls.
 */
package edu.colorado.museum.greg.xml;

import edu.colorado.greg.parse.offset.OffsetRthetaType;
import edu.colorado.greg.parse.offset.OffsetType;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads offset documents.
 */
public class OffsetHandler {

    /**
     * @throws JAXBException if the document is not an offset with r and theta
     */
    public OffsetType getOffset(InputSource is) throws JAXBException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(is).getDocumentElement();
            Element rtheta = (Element) root.getElementsByTagName("offset-rtheta").item(0);
            if (!root.getTagName().equals("offset") || rtheta == null) {
                throw new JAXBException("not an offset document");
            }
            return new OffsetType(new OffsetRthetaType(number(rtheta, "r"), number(rtheta, "theta")));
        } catch (JAXBException e) {
            throw e;
        } catch (Exception e) {
            throw new JAXBException(e.toString(), e);
        }
    }

    private static Double number(Element parent, String name) {
        return Double.valueOf(parent.getElementsByTagName(name).item(0).getTextContent().trim());
    }
}
