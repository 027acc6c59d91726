package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.gaz.ConnectionPool;
import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.ObjectLoader;
import edu.valvatra.adl.middleware.Query;
import edu.valvatra.adl.middleware.ResultAccumulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/** QueryDriver implementation for the bucket99 query engine.  The processing
  * of an individual query occurs in a QueryThread.
  * <p>
  * This implementation requires the following configuration parameters.  If
  * a parameter value is of the form '@x', where x is any parameter name, then
  * the value of the referenced parameter is used.  The same property list is
  * also handed to the internal MetadataDriver, so the metadata.xxx parameters
  * it needs must be present as well (metadata.validation and
  * metadata.log_file are overridden to "off" and "none").
  * <dl>
  * <dt>query.database_driver_class</dt>
  * <dd>The fully-qualified class name of the JDBC driver for the
  *     database.</dd>
  * <dt>query.database_url</dt>
  * <dd>The connection URL (tells the JDBC driver where to find and connect
  *     to the database)</dd>
  * <dt>query.database_name</dt>
  * <dd>The name of the database in which the query is performed.  An empty
  *     value means no name.</dd>
  * <dt>query.database_properties</dt>
  * <dd>Name of a file containing the properties to be used in creating
  *     connections to the database.  A relative name is resolved against
  *     the directory of the configuration file.  Set to 'none' to use no
  *     connection properties.</dd>
  * <dt>query.minimum_connections</dt>
  * <dd>Minimum number of connections to the database to keep open.</dd>
  * <dt>query.maximum_connections</dt>
  * <dd>Maximum number of connections to the database to provide.</dd>
  * <dt>query.connection_lifetime</dt>
  * <dd>Maximum time to allow each database connection to survive.</dd>
  * <dt>query.connection_reaper_cycle_time</dt>
  * <dd>Time between runs of the connection reaper.</dd>
  * <dt>query.test_query</dt>
  * <dd>A query to execute to test for the validity of a database
  *     connection.</dd>
  * <dt>query.log_file</dt>
  * <dd>Name of a file which will be used as a logfile.  A relative name
  *     (other than one starting with "j2se-logger:") is resolved against the
  *     directory of the configuration file.  If the value is "none", no
  *     logging is done.</dd>
  * <dt>query.translator_class</dt>
  * <dd>The fully-qualified class name of the class implementing the translator
  *     to be used for processing each individual query into an sql
  *     statement.  The class should have a static
  *     createTranslator(Properties) method which extracts the parameters
  *     it needs from the properties passed in and creates an instance.</dd>
  * <dt>query.validation</dt>
  * <dd>"on" if each query result should be validated immediately after being
  *     generated, and "off" if no such validation is to be performed.</dd>
  * </dl>
  */
public final class QueryDriver
  implements edu.valvatra.adl.middleware.QueryDriver
{
  /** The set of QueryDriver instances.  Synchronize on this
    * when accessing. */
  private static Vector c_instances=new Vector();

  /** The connection pool.  Null iff the driver has been destroy()ed. */
  private ConnectionPool m_pool;

  /** Whether to validate each query result as it is processed. */
  private boolean m_validateResults;

  /** The logfile, or null iff none. */
  private Log m_log;

  /** The collection which db is being brokered. */
  private String m_collection;

  /** The name of the database in which the query is performed.  Might be
    * null. */
  private String m_databaseName;

  /** The query translator we're using. */
  private QueryTranslator m_translator;

  /** The metadata driver used to generate the reports for query
    * results. */
  private MetadataDriver m_metadataDriver;

  /**
   * Threads currently running queries for this driver. threadStarting adds them and
   * threadTerminated removes them. destroy() sets this to null, after which both calls do nothing.
   */
  private Vector /*<QueryThread> */m_activeThreads;

  /** Returns an array of all the instances of QueryDriver. */
  public static QueryDriver[] getAllInstances () {
    // The copy is taken under the lock, so callers get a snapshot that later additions or removals
    // do not change.
    QueryDriver []temp;
    synchronized (c_instances) {
      temp = new QueryDriver[c_instances.size()];
      c_instances.copyInto(temp);
    }
    return temp;
  }

  /** Shorthand for getting a parameter.
    *
    * @param properties The property list to search in.
    * @param key The name of the property to find.
    *
    * @exception edu.valvatra.adl.middleware.InternalErrorException
    *   If the parameter is not found.
    */
  static String get (Properties properties, String key)
    throws InternalErrorException
  {
    String value = properties.getProperty(key);
    if (value != null) {
      // A value "@x" is replaced by the value of x, and that lookup repeats. So a=@b, b=@c gives
      // c's value. A missing target fails like a missing key.
      if (value.startsWith("@")) {
        return get(properties, value.substring(1));
      }
      else {
        return value;
      }
    }
    else {
      throw new InternalErrorException(
        "[edu.valvatra.adl.bucket99.QueryDriver.get] no '"+key+"' property");
    }
  }

  /** As described in the middleware API.
    *
    * @param query_dir Directory containing a file called
    *        <tt>bucket99.conf</tt> holding the
    *        properties described in the class description.
    * @param collection The collection which db is being brokered.
    */
  public static QueryDriver createDriver (File query_dir, String collection)
    throws InternalErrorException
  {
    // The configuration file must sit directly in query_dir under this fixed name.
    File conf_file = new File(query_dir,"bucket99.conf");
    Properties properties = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(conf_file);
      properties.load(fis);
    }
    catch (IOException e) {
      throw new InternalErrorException(
        "[edu.valvatra.adl.bucket99.QueryDriver.createDriver]"+
        " error loading configuration file "+conf_file.toString()+": "+
        e.toString());
    }
    finally {
      // Close failures are ignored, since the load has either succeeded or its error is already
      // being thrown.
      try{if(fis!=null)fis.close();}catch(IOException e){}
    }
    // Recorded so that the constructor can resolve relative file names against the configuration
    // file's directory.
    properties.setProperty(
      "bucket99_configuration_file",conf_file.toString());
    return new QueryDriver(properties,collection);
  }

  /** Main constructor.
    *
    * @param properties The properties as described in the class description.
    * @param collection The collection which db is being brokered.
    */
  private QueryDriver (Properties properties, String collection)
    throws InternalErrorException
  {
    // Validate the parameters, check the preconditions, set up the pool, and
    // create the translator.
    {
      try {
        // Loading the class lets a JDBC driver register itself with DriverManager before the pool
        // opens any connection.
        Class.forName(get(properties,"query.database_driver_class"));
      }
      catch (ClassNotFoundException e) {
        throw new InternalErrorException(
          "["+getClass().getName()+".QueryDriver]"+
          " error loading class "+
          get(properties,"query.database_driver_class")+": "+e.toString());
      }
      int min_connections;
      try {
        min_connections =
          Integer.parseInt(get(properties,"query.minimum_connections"));
        // Negative values are routed into the NumberFormatException handler, so they get the same
        // "invalid" message as unparsable text.
        if (min_connections < 0)
          { throw new NumberFormatException(); }
      }
      catch (NumberFormatException e) {
        throw new InternalErrorException(
          "["+getClass().getName()+".QueryDriver] invalid"+
          " minimum number of database connections: "+
          get(properties,"query.minimum_connections"));
      }
      int max_connections;
      try {
        max_connections =
          Integer.parseInt(get(properties,"query.maximum_connections"));
        if (max_connections < 1)
          { throw new NumberFormatException(); }
        // This exception is not a NumberFormatException, so it escapes the handler below with its
        // own message. A minimum of 0 is allowed, but the maximum must be at least 1.
        if (max_connections < min_connections) {
          throw new InternalErrorException(
            "["+getClass().getName()+".QueryDriver] "+
            "maximum number of database connections < minimum");
        }
      }
      catch (NumberFormatException e) {
        throw new InternalErrorException(
          "["+getClass().getName()+".QueryDriver] invalid"+
          " maximum number of database connections: "+
          get(properties,"query.maximum_connections"));
      }
      long connection_lifetime;
      try {
        connection_lifetime =
          Long.parseLong(get(properties,"query.connection_lifetime"));
        // Zero is accepted; only negative values are rejected.
        if (connection_lifetime < 0)
          { throw new NumberFormatException(); }
      }
      catch (NumberFormatException e) {
        throw new InternalErrorException(
          "["+getClass().getName()+".QueryDriver] invalid"+
          " connection lifetime: "+
          get(properties,"query.connection_lifetime"));
      }
      long connection_reaper_cycle_time;
      try {
        connection_reaper_cycle_time =
          Long.parseLong(get(
            properties,"query.connection_reaper_cycle_time"));
        // Zero is accepted; only negative values are rejected.
        if (connection_reaper_cycle_time < 0)
          { throw new NumberFormatException(); }
      }
      catch (NumberFormatException e) {
        throw new InternalErrorException(
          "["+getClass().getName()+".QueryDriver] invalid"+
          " connection reaper cycle time: "+
          get(properties,"query.connection_reaper_cycle_time"));
      }
      Properties pool_properties;
      {
        String props_file =
          get(properties,"query.database_properties");
        // "none", in any case, means connections are created with a null property list.
        if (props_file.equalsIgnoreCase("none")) {
          pool_properties = null;
        }
        else {
          pool_properties = new Properties();
          if (!(new File(props_file).isAbsolute())) {
            String bcf = properties.getProperty(
              "bucket99_configuration_file");
            // Without the recorded configuration path, "bucket99" has no parent directory. The
            // name then resolves against the current directory, since a null parent makes File use
            // the child name alone.
            if (bcf == null)
              bcf = "bucket99";
            props_file = new File(new File(bcf).getParent(),props_file)
              .toString();
          }
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(props_file);
            pool_properties.load(fis);
          }
          catch (IOException e) {
            throw new InternalErrorException(
              "["+getClass().getName()+".QueryDriver]"+
              " error loading database properties"+
              " from "+props_file+": "+e.toString());
          }
          finally {
            try{if(fis!=null)fis.close();}catch(IOException e){}
          }
        }
      }
      {
        // Only "on" or "off" (case-insensitive) are accepted; anything else fails construction.
        String value = get(properties,"query.validation");
        if (value.equalsIgnoreCase("on")) {
          m_validateResults = true;
        }
        else if (value.equalsIgnoreCase("off")) {
          m_validateResults = false;
        }
        else {
          throw new InternalErrorException(
            "["+getClass().getName()+".QueryDriver] invalid"+
            " 'query.validation' property: "+value);
        }
      }
      // If any step below throws InternalErrorException, the catch releases whatever was already
      // created, so a failed constructor leaves nothing open.
      try {
        m_pool = new ConnectionPool(
          get(properties,"query.database_url"),
          pool_properties,
          get(properties,"query.test_query"),
          min_connections,
          max_connections,
          connection_reaper_cycle_time,
          connection_lifetime);
        String log_file = get(properties,"query.log_file");
        if (!log_file.equalsIgnoreCase("none")) {
          // Names starting with "j2se-logger:" are passed on as given and not resolved against the
          // configuration directory.
          if (!log_file.startsWith("j2se-logger:") &&
              !new File(log_file).isAbsolute())
          {
            String bcf = properties.getProperty(
              "bucket99_configuration_file");
            if (bcf == null)
              bcf = "bucket99";
            log_file = new File(new File(bcf).getParent(),log_file)
              .toString();
          }

          try {
            m_log = Log.openLog(log_file);
          }
          catch (IOException e) {
            throw new InternalErrorException(
              "["+getClass().getName()+".QueryDriver]"+
              " error opening log file "+
              log_file+": "+e.toString());
          }
        }
        m_collection = collection;
        m_databaseName = get(properties,"query.database_name");
        // An empty value means no database name, so getDatabaseName returns null.
        if (m_databaseName.length() == 0) {
          m_databaseName = null;
        }
        // The class named in the configuration is built through its createTranslator method, which
        // receives the whole property list.
        m_translator = (QueryTranslator)ObjectLoader.loadObject(
          get(properties,"query.translator_class"),
          "createTranslator",
          properties,
          "edu.valvatra.adl.bucket99.QueryTranslator");
        // These overrides are written after the translator is created, so the translator still
        // sees the caller's metadata settings. The internal metadata driver always runs without
        // validation or logging of its own.
        properties.put("metadata.validation","off");
        properties.put("metadata.log_file","none");
        m_metadataDriver = MetadataDriver.createDriverInternal(properties);

        m_activeThreads = new Vector();
      }
      catch (InternalErrorException e) {
        // Fields still null were never assigned, so only what was actually created is released.
        // The original exception is then rethrown.
        if (m_pool != null) {
          m_pool.destroy();
        }
        if (m_log != null) {
          try { m_log.close(); } catch (IOException f) { }
        }
        if (m_translator != null) {
          m_translator.destroy();
        }
        if (m_metadataDriver != null) {
          m_metadataDriver.destroy();
        }
        throw e;
      }
    }

    // Add this driver to the set of instances.
    c_instances.addElement(this);
  }

  public String getCollection () { return m_collection; }
  public String getDatabaseName () { return m_databaseName; }

  /**
   * After destroy() the pool is null, and a new default Status is returned instead.
   */
  public synchronized ConnectionPool.Status getPoolStatus () {
    if (m_pool != null) {
      return m_pool.getStatus();
    }
    else {
      return new ConnectionPool.Status();
    }
  }

  /**
   * Translation runs here on the caller's thread, so a bad query fails this call rather than the
   * query thread. The returned thread is not started.
   */
  public synchronized
  edu.valvatra.adl.middleware.QueryThread createQueryThread (
    String collection, Query q,
    ResultAccumulator a)
    throws MiddlewareException
  {
    return new QueryThread(
      collection,q,m_translator.translate(q),a,
      m_pool,this,m_metadataDriver,m_validateResults,m_log);
  }

  /**
   * Registering the same thread twice is rejected. After destroy() this does nothing.
   */
  public synchronized void threadStarting (QueryThread qt) {
    if (m_activeThreads != null) {
      for (int i = 0;i < m_activeThreads.size();i++) {
        if (m_activeThreads.elementAt(i) == qt) {
          throw new IllegalArgumentException(
            "thread is already registered");
        }
      }
      m_activeThreads.addElement(qt);
    }
  }

  /**
   * Removing an unregistered thread throws, except after destroy(), when the call does nothing.
   */
  public synchronized void threadTerminated (QueryThread qt) {
    if (m_activeThreads != null) {
      for (int i = 0;i < m_activeThreads.size();i++) {
        if (m_activeThreads.elementAt(i) == qt) {
          m_activeThreads.removeElementAt(i);
          return;
        }
      }
      throw new IllegalArgumentException("thread never registered");
    }
  }

  /**
   * Returns a copy, which is empty after destroy().
   */
  public synchronized QueryThread[] getActiveThreads () {
    if (m_activeThreads != null) {
      QueryThread []temp = new QueryThread[m_activeThreads.size()];
      m_activeThreads.copyInto(temp);
      return temp;
    }
    else {
      return new QueryThread[0];
    }
  }

  /**
   * Running threads are only asked to stop, not waited for. Their threadTerminated calls block on
   * this lock until destroy finishes, then find m_activeThreads null and do nothing.
   */
  public synchronized void destroy () {
    {
      // Remove the instance from the set.
      synchronized (c_instances) {
        for (int i = 0;i < c_instances.size();i++) {
          if (c_instances.elementAt(i) == this) {
            c_instances.removeElementAt(i);
            break;
          }
        }
      }

      for (int i = 0;i < m_activeThreads.size();i++) {
        ((QueryThread)m_activeThreads.elementAt(i)).stopASAP();
      }
      m_activeThreads = null;

      m_pool.destroy();
      m_pool = null;

      if (m_log != null) {
        try { m_log.close(); }
        catch (IOException e) {
          System.err.println(
            "["+getClass().getName()+".destroy] "+
            "error closing log file: "+e.toString());
        }
        m_log = null;
      }

      m_translator.destroy();
      m_translator = null;

      m_metadataDriver.destroy();
      m_metadataDriver = null;
    }
  }
}
