/*
 * Parses a request into a namespace-aware DOM tree, validated against XML Schema, with schema
 * locations taken from the config's gaz.schemas property. The validator is its own error handler:
 * warnings are only logged, while errors and fatal errors are rethrown. Rethrowing aborts the
 * parse, so validate logs the failure and returns null.
 */
package edu.valvatra.adl.gaz;

import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses protocol requests into namespace-aware DOM trees, validated against the schemas of the
 * gaz.schemas property (namespace and location pairs, one per line).
 */
public class Validator implements ErrorHandler {
    protected static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.Validator");

    protected GazConfig config;

    public Validator(GazConfig config) {
        this.config = config;
    }

    public Document validate(Reader reader) {
        return validate(new InputSource(reader));
    }

    /**
     * @return the document, or null if it is malformed or invalid
     */
    public Document validate(InputSource input) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(true);
            // These switch validation from DTD to W3C XML Schema. A parser that does not support
            // either attribute throws IllegalArgumentException, which the catch below turns into a
            // null result.
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                XMLConstants.W3C_XML_SCHEMA_NS_URI);
            factory.setAttribute("http://apache.org/xml/properties/schema/external-schemaLocation",
                config.getProperty("gaz.schemas"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(this);
            return builder.parse(input);
        } catch (Exception e) {
            log.error("*** invalid request: " + e.getMessage());
            return null;
        }
    }

    public void warning(SAXParseException e) {
        log.warn(e.getMessage());
    }

    /**
     * Rethrowing makes any validity error abort the parse, not just fatal well-formedness errors.
     */
    public void error(SAXParseException e) throws SAXParseException {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXParseException {
        throw e;
    }
}
