package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Application-specific utility methods for setting/getting configuration data from input
 * stream. Wraps an XProperties object by adding gets/sets for specific properties
 * defined in .properties files.
 * <p/>
 * <p/> the properties:
 * <ul>
 * <li>the configuration file conf/gaz.properties under the root directory, or a
 * passed properties stream</li>
 * </ul>
 */

public class GazConfig extends XProperties implements Constants {

    Logger log = Logger.getLogger("edu.valvatra.adl.gaz.GazConfig");
    /**
     * object for file system operations
     */
    protected static FileUtils fu = new FileUtils();

    /**
     * flag for debugging output
     */
    static final boolean DEBUG = false;

    /**
     * stream for the global properties, used instead of the file if set
     */
    protected InputStream globalPropsStream = null;
    public static final String GLOBAL_CONF_FILE = "gaz.properties";

    /**
     * Integer defining number of results to return from queries.
     */
    protected static int RESULT_LIMIT = 3;


    /**
     * Long defining cancelable statement cutoff in ms.
     */
    protected static long QUERY_TIME_OUT = 1 * 60 * 1000;

    /**
     * global configuration file
     */
    protected File globalConf;

    /**
     * local configuration data
     */
    protected GazConfig props;

    protected String logDir = "";

    /**
     * constructor
     *
     * @param rootDir     root directory of the application
     * @param propsStream stream with the properties to load
     */

    public GazConfig(String rootDir, InputStream propsStream) {
        if (fu.isEmpty(rootDir)) {
            throw new GazError("no rootdir set");
        }
        // globalPropsStream is still null from its field initializer here, so the passed stream is
        // the one adopted.
        if (fu.isEmpty(globalPropsStream)) {
            globalPropsStream = propsStream;
        }
        // init must run after the stream is set so that it reads the stream instead of the file.
        init(rootDir);
    }

    /**
     * constructor
     *
     * @param rootDirectory - root directory of servlet
     */
    public GazConfig(String rootDirectory) {
        log.debug("*** GazConfig constructor");
        init(rootDirectory);
    }

    public void init(String rootDirectory) {

        // get application specific properties file
        props = this;
        log.debug("gaz.rootDirectory : " + rootDirectory);
        props.setProperty("gaz.rootDirectory", rootDirectory);
        // For rootDirectory "/srv/gaz" this gives "/srv/gaz/conf/gaz.properties"; logDir is taken
        // from the file's parent, so it is "/srv/gaz/conf/logs/".
        globalConf = new File(rootDirectory + "/conf/" + GLOBAL_CONF_FILE);
        logDir = globalConf.getParent() + "/logs/";
        setProperty("gaz.logging.dir", logDir);

        InputStream propsFileStream = null;

        // A supplied stream takes priority; conf/gaz.properties is opened only when none was
        // given.
        if (!fu.isEmpty(globalPropsStream)) {  // just the stream, not file!
            propsFileStream = globalPropsStream;
        } else {      // normal case: read conf/gaz.properties
            try {
                propsFileStream = new FileInputStream(globalConf);
            } catch (FileNotFoundException f) {
                throw new GazError(f.getMessage());
            }
        }

        // load up the attributes of the properties file
        try {
            props.load(propsFileStream);
        } catch (java.io.IOException e) {
            throw new GazError(e.getMessage());
        } finally {
            // only the file opened here is closed; a supplied stream is left to its caller
            if (fu.isEmpty(globalPropsStream)) try { propsFileStream.close(); } catch (IOException e) { }
        }


        // property file details
        String schemaNS = props.getProperty("gaz.schemaNS");
        String[] schemaBaseURIs = props.getPropertyArray("gaz.schemaBaseURIs");
        String[] schemaNames = props.getPropertyArray("gaz.schemaNames");

        // gaz schemas property
        if (null == schemaNames || null == schemaBaseURIs) {
            // Without schema names or base URIs, init returns here, so the result limit and query
            // timeout keep their previous values.
            log.debug("null schemaNames");
            return;
        }
        String gazSchemas = "";
        // Every base URI is paired with every name. For bases a/ and b/ and the name x, the value
        // holds the namespace, a/x.xsd, the namespace again, then b/x.xsd, one per line.
        for (int j = 0; j < schemaBaseURIs.length; j++)
            for (int i = 0; i < schemaNames.length; i++) {
                gazSchemas += schemaNS + "\n";
                gazSchemas += schemaBaseURIs[j] + schemaNames[i] + ".xsd\n";
            }
        log.debug("gaz.schemas: " + gazSchemas);
        props.setProperty("gaz.schemas", gazSchemas);


        try {
            String limit = props.getProperty("gaz.resultLimit");
            // A missing key gives null, which parseInt rejects, so an absent limit also falls back
            // to 99.
            int rl = Integer.parseInt(limit);
            // RESULT_LIMIT is static, so the most recently loaded configuration sets it for every
            // instance.
            RESULT_LIMIT = rl;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            log.debug("*** error parsing gaz.resultLimit, setting to 99");
            RESULT_LIMIT = 99;
        }

        try {
            // A missing or unparsable timeout leaves the current value, which is one minute unless
            // set earlier.
            QUERY_TIME_OUT = Long.parseLong(props.getProperty("gaz.queryTimeOut")); // in ms
        } catch (NumberFormatException e) {
            e.printStackTrace();
            log.debug("*** error parsing gaz.queryTimeOut, setting to " + QUERY_TIME_OUT);
        }


    }

    /**
     * gets the return result limit
     *
     * @return the integer
     */
    public int getResultLimit() {
        return RESULT_LIMIT;
    }

    /**
     * gets the query time out in milliseconds (one minute unless configured)
     *
     * @return the long
     */
    public long getQueryTimeOut() {
        return QUERY_TIME_OUT;
    }

    /**
     * sets the result limit global value
     *
     * @param rl an int
     */
    protected void setResultLimit(int rl) {
        RESULT_LIMIT = rl;
    }

    /**
     * method to get an array of values corresponding to each configuration that
     * matches the passed key
     *
     * @param property the key to the configuration array
     * @return the array associated with the key
     */
    public String[] getPropertyArray(String property) {

        // Returns null rather than an empty array when the key is absent.
        if (!props.containsKey(property)) return null;

        String value = props.getProperty(property);
        // Empty tokens are skipped but spaces are kept: "a, b,,c" gives "a", " b" and "c".
        StringTokenizer st = new StringTokenizer(value, ",");
        int nTokens = st.countTokens();
        String[] ret = new String[nTokens];
        for (int i = 0; i < nTokens; i++) {
            ret[i] = st.nextToken();
        }
        return ret;
    }

}
