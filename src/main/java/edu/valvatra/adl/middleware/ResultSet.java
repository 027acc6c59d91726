package edu.valvatra.adl.middleware;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a set of search results corresponding to a query
 * that resulted in successful execution.
 * <P>
 * Result set objects are uniquely identified by a numerical ID.  For
 * the duration of a result set's lifetime, you can retrieve the
 * instance having a particular ID by calling the
 * <code>ResultSet.getInstance()</code> static method.  If the
 * instance is not needed anymore for some reason, it can be released by
 * calling <code>release()</code>, which causes subsequent calls to
 * getInstance() for the former result set to return <code>null</code>.
 */
public final class ResultSet {

    /**
     * Stores result set instances.  This is a hashtable that maps
     * <code>Integer</code> IDs to <code>ResultSet</code> instances.
     */
    private static Hashtable c_instances = new Hashtable();

    /**
     * The result set ID modulus.
     */
    private static final int c_idModulus = (int)1e9 + 7;

    /**
     * The result set ID addend.  This may not have any common divisors
     * with the result set ID modulus, c_idModulus.
     */
    private static int c_idAddend;

    /**
     * The last ID allocated to a result set.
     */
    private static int c_lastId;

    /**
     * The ID of this result set.
     */
    private int m_id;

    /**
     * The creation time of this result set.
     */
    private long m_creationTime;

    /**
     * The query object corresponding to this result set.
     */
    private Query m_query;

    /**
     * The search results in the result set.
     */
    private Vector m_results;

    /**
     * Is the result set complete yet?
     */
    private boolean m_complete;

    /**
     * The completion time of this result set.
     */
    private long m_completionTime;

    /**
     * The total number of results in this result set.
     */
    private int m_totalResultCount;

    /**
     * The exception that caused this result set to be completed, or
     * <code>null</code> if no exception occurred.
     */
    private Exception m_exception;

    /**
     * Has the reaper thread been started yet?
     */
    private static boolean c_reaperStarted;


    // initialize class constants
    static {
        // 10^9 + 7 is prime, so any nonzero addend shares no divisor with it. The ID sequence
        // therefore visits every residue before repeating. Taking the addend from the clock makes
        // the sequence depend on the start time.
        c_idAddend = (int)(System.currentTimeMillis() % c_idModulus);
        // A zero addend would keep every ID equal to the previous one, and the constructor's
        // search would never find a free ID. Half the modulus is used instead.
        if (c_idAddend == 0) {
            c_idAddend = c_idModulus / 2;
        }
        // The first ID issued is 2 × addend mod the modulus, because the constructor adds the
        // addend before using the value.
        c_lastId = c_idAddend;
        c_reaperStarted = false;
    }


    /**
     * Constructs a new, empty <code>ResultSet</code> having the given
     * query object and an ID that is not already in use.  The result
     * set is registered and its ID may be retrieved by calling
     * <code>getID()</code>.
     *
     * @param query the query object corresponding to the result set.
     * @throws java.lang.NullPointerException if <code>query</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if there are no more result
     *         set IDs.
     */
    public ResultSet(Query query) {
        if (query == null) {
            throw new NullPointerException();
        }
        m_creationTime = System.currentTimeMillis();
        m_query = query;
        m_results = new Vector();
        m_complete = false;
        // -1 means "not complete" for both the completion time and the total count until
        // setComplete() runs.
        m_completionTime = -1;
        m_totalResultCount = -1;

        // allocate a unique identifier to this result set by stepping
        // through the IDs modulo c_idModulus
        synchronized (c_instances) {
            // With every residue taken, the search below could never end, so construction fails
            // instead.
            if (c_instances.size() == c_idModulus) {
                throw new IllegalStateException("no more result set IDs");
            }
            m_id = c_lastId;
            do {
                // Example with modulus 7 and addend 3, starting from 3: 6, 2, 5, 1, 4, 0, 3. IDs
                // already taken are skipped. m_id + addend stays below 2 × (10^9 + 7) =
                // 2,000,000,014, which is under Integer.MAX_VALUE, so the sum cannot overflow.
                m_id = (m_id + c_idAddend) % c_idModulus;
            } while (c_instances.get(new Integer(m_id)) != null);
            c_instances.put(new Integer(m_id), this);
            // Later searches continue from this ID, so a released ID is not reissued until the
            // sequence wraps round to it.
            c_lastId = m_id;
        }
    }


    /**
     * Returns the result set having the given ID.
     *
     * @param id the ID.
     * @return the result set having the given ID.  This will be
     *         <code>null</code> if no result set with the given
     *         ID exists.
     */
    public static ResultSet getInstance(int id) {
        return (ResultSet)(c_instances.get(new Integer(id)));
    }


    /**
     * Returns all the result set instances.
     *
     * @return all the result set instances.
     */
    public static ResultSet[] getAllInstances() {
        Vector list;
        Enumeration e;
        ResultSet[] result;

        list = new Vector();
        // Holding the table's lock keeps registration and release out while the enumeration runs.
        synchronized (c_instances) {
            e = c_instances.elements();
            while (e.hasMoreElements()) {
                list.addElement(e.nextElement());
            }
        }
        result = new ResultSet[list.size()];
        list.copyInto(result);
        return result;
    }


    /**
     * Returns the ID of this result set.
     *
     * @return the ID of this result set.
     */
    public int getID() {
        return m_id;
    }


    /**
     * Returns the creation time of this result set.  The creation time is
     * the time this result set was created; this is different than the
     * completion time, which is returned by getCompletionTime().
     *
     * @return the creation time of this result set, expressed in milliseconds
     *         since Jan 1, 1970.
     */
    public long getCreationTime() {
        return m_creationTime;
    }


    /**
     * Returns the query object corresponding to this result set.
     *
     * @return the query object corresponding to this result set.
     */
    public Query getQuery() {
        return m_query;
    }


    /**
     * Returns the number of results in this result set.
     *
     * @return the number of results in this result set.
     */
    public synchronized int getNumResults() {
        return m_results.size();
    }


    /**
     * Returns the specified result.
     *
     * @return the specified result in this result set.
     */
    public synchronized Result getResult(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
        // getNumResults() - 1.
        return (Result)(m_results.elementAt(index));
    }


    /**
     * Returns the specified results.
     *
     * @return the specified results in this result set.  Results will be
     *         returned from index <code>from</code> up to, but not
     *         including, index <code>to</code>.
     */
    public synchronized Result[] getResults(int from, int to) {
        Result[] results;
        int i;
        int j;

        // The range is half-open. getResults(2, 5) returns the results at 2, 3 and 4, and from ==
        // to gives an empty array.
        if (from < 0) {
            throw new ArrayIndexOutOfBoundsException(from);
        }
        if (to > m_results.size()) {
            throw new ArrayIndexOutOfBoundsException(to);
        }
        if (from > to) {
            // The exception value here is the negative span to - from.
            throw new ArrayIndexOutOfBoundsException(to - from);
        }
        results = new Result[to - from];
        for (i = from, j = 0; i < to;) {
            results[j++] = (Result)(m_results.elementAt(i++));
        }
        return results;
    }


    /**
     * Adds a single result to the result set.
     *
     * @param result the result to add.
     * @throws java.lang.NullPointerException if <code>result</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if the result set has already
     *         been completed.
     */
    public synchronized void addResult(Result result) {
        if (result == null) {
            throw new NullPointerException();
        }
        if (m_complete) {
            throw new IllegalStateException("result set is already complete");
        }
        m_results.addElement(result);
    }


    /**
     * Adds a group of results to the result set.
     *
     * @param results the results to add.
     * @throws java.lang.NullPointerException if <code>result</code> is
     *         <code>null</code> or any of the specified results are
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if the result set has already
     *         been completed.
     */
    public synchronized void addResults(Result[] results) {
        int i;

        if (results == null) {
            throw new NullPointerException();
        }
        if (m_complete) {
            throw new IllegalStateException("result set is already complete");
        }
        // Capacity grows once for the whole batch. A null element throws only when it is reached,
        // so the elements before it stay added.
        m_results.ensureCapacity(m_results.size() + results.length);
        for (i = 0; i < results.length; i++) {
            if (results[i] == null) {
                throw new NullPointerException();
            }
            m_results.addElement(results[i]);
        }
    }


    /**
     * Determines if the result set has been completed.  This method will
     * return <code>true</code> when <code>setComplete()</code> is called,
     * and will thereafter return <code>true</code> without exception.
     *
     * @return <code>true</code> if the result set has finished and
     *         <code>false</code> otherwise.
     */
    public synchronized boolean isComplete() {
        return m_complete;
    }


    /**
     * Returns the completion time of this result set.  The completion
     * time is the time this result set was completed (as opposed to the
     * creation time). 
     *
     * @return the completion time of this result set, or -1 if it has not
     *         been completed yet.
     */
    public synchronized long getCompletionTime() {
        return m_completionTime;
    }


    /**
     * Returns the total number of available results in this result set.
     * Thus, this is at least as large as <code>getNumResults()</code>.
     *
     * @return the total number of available results in this result set,
     *         or -1 if not all the results are available.
     */
    public synchronized int getTotalResultCount() {
        return m_totalResultCount;
    }


    /**
     * Returns the exception that caused this result set to be completed.
     *
     * @return the exception that caused this result set to be completed,
     *         or <code>null</code> if no exception occurred.
     */
    public synchronized Exception getException() {
        return m_exception;
    }


    /**
     * Sets the result set as complete.
     *
     * @param totalResultCount the total number of results in this result
     *        set, or -1 if not all the results are in the result set.
     * @param exception the exception causing the result set to be
     *        completed, or <code>null</code> if there is no exception.
     * @throws java.lang.IllegalArgumentException if <code>totalResultCount</code>
     *         is neither negative nor at least the current number of results
     *         in the result set.
     * @throws java.lang.IllegalStateException if the result set has already
     *         been completed.
     */
    public synchronized void setComplete(int totalResultCount,
            Exception exception) {

        // The count must be either -1 (unknown) or at least the number of results already held.
        // With 10 results, 25 is accepted and 5 is rejected. This argument check runs before the
        // completion check.
        if (totalResultCount >= 0 && totalResultCount < m_results.size()) {
            throw new IllegalArgumentException("invalid total result count");
        }
        if (m_complete) {
            throw new IllegalStateException("result set is already complete");
        }
        m_complete = true;
        m_completionTime = System.currentTimeMillis();
        m_totalResultCount = totalResultCount;
        m_exception = exception;
        // Wakes every thread blocked in waitForCompletion().
        notifyAll();
    }


    /**
     * Returns only once the result set has been completed.
     */
    public synchronized void waitForCompletion() {
        // The loop guards against spurious wakeups. Interrupts are swallowed, so the caller keeps
        // waiting until completion regardless.
        while (!m_complete) {
            try {
                wait();
            } catch (InterruptedException exc) {}
        }
    }


    /**
     * Removes the result set from the registry of instances.  All subsequent
     * calls to <code>getInstance()</code> with this result set's ID will return
     * <code>null</code>.
     */
    public void release() {
        // This only unregisters the set. The object and its results stay usable by anyone still
        // holding a reference.
        c_instances.remove(new Integer(m_id));
    }


    /**
     * Periodically wakes up and releases completed result sets that have
     * expired.
     */
    private static final class Reaper extends Thread {

        /**
         * The reaper thread cycle time.
         */
        private long m_cycleTime;

        /**
         * The maximum amount of time a completed result set may remain
         * in the registry of instances.
         */
        private long m_lifetime;


        /**
         * Constructs a new <code>Reaper</code> thread.  The reaper thread is
         * started by calling <code>start()</code>.
         *
         * @param cycleTime the sleep time of the reaper thread, in milliseconds.
         * @param lifetime the maximum amount of time a completed result set
         *        may remain in the registry of instances.
         */
        public Reaper(long cycleTime, long lifetime) {
            if (cycleTime < 0) {
                throw new IllegalArgumentException("negative cycle time");
            }
            m_cycleTime = cycleTime;
            if (lifetime < 0) {
                throw new IllegalArgumentException(
                        "negative result set lifetime");
            }
            m_lifetime = lifetime;
            setDaemon(true);
            // One below the creating thread's priority, but never below Thread.MIN_PRIORITY.
            setPriority(Math.max(getPriority() - 1, Thread.MIN_PRIORITY));
        }


        /**
         * Wakes up at cycle-time intervals and attempts to remove completed
         * result sets that have exceeded their lifetime.  If the thread is
         * interrupted while sleeping, it resumes its regular activity
         * immediately.
         */
        @Override
        public void run() {
            long currentTime;
            int i;
            Vector setsToDelete;
            Enumeration e;
            ResultSet r;

            try {
                while (true) {
                    try {
                        // An interrupt only cuts the sleep short; the scan then runs right away.
                        sleep(m_cycleTime);
                    } catch (InterruptedException exc) {}

                    // obtain all expired result sets
                    currentTime = System.currentTimeMillis();
                    // Expired sets are collected first and released after the scan, so the table
                    // is not modified while it is being enumerated.
                    setsToDelete = new Vector();
                    // Locks are taken in order: the table, then each result set. The two
                    // completion fields are read under the set's own lock, the same lock
                    // setComplete() holds while writing them.
                    synchronized (c_instances) {
                        e = c_instances.elements();
                        while (e.hasMoreElements()) {
                            r = (ResultSet)(e.nextElement());
                            synchronized (r) {
                                // Only completed sets expire. Age is measured from completion, not
                                // creation, and must strictly exceed the lifetime.
                                if (r.m_complete &&
                                        currentTime - r.m_completionTime >
                                        m_lifetime) {
                                    setsToDelete.addElement(r);
                                }
                            }
                        }
                    }

                    // delete expired result sets
                    for (i = 0; i < setsToDelete.size(); i++) {
                        ((ResultSet)(setsToDelete.elementAt(i))).release();
                    }
                }
            } catch (Exception exc) {
                // An exception ends the reaper permanently. c_reaperStarted stays true, so
                // startReaper() will not start another.
                System.err.println("[" + getClass().getName() + ".run] " +
                        exc.toString());
            }
        }

    }


    /**
     * Starts the thread that periodically removes completed result sets that
     * have exceeded their lifetime.  The thread can be started any number of
     * times and will take effect only once.
     *
     * @param cycleTime the sleep time of the reaper thread, in milliseconds.
     * @param lifetime the maximum amount of time a completed result set
     *        may remain in the registry of instances.
     */
    public static synchronized void startReaper(long cycleTime, long lifetime) {
        // The method is static synchronized, so concurrent first calls start only one reaper. The
        // arguments of later calls are ignored.
        if (!c_reaperStarted) {
            new Reaper(cycleTime, lifetime).start();
            c_reaperStarted = true;
        }
    }

}
