package edu.valvatra.adl.gaz;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A connection pool for arbitrary JDBC connections.
 */
public final class ConnectionPool {
    /**
     * constant for logging routine
     */
    static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.ConnectionPool");

    /**
     * private class for encapsulating database connection
     */
    private final class Connection {
        /**
         * actual database connection
         */
        public java.sql.Connection connection;

        /**
         * test query used to validate connection
         */
        public PreparedStatement testQuery;

        /**
         * flag indicating whether or not it has been reserved
         */
        public boolean inUse;

        /**
         * last return time of connection in System.currentTimeMillis()
         */
        public long returnTime;

        /**
         * constructor; opens the connection and prepares the test query
         *
         * @throws SQLException if opening the connection or preparing the query fails
         */
        public Connection() throws SQLException {
            // If preparing the test query fails, the connection just opened is closed before
            // rethrowing, so nothing is left open.
            try {
                connection = m_properties == null ? DriverManager.getConnection(m_connectionURL)
                    : DriverManager.getConnection(m_connectionURL, m_properties);
                testQuery = connection.prepareStatement(m_testQuery);
            } catch (SQLException e) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException f) {
                    }
                    connection = null;
                }
                throw e;
            }
        }

        /**
         * runs the test query
         *
         * @return SQLException exception thrown, if any
         */
        public SQLException test() {
            // Returns the failure instead of throwing, so callers can decide to replace the
            // connection; null means the test query ran.
            ResultSet results = null;
            try {
                results = testQuery.executeQuery();
                results.next();
                results.close();

            } catch (SQLException e) {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException f) {
                    }
                }
                return e;
            }
            return null;
        }

        /**
         * destroys connection
         */
        public void destroy() {
            // Both closes ignore errors, so destroying a broken connection cannot throw. Callers
            // clear the slot afterwards.
            try {
                testQuery.close();
            } catch (SQLException e) {
            }

            testQuery = null;
            try {
                connection.close();
            } catch (SQLException e) {
            }
            connection = null;
        }
    }

    /**
     * private class for the connection-reaper thread, which will periodically
     * check for idle/stale connections and close them. The thread will
     * terminate on its own if it notices that the connection pool has been
     * destroyed.
     */
    private final class Reaper extends Thread {
        /**
         * the interval on which to check for stale/idle connections in ms
         */
        private long m_cycleTime;

        /**
         * maximum time a connection can remain idle before it is closed
         * (milliseconds)
         */
        private long m_lifetime;

        /**
         * constructor; sets lifespan and cycle times to passed values
         *
         * @param cycleTime the time in between dead connection checks
         * @param lifetime  the time a connection is allowed to live maximum
         */
        public Reaper(long cycleTime, long lifetime) {
            // Zero is accepted for both the cycle time and the lifetime; only negative values are
            // rejected.
            if (cycleTime < 0)
                throw new IllegalArgumentException("negative cycle time");
            m_cycleTime = cycleTime;

            if (lifetime < 0)
                throw new IllegalArgumentException("negative connection lifetime");
            m_lifetime = lifetime;

            // A daemon, so it never keeps the JVM alive. Its priority is lowered one step, but
            // never below MIN_PRIORITY.
            setDaemon(true);
            setPriority(Math.max(getPriority() - 1, Thread.MIN_PRIORITY));
        }

        /**
         * sleeps for m_cycleTime ms, then closes idle connections
         */
        public void run() {
            try {
                while (true) {
                    try {
                        // An interrupt, as sent by destroy, only cuts the sleep short; the loop
                        // then finds m_pool null and returns.
                        sleep(m_cycleTime);
                    } catch (InterruptedException e) {
                        // do nothing
                    }

                    long currentTime = System.currentTimeMillis();

                    // Locks the same monitor as the synchronized pool methods, so slots cannot
                    // change during the sweep.
                    synchronized (ConnectionPool.this) {
                        if (m_pool == null)
                            return;

                        // count up current number of open connections
                        int n = 0;
                        for (int i = 0; i < m_pool.length; ++i) {
                            if (m_pool[i] != null) ++n;
                        }

                        // close stale/idle connections
                        for (int i = 0; (i < m_pool.length) && (n > m_minimumConnections); ++i) {
                            if ((m_pool[i] != null) && (!m_pool[i].inUse)) {
                                // Idle time is measured from the last return; a connection is
                                // closed only when it has been idle longer than m_lifetime.
                                if (currentTime - m_pool[i].returnTime > m_lifetime) {
                                    m_pool[i].destroy();
                                    m_pool[i] = null;
                                    --n;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any unexpected exception ends the reaper for good; the pool keeps working
                // without idle cleanup.
                log.error("[" + getClass().getName() + ".run] " + e.toString());
            }
        }
    }

    /**
     * Cleared by destroy after it is interrupted.
     */
    private Reaper m_reaperThread;

    /**
     * the URL for the connection
     */
    private String m_connectionURL;

    /**
     * the properties for opening connections, or null for none
     */
    private Properties m_properties;

    /**
     * the JDBC driver for talking to the database
     */
    private String m_driver;

    /**
     * the test query for determining if the connection is valid
     */
    private String m_testQuery;

    /**
     * the minimum number of connections to leave open
     */
    private int m_minimumConnections;

    /**
     * the pool of active connections
     */
    private Connection[] m_pool;

    /**
     * constructor; creates the pool and starts the reaper thread
     *
     * @param connectionURL the JDBC connection url to open
     * @param testQuery     a query to be sent to check for a valid
     *                      connection
     * @param minCons       the minimum number of connections to
     *                      maintain
     * @param maxCons       the maximum number of connections to
     *                      allow
     * @param cycleTime     the interval between garbage collection passes
     *                      in milliseconds
     * @param lifetime      the maximum time an unused connection is
     *                      allowed to remain open in milliseconds
     * @param driver        the JDBC driver name reported by getDriver
     */
    public ConnectionPool(String connectionURL,
                          String testQuery,
                          int minCons,
                          int maxCons,
                          long cycleTime,
                          long lifetime,
                          String driver) {

        // The URL and the test query are required; the driver name may be null.
        if (connectionURL == null) throw new NullPointerException();
        m_driver = driver;
        m_connectionURL = connectionURL;

        if (testQuery == null) throw new NullPointerException();
        m_testQuery = testQuery;

        if (minCons < 0) throw new IllegalArgumentException("negative minimum number of connections");
        m_minimumConnections = minCons;

        // maxCons fixes the array size, so the pool never holds more than maxCons connections.
        if ((maxCons < 1) || (maxCons < minCons))
            throw new IllegalArgumentException("invalid maximum number of connections");
        m_pool = new Connection[maxCons];

        m_reaperThread = new Reaper(cycleTime, lifetime);
        // No connections are opened here; they are created on demand in reserveConnection.
        m_reaperThread.start();
    }

    /**
     * constructor for pools whose connections are opened with the given
     * properties (e.g. user and password); see the other constructor
     *
     * @param properties the connection properties, or null for none
     */
    public ConnectionPool(String connectionURL,
                          Properties properties,
                          String testQuery,
                          int minCons,
                          int maxCons,
                          long cycleTime,
                          long lifetime) {
        this(connectionURL, testQuery, minCons, maxCons, cycleTime, lifetime, null);
        m_properties = properties;
    }

    /**
     * reserve a connection... This is done when a thread connects
     *
     * @return reserved database connection
     * @throws GazError if a connection cannot be opened or validated
     */
    public synchronized java.sql.Connection reserveConnection() {
        try {
            while (true) {
                // destroy may have run while this thread waited
                if (m_pool == null) throw new SQLException("connection pool destroyed");
                // The scan records the last empty slot it sees and stops at the first existing
                // connection not in use; i ends equal to m_pool.length when none is idle.
                int freeSlot = -1;
                int i = 0;
                for (; i < m_pool.length; ++i) {
                    if (m_pool[i] == null) {
                        freeSlot = i;
                        continue;
                    } else if (m_pool[i].inUse) {
                        continue;
                    }
                    break;
                }
                // An idle existing connection is preferred over opening a new one; one that fails
                // its test is replaced in the same slot.
                if (i < m_pool.length) {
                    if (m_pool[i].test() != null) {
                        m_pool[i].destroy();
                        // The slot is cleared before reopening, so a failed open leaves it empty
                        // rather than holding a destroyed connection.
                        m_pool[i] = null;
                        m_pool[i] = new Connection();
                        SQLException e = m_pool[i].test();
                        if (e != null) {
                            m_pool[i].destroy();
                            m_pool[i] = null;
                            throw e;
                        }
                    }
                    m_pool[i].inUse = true;
                    return m_pool[i].connection;
                }
                // A new connection is opened only when no idle one exists and a slot is free.
                if (freeSlot >= 0) {
                    m_pool[freeSlot] = new Connection();
                    SQLException e = m_pool[freeSlot].test();
                    if (e != null) {
                        m_pool[freeSlot].destroy();
                        m_pool[freeSlot] = null;
                        throw e;
                    }
                    m_pool[freeSlot].inUse = true;
                    return m_pool[freeSlot].connection;
                }
                try {
                    // The pool is full and every connection is in use. Waits for notify from
                    // returnConnection or notifyAll from destroy, then rescans; interrupts are
                    // ignored.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        catch (SQLException e) {
            // Wakes other waiters, since destroying the failed connection may have freed a slot.
            // Callers only ever see GazError, never the SQLException.
            notifyAll();
            throw new GazError("Error reserving connection: " + e.getMessage());
        }
    }

    /**
     * return a connection to the pool... This is done when a thread is done using a connection
     *
     * @param con database connection to return
     */
    public synchronized void returnConnection(java.sql.Connection con) {
        if (m_pool != null) {
            for (int i = 0; i < m_pool.length; ++i) {
                // Matched by identity, so only the exact object handed out by reserveConnection is
                // accepted.
                if ((m_pool[i] != null) && (m_pool[i].connection == con)) {
                    if (!m_pool[i].inUse) {
                        throw new IllegalStateException("connection is not reserved");
                    } else {
                        m_pool[i].inUse = false;
                        m_pool[i].returnTime = System.currentTimeMillis();
                    }
                    // One slot became free, so waking a single waiter is enough.
                    this.notify();
                    return;
                }
            }
            throw new IllegalArgumentException("connection is not a member of pool");
        } else {
            // After destroy, the pool no longer tracks connections, so a returned one is closed
            // directly.
            try {
                con.close();
            }
            catch (SQLException e) {
            }
        }
    }

    /**
     * gets the connection url from which the connections in this pool have been opened.
     *
     * @return String representing the URL for the connections in this pool
     */
    public String getUrl() {
        return m_connectionURL;
    }

    /**
     * gets the driver for this connection pool.
     *
     * @return String representing the fully qualified driver name for the connections in this pool
     */
    public String getDriver() {
        return m_driver;
    }

    /**
     * Status structure for reporting status of connection pool
     */
    public static final class Status {
        /**
         * minimum number of connections
         */
        public int minimum;
        /**
         * maximum number of connections
         */
        public int maximum;
        /**
         * current number of connections
         */
        public int current;
        /**
         * current number of used connections
         */
        public int inUse;
    }

    /**
     * get the status of this connection pool
     *
     * @return status of this connection pool
     */
    public synchronized Status getStatus() {
        Status status = new Status();
        status.minimum = m_minimumConnections;
        // The maximum is the array length, which is the maxCons given to the constructor.
        status.maximum = m_pool.length;
        status.current = 0;
        status.inUse = 0;
        for (int i = 0; i < m_pool.length; ++i) {
            if (m_pool[i] != null) {
                ++status.current;
                if (m_pool[i].inUse) ++status.inUse;
            }
        }
        return status;
    }

    /**
     * destroy this connection pool
     */
    public synchronized void destroy() {
        if (m_pool != null) {
            m_connectionURL = null;
            m_testQuery = null;
            for (int i = 0; i < m_pool.length; ++i) {
                if (m_pool[i] != null) {
                    // Reserved connections are not closed here, only their test statement; the
                    // holder's later returnConnection closes them.
                    if (m_pool[i].inUse) {
                        try {
                            m_pool[i].testQuery.close();
                        } catch (SQLException e) {
                        }
                    } else {
                        m_pool[i].destroy();
                    }
                }
            }
            m_pool = null;
            // The interrupt makes the reaper see the null pool and exit; notifyAll wakes threads
            // blocked in reserveConnection.
            m_reaperThread.interrupt();
            m_reaperThread = null;
            this.notifyAll();
        }
    }
}
