package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.gaz.ConnectionPool;
import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.Query;
import edu.valvatra.adl.middleware.Result;
import edu.valvatra.adl.middleware.ResultAccumulator;
import edu.valvatra.adl.reports.AccessReportValidator;
import edu.valvatra.adl.reports.BrowseReportValidator;
import edu.valvatra.adl.reports.BucketReportValidator;
import edu.valvatra.adl.reports.XmlException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/** The implementation of QueryThread for the bucket99 implementation of
  * QueryDriver.
  */
public final class QueryThread
  extends Thread
  implements edu.valvatra.adl.middleware.QueryThread
{
  /**
   * Set by stopASAP. updateStateOrStop turns it into an InterruptedException at the next
   * checkpoint, which ends the run.
   */
  private boolean m_stopRequested;
  /** The text description of the thread's state. */
  private String m_state;
  /** -1 or the number of the result we're processing.  Only has meaning
    * if m_state is "processing result ". */
  private int m_currentResultNumber;
  /** The collection being queried. */
  private String m_collection;
  /** The query. */
  private Query m_query;
  /** The sql query which is being/was executed. */
  private String m_sqlQuery;

  /** The accumulator to give results to. */
  private ResultAccumulator m_accumulator;

  /** The connection pool to use.  Set to null when no longer needed. */
  private ConnectionPool m_pool;

  /** The statement to use.  Used to cancel the query when a stop is
    * requested.  Set to null when no longer needed. */
  private Statement m_statement;

  /** The driver we belong to.  Used to notify it when this thread terminates.
    * Set to null when no longer needed.
    */
  private QueryDriver m_queryDriver;

  /** The MetadataDriver to use to generate access, browse, and bucket
    * reports.  Set to null when no longer needed. */
  private MetadataDriver m_metadataDriver;

  /** Whether to validate each query result as it is processed. */
  private boolean m_validateResults;

  private AccessReportValidator m_accessValidator;
  private BrowseReportValidator m_browseValidator;
  private BucketReportValidator m_bucketValidator;

  /** The logfile, or null iff none. */
  private Log m_log;

  /**
   * The cancel runs on its own thread so the caller is not held up by the JDBC driver. Before a
   * statement exists, the flag alone stops the thread at its next checkpoint.
   */
  public synchronized void stopASAP () {
    m_stopRequested = true;
    if (m_statement != null) {
      new CancelThread(m_statement).start();
    }
  }

  public synchronized String getStringState () {
    // The result number is shown only in this state, e.g. "processing result 3".
    if (m_state.equals("processing result ")) {
      return m_state+Integer.toString(m_currentResultNumber);
    }
    else {
      return m_state;
    }
  }

  private synchronized void updateState (String state) {
    m_state = state;
    m_currentResultNumber = -1;
  }

  /**
   * Unlike updateState, this throws once a stop is requested, so each step before a blocking call
   * is a cancellation point.
   */
  private synchronized
  void updateStateOrStop (String state) throws InterruptedException {
    if (m_stopRequested) {
      throw new InterruptedException();
    }
    m_state = state;
    m_currentResultNumber = -1;
  }

  private synchronized
  void updateStateOrStop (int resultnum) throws InterruptedException {
    if (m_stopRequested) {
      throw new InterruptedException();
    }
    m_state = "processing result ";
    m_currentResultNumber = resultnum;
  }

  public String getCollection () { return m_collection; }
  public
  Query getQuery ()
  {
    return m_query;
  }
  public String getSqlQuery () { return m_sqlQuery; }

  /** Main constructor.  Does not start the thread.
    *
    * @param collection The collection being queried.  Used in the
    *                   Result objects generated as a result of the
    *                   query
    * @param q The query that we're processing.
    * @param sqlQuery The sql query to accomplish q's goal.
    * @param a The accumulator to give results to.
    */
  public QueryThread (
    String collection,
    Query q,
    String sqlQuery,
    ResultAccumulator a,
    ConnectionPool pool,
    QueryDriver queryDriver,
    MetadataDriver metadataDriver,
    boolean validateResults,
    Log log)
  {
    // log may be null, meaning no logging; every other reference is required.
    if ((collection == null) ||
        (q == null) ||
        (sqlQuery == null) ||
        (a == null) ||
        (pool == null) ||
        (queryDriver == null) ||
        (metadataDriver == null))
    {
      throw new NullPointerException();
    }

    m_stopRequested = false;
    m_state = "not yet started";
    m_currentResultNumber = -1;
    m_collection = collection;
    m_query = q;
    m_sqlQuery = sqlQuery;
    m_accumulator = a;
    m_pool = pool;
    m_statement = null;
    m_queryDriver = queryDriver;
    m_metadataDriver = metadataDriver;
    m_validateResults = validateResults;
    // The validators exist only when validation is on; otherwise they stay null and are never
    // touched.
    if (m_validateResults) {
      m_accessValidator = new AccessReportValidator();
      m_browseValidator = new BrowseReportValidator();
      m_bucketValidator = new BucketReportValidator();
    }
    m_log = log;
  }

  public void run () {
    try {
    updateState("initializing");
    // Registered before any work so destroy() can signal this thread; the finally block
    // unregisters it.
    m_queryDriver.threadStarting(this);
    long threadStartTime = System.currentTimeMillis();
    // A value of -1 means that step was never reached, and it is logged as -1.
    long queryStartTime = -1;
    long firstResultTime = -1;
    Exception terminatingException = null;
    Connection c = null;
    ResultSet rs = null;
    Hashtable seen_ids = new Hashtable();
    int num_results = 0;
    try {
      updateStateOrStop("reserving database connection");
      c = m_pool.reserveConnection();
      updateStateOrStop("creating query statement");
      m_statement = c.createStatement();
      // The translator's SQL is sent as written, without JDBC escape-syntax rewriting.
      m_statement.setEscapeProcessing(false);
      updateStateOrStop("executing query; awaiting first result");
      queryStartTime = System.currentTimeMillis();
      rs = m_statement.executeQuery(m_sqlQuery);

      // Go through the results, accumulating each distinct one.
      {
        updateStateOrStop("processing results");
        while (rs.next()) {
          updateStateOrStop(num_results+1);
          // Column 1 must hold the item identifier; a null value aborts the whole query.
          String id = rs.getString(1);
          if (id == null) {
            throw new InternalErrorException(
              "["+getClass().getName()+".run] null column");
          }
          if (firstResultTime < 0) {
            firstResultTime = System.currentTimeMillis();
          }
          // Duplicates count toward num_results but yield one Result. Rows a, b, a log 3 results
          // and 2 distinct.
          if (seen_ids.get(id) == null) { // Haven't seen it yet.
            String access =
              m_metadataDriver.performMetadataService(
                "adl:access",
                m_collection,
                id);
            String browse =
              m_metadataDriver.performMetadataService(
                "adl:browse",
                m_collection,
                id);
            String bucket =
              m_metadataDriver.performMetadataService(
                "adl:bucket",
                m_collection,
                id);
            if (m_validateResults) {
              // Tracks which report was being validated so the error message names it.
              String view = "access";
              try {
                m_accessValidator.validate(new StringReader(access));
                view = "browse";
                m_browseValidator.validate(new StringReader(browse));
                view = "bucket";
                m_bucketValidator.validate(new StringReader(bucket));
              }
              catch (XmlException e) {
                throw new InternalErrorException(
                  "["+getClass().getName()+".run] error validating"+
                  " query result "+view+" view: "+e.toString());
              }
            }
            m_accumulator.addResult(new Result(
              m_collection,
              id,
              access,
              browse,
              bucket));
            seen_ids.put(id,"x"); // the value doesn't matter.
          }
          ++num_results;
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a stop request, ends processing. It is handed to the accumulator
      // and logged rather than thrown.
      terminatingException = e;
    }
    finally {
      // The result set and statement are closed and the connection returned before the accumulator
      // hears that this source has ended.
      updateState("cleaning up");

      if (rs != null) {
        try { rs.close(); } catch (SQLException e) { }
      }

      if (m_statement != null) {
        try { m_statement.close(); } catch (SQLException e) { }
      }

      if (c != null) {
        m_pool.returnConnection(c);
      }

      // terminatingException is null on normal completion.
      m_accumulator.sourceTerminated(this,terminatingException);

      if (m_log != null) {
        String s[] = new String[9];
        s[0] = m_collection;
        s[1] = Long.toString(threadStartTime);
        s[2] = Long.toString(queryStartTime);
        s[3] = Long.toString(firstResultTime);
        s[4] = Integer.toString(num_results);
        s[5] = Integer.toString(seen_ids.size());
        if (terminatingException != null) {
          if (terminatingException instanceof SQLException) {
            s[6] = exceptionToString((SQLException)terminatingException);
          }
          else {
            s[6] = terminatingException.toString();
          }
        }
        else {
          s[6] = "";
        }
        s[7] = m_query.getOriginal();
        s[8] = m_sqlQuery;
        try { m_log.log("query",getClass().getName(),s); }
        catch (IOException e) {
          System.err.println(
            "["+getClass().getName()+".run] "+e.toString());
        }
      }

      m_queryDriver.threadTerminated(this);

      // References are dropped so a finished thread object no longer holds the pool, driver or
      // validators.
      m_accumulator = null;
      m_pool = null;
      m_statement = null;
      m_queryDriver = null;
      m_metadataDriver = null;
      m_accessValidator = null;
      m_browseValidator = null;
      m_bucketValidator = null;
      m_log = null;
      updateState("finished");
    }
    }
    catch (Exception e) {
      // Only exceptions from the cleanup itself reach here; they are printed so the thread never
      // dies with an uncaught exception.
      System.err.println("["+getClass().getName()+".run] "+e.toString());
    }
  }

  /**
   * Joins the whole getNextException chain, e.g. "java.sql.SQLException: m1, SQL state S1, error
   * code 5: java.sql.SQLException: m2, ...".
   */
  private static String exceptionToString (SQLException e) {
    StringBuffer s = new StringBuffer();

    do {
      s.append("java.sql.SQLException: ");
      s.append(e.getMessage());
      s.append(", SQL state ");
      s.append(e.getSQLState());
      s.append(", error code ");
      s.append(Integer.toString(e.getErrorCode()));
      e = e.getNextException();
      if (e != null) {
        s.append(": ");
      }
    }
    while (e != null);

    return s.toString();
  }

  private static final class CancelThread extends Thread {
    private Statement m_statement;

    public CancelThread (Statement s) {
      m_statement = s;
    }

    public void run () {
      try {
        // A failed cancel is ignored; the query thread still stops at its next checkpoint.
        try { m_statement.cancel(); } catch (SQLException e) { }
      }
      catch (Exception e) {
        System.err.println("["+getClass().getName()+".run] "+e.toString());
      }
    }
  }
}
