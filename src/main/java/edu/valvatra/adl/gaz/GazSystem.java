package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides a centralized location for information shared by all instances of a gaz server.
 * This includes access to the database connection pools.
 */
public class GazSystem implements Constants {
    /**
     * log4j logger
     */
    static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.GazSystem");
    /**
     * file operations object
     */
    protected static FileUtils fu = new FileUtils();

    public static final String GAZ99 = "gaz99";
    public static final String GAZBUCKET = "gazbucket";


    /**
     * A map of ConnectionPool objects, keyed by database name for retrieval
     */
    protected Hashtable databases;

    /**
     * Constructor; creates a connection pool for each database. Gets config details from conf subdirectory,
     * e.g., CONFDIR/databaseName.properties.
     *
     * @param config  the gaz configuration
     * @param db_urls the JDBC urls, in the order of the gaz.databases property
     */
    protected GazSystem(GazConfig config, String[] db_urls) {
        // Keys are the names listed in gaz.databases.
        databases = new Hashtable(2);
        String[] dbnames = config.getPropertyArray("gaz.databases");   //read from gaz.properties  EG: gaz99, gazbucket
        String dbConfFile, driver; // properties file, e.g., gaz99.properties
        // db_urls is indexed in parallel with dbnames, so it needs at least as many entries, in
        // the same order.
        for (int i = 0; i < dbnames.length; i++) {
            InputStream dbConfStream = null;
            Properties dbprops = new Properties();
            // Each database reads its own file, for example <rootDirectory>/conf/gaz99.properties.
            dbConfFile = config.getProperty("gaz.rootDirectory") + "/conf/" + dbnames[i] + ".properties";
            log.debug(dbConfFile);
            try {
                dbConfStream = new FileInputStream(dbConfFile);
                dbprops.load(dbConfStream);
                dbConfStream.close();

                // min-connections and max-connections have no defaults; a missing or bad value
                // throws NumberFormatException, which is not caught here.
                int minConn = Integer.parseInt(dbprops.getProperty("min-connections"));
                int maxConn = Integer.parseInt(dbprops.getProperty("max-connections"));
                // The defaults are 300000 ms, which is five minutes, and 86400000 ms, which is one
                // day.
                int reaperCycle = Integer.parseInt(dbprops.getProperty("reaper-cycle", "300000")); // a five minute cycle
                int connectionLifeTime = Integer.parseInt(dbprops.getProperty("connection-lifetime", "86400000")); // a day

                driver = dbprops.getProperty("driver");

                try {
                    // The driver name given to the pool is the fixed PostgreSQL class name, not
                    // the driver value read above.
                    ConnectionPool pool = new ConnectionPool(db_urls[i], dbprops.getProperty("test-query"), minConn, maxConn, reaperCycle, connectionLifeTime, "org.postgresql.Driver");

                    databases.put(dbnames[i], pool);
                } catch (Exception e) {
                    // Invalid pool limits or a null test query surface as a GazError carrying the
                    // original exception text.
                    throw new GazError(e.toString());
                }


            } catch (FileNotFoundException e) {
                throw new GazError("GazSystem: could not find file " + dbConfFile);
            } catch (java.io.IOException e2) {
                throw new GazError("GazSystem: error reading database config file " + dbConfFile);
            }
        }
    }

    /**
     * gets the connection pool for the database of the given name
     *
     * @param dbName the name of the database
     * @return the ConnectionPool for that database, or null if unknown
     */

    public ConnectionPool getDatabase(String dbName) {
        // Unknown names give null rather than an exception.
        if (!databases.containsKey(dbName)) return null;
        return (ConnectionPool) databases.get(dbName);
    }

    /**
     * destroys all database connection pools
     */
    public void destroy() {
        // Destroyed pools stay in the table; getDatabase still returns them afterwards.
        Enumeration e = databases.elements();
        while (e.hasMoreElements()) {
            ((ConnectionPool) e.nextElement()).destroy();
        }
    }
}
