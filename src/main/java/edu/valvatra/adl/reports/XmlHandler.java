package edu.valvatra.adl.reports;

/** The callbacks through which a ValidatingXmlParser reports a document.
 *  Elements and attributes are given by the codes of the parser's DTD.
 *
 */

public interface XmlHandler {

    /** Called at an element's start tag, once its attributes are checked.
     *  attrValues holds a value for each attribute the element declares, in
     *  declaration order: the given one, else the default, else null.
     */
    public void startElement (int elemCode, String[] attrValues)
        throws XmlException;

    /** Called at an element's end tag, once its content is checked. */
    public void endElement (int elemCode) throws XmlException;

    /** Called with character data inside an element. */
    public void characters (char[] chars, int start, int length)
        throws XmlException;

} // End XmlHandler.
