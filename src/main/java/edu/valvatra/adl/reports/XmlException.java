package edu.valvatra.adl.reports;

/** Signals that an XML document is malformed or does not satisfy its DTD.
 *
 */

public class XmlException extends Exception {

    public XmlException (String msg) {
        super(msg);
    }

} // End XmlException.
