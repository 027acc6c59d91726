package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * Holds the text of a capabilities file, read once at construction. Logging goes to the
 * edu.valvatra.adl.gaz.Validator category, not this class's name.
 */
public class Capabilities {
    /**
     * constant for logging routine
     */
    protected static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.Validator");

    /**
     * object for filesystem operations
     */
    protected static FileUtils fu = new FileUtils();

    /**
     * string with contents of capabilities file
     */
    String capString = "No config found!!";

    /**
     * InputStream for the capabilities file
     */
    protected BufferedInputStream is = null;

    static {
	    log.info("*** Capabilities loaded");
    }

    /**
     * Constructor; reads the capabilities from the passed stream
     *
     */
    protected Capabilities(FileInputStream confStream) {
        log.debug("*** Capabilities constructor");
        try {
            // is starts out null, so the first construction wraps the passed stream.
            if (fu.isEmpty(is)) {
                is = new BufferedInputStream(confStream);
            }
            String temp = null;
            // Reads as many bytes as available() reports, in one read call, and decodes them with
            // the platform default charset.
            byte[] b = new byte[is.available()];
            is.read(b, 0, b.length);
            temp = new String(b);
            capString = temp;
        } catch (Exception ioe) {
            // On any failure, capString keeps its placeholder text.
            ioe.printStackTrace();
        }
    }

    /**
     * gets a String representation of the data in the capabilities file
     *
     * @return String
     */
    public String getCapString() {
        return capString;
    }
}
