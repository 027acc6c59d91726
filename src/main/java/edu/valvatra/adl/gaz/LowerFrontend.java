/*
 * Turns a parsed gazetteer query into an array of identifiers. The two-argument constructor runs
 * init, which reads gaz.properties, the per-database property files and the capability file under
 * rootDir/conf. It then builds the GazSystem, the result limit and the vocabularies, all of which
 * getIdentifiers relies on. getIdentifiers(Element) translates the query to SQL through
 * MiddlewareQueryTranslator against db_urls[1] and records it with the QueryLogger.
 * getIdentifiers(String) runs that SQL on the gazbucket pool and gathers up to RESULT_LIMIT
 * distinct identifiers.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.FileUtils;
import edu.valvatra.adl.bucket99.Vocabulary;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class LowerFrontend implements Constants
{
  /**
   * Index 1 is the database URL used for vocabularies and query translation.
   */
  protected String[] db_urls = new String[2];
  protected Vocabulary[] vocabs = null;

  protected static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.Frontend");

  protected static final String STANDARD = "standard"; //not really used
  protected static final String EXTENDED = "extended"; //not really used
  protected static final String GAZ_SERVICE = "gazetteer-service";
  protected static final String GET_CAP_REQ = "get-capabilities-request";
  protected static final String QUERY_REQ =  "query-request";

  protected Capabilities gazCap;

  /**
   * Set at the end of init; init returns at once when it is already true.
   */
  protected Boolean initialized = false;

  protected QueryLogger ql = new QueryLogger();

  protected GazConfig config = null;
  protected GazSystem system = null;

  protected int RESULT_LIMIT;

  public final Boolean KEEP_GOING = true;

  protected static FileUtils fu = new FileUtils();

  
  /** Creates an uninitialized Frontend.
   */
  public LowerFrontend()
  {
  }
  
  public LowerFrontend(String rootDir, String[] db_urls){
      init(rootDir,db_urls);
  }

  /** Reads the configuration, database and capability files below rootDir,
   * then sets up the system, the result limit and the vocabularies.
   */
  private void init(String rootDir, String[] db_urls)
  {
    if(initialized) { return; }
    this.db_urls = db_urls;

    System.setProperty("gaz.rootDirectory",rootDir);

    try {
      FileInputStream confStream = null;
      Hashtable dbStreams = new Hashtable(3);

      confStream = new FileInputStream(rootDir + "/conf/" + "gaz.properties");
      log.info("*** Got gaz.properties resource OK");

      config = new GazConfig(rootDir,confStream);
      confStream.close();
      log.info("*** Created gazConfig");

      String dbnames[] = config.getPropertyArray("gaz.databases");
      for(int i = 0; i < dbnames.length; i++)
      {
        confStream = new FileInputStream(rootDir + "/conf/" + dbnames[i] + ".properties");
        log.info("*** Got " + dbnames[i] + ".properties resource OK");
        dbStreams.put(dbnames[i], confStream);
        confStream.close();
      }

      // set up our capabilities
      String capability_file = config.getProperty("gaz.capabilityFile");
      confStream = new FileInputStream(rootDir + "/conf/" + capability_file);
      gazCap = new Capabilities(confStream);
      confStream.close();
      log.info("*** Set up Capabilities OK");

    } catch(Exception e) {
      e.printStackTrace();
      // Any failure while reading the files becomes a GazError, so construction stops before
      // system, the limit and vocabularies are set.
      throw new GazError(e.getMessage());
    }

    system = new GazSystem(config, db_urls);

    RESULT_LIMIT = config.getResultLimit();

    // getVocabularies reuses vocabs when it already holds a value, otherwise asks a new
    // MiddlewareQueryTranslator.
    vocabs = getVocabularies(db_urls[1]);
    initialized = true;
  }

  public Vocabulary[] getVocabularies(String db_url){
    if(!fu.isEmpty(vocabs)) { return vocabs; }

    config.getProperty("gaz.class.queryTranslator");
    MiddlewareQueryTranslator t = null;
    try{
      t = new MiddlewareQueryTranslator(config, system);
    }catch(Exception e){
      throw new GazError("illegal access: " + e.getMessage());
    }

    return t.getVocabularies(db_url);
  }

  protected String[] getIdentifiers(Element root)
  {
    String[] identifiers = null;
    String sql = null;
    long queryStartTime = 0;
    long queryEndTime = 0;
    long threadStartTime = System.currentTimeMillis();

    config.getProperty("gaz.class.queryTranslator");
    MiddlewareQueryTranslator t = new MiddlewareQueryTranslator(config, system);

    long last = System.currentTimeMillis();
    queryStartTime = last;

    // The string "debug" is the marker MiddlewareQueryTranslator returns for an identifier query
    // on the identifier debug.
    sql = t.translateQuery(root, db_urls[1]);

    // A debug query skips the database and returns the single identifier "-1".
    if(sql.equals("debug")){
      String[] r = {"-1"};
      return r;
    }
    identifiers = getIdentifiers(sql);

    queryEndTime = System.currentTimeMillis();

    log.debug("Translated query: " + (queryEndTime-last));
    log.debug("\n----- SQL QUERY -----\n" + sql + "\n--------");
    ql.logAQuery(root.toString(), sql, identifiers.length, threadStartTime, queryStartTime, queryEndTime, system.getDatabase("gazbucket").getUrl(), "edu.valvatra.adl.gaz.Frontend", "");
    log.debug("Received " + identifiers.length + " identifiers.");

    // An empty result is returned as null rather than as an empty array, so callers must test for
    // null.
    return (identifiers == null || identifiers.length == 0) ? null : identifiers;

  }

  protected String[] getIdentifiers(String holdingSql) {
    ConnectionPool pool = system.getDatabase("gazbucket");
    Connection conn_gazbucket = pool.reserveConnection();
    String[] identifiers = null;

    // The set drops duplicate identifiers; RESULT_LIMIT is only its initial capacity.
    HashSet hold = new HashSet(RESULT_LIMIT);
    Statement st = null;
    ResultSet res = null;
    String holding_id = null;
    // Timeout from the configuration, handed to CancelableStatement together with the statement.
    long time = config.getQueryTimeOut();

    try {
      st = conn_gazbucket.createStatement();
      CancelableStatement sc = new CancelableStatement(st, time);
      res = sc.executeQuery(holdingSql);

      // The counter rises only for a new identifier, so the limit counts distinct values. For
      // example, rows A, A, B with a limit of 2 give {A, B}, and the loop stops at the next check.
      for(int i = 0;  res.next() && i < RESULT_LIMIT; ) {
        holding_id = res.getString(1);
        if(!hold.contains(holding_id)) { // no dups!
          hold.add(holding_id);
          i++;
        }
      }
      res.close();
      st.close();

    } catch(SQLException e) {
      e.printStackTrace();
      // The finally block returns the connection to the pool before this GazError reaches the
      // caller.
      throw new GazError("Frontend encountered a Java SQLException: " + e.getMessage());
    } finally {
      // The statement is closed and the connection goes back to the pool even when the query fails.
      try { if(st != null) { st.close(); } } catch(SQLException e) { }
      pool.returnConnection(conn_gazbucket);
    }
    // HashSet iteration order is unspecified, so the array need not follow the SQL row order.
    identifiers = new String[hold.size()];
    Iterator hi = hold.iterator();
    for(int i = 0; i < hold.size(); i++) { identifiers[i] = (String) hi.next(); }
    hold = null;
    return identifiers;
  }


}
