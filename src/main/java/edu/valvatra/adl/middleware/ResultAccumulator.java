package edu.valvatra.adl.middleware;

import edu.valvatra.adl.reports.AccessReportValidator;
import edu.valvatra.adl.reports.BrowseReportValidator;
import edu.valvatra.adl.reports.BucketReportValidator;
import edu.valvatra.adl.reports.XmlException;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This abstract class is a generic back-end component used by
 * query processors to combine results from various query sources.  To
 * register as a source, threads must call <code>addSource()</code>.
 * If a thread is already registered as a source, it must not call
 * <code>addSource()</code>.
 * <P>
 * Result accumulator objects are uniquely identified by a numerical ID.  For
 * the duration of a result accumulator's lifetime, you can retrieve the
 * instance having a particular ID by calling the
 * <code>ResultAccumulator.getInstance()</code> static method.  If the
 * instance is not needed anymore for some reason, it can be destroyed by
 * calling <code>destroy()</code>, which clears all fields (without throwing
 * any exceptions) and causes subsequent calls to getInstance() for the former
 * result accumulator to return <code>null</code>.
 * <P>
 * This is not a public API class.  It is used behind the scenes to combine
 * query results from multiple threads.
 */
public abstract class ResultAccumulator {

    /**
     * Used for synchronized access and storage of result accumulator
     * instances.  This is a hashtable from <code>Integer</code> IDs to
     * <code>ResultAccumulator</code> instances.
     */
    private static Hashtable c_instances = new Hashtable();


    /**
     * Returns the result accumulator having the given ID.
     *
     * @param id the ID.
     * @return the result accumulator having the given ID.  This will be
     *         <code>null</code> if no result accumulator with the given
     *         ID exists.
     */
    public static ResultAccumulator getInstance(int id) {
        // Hashtable methods synchronize on the table itself, so this lookup needs no extra lock.
        // It returns null once destroy() has removed the entry.
        return (ResultAccumulator)(c_instances.get(new Integer(id)));
    }


    /**
     * Returns all the result accumulator instances.
     *
     * @return all the result accumulator instances.
     */
    public static ResultAccumulator[] getAllInstances() {
        Vector list;
        Enumeration e;
        ResultAccumulator[] result;

        list = new Vector();
        // Holding the table's own lock stops other threads from adding or removing accumulators
        // while the enumeration runs. The snapshot is copied into the array outside the lock.
        synchronized (c_instances) {
            e = c_instances.elements();
            while (e.hasMoreElements()) {
                list.addElement(e.nextElement());
            }
        }
        result = new ResultAccumulator[list.size()];
        list.copyInto(result);
        return result;
    }


    /**
     * Contains the query sources currently registered, or <code>null</code>
     * if the result accumulator has finished.
     */
    private Vector m_sources;

    /**
     * True if the result accumulator has been started, and false otherwise.
     */
    private boolean m_started;

    /**
     * The result set in which to store the query results.
     */
    protected ResultSet m_set;

    /**
     * The ID of the result accumulator.
     */
    private int m_id;

    /**
     * The maximum number of results to combine into the result set.
     */
    protected int m_maximumResults;

    /**
     * The timeout thread that is started when this result accumulator is
     * started.
     */
    private TimeoutThread m_timeoutThread;

    /**
     * Validate every result against the respective report schemas?
     */
    private boolean m_validateResults;

    /**
     * The access report validator used to validate results.
     */
    private AccessReportValidator m_accessValidator;

    /**
     * The browse report validator used to validate results.
     */
    private BrowseReportValidator m_browseValidator;

    /**
     * The bucket report validator used to validate results.
     */
    private BucketReportValidator m_bucketValidator;


    /**
     * The constructor creates an empty list of sources and associates the
     * given result set with this result accumulator.
     *
     * @param set the result set in which to store the query results.
     * @param maximumResults the maximum number of results to combine into the
     *        result set.
     * @param lifetime the maximum number of milliseconds this result
     *        accumulator can be active.
     * @param validateResults validate every result against schemas?
     * @throws java.lang.NullPointerException if <code>set</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalArgumentException if <code>maximumResults</code>
     *         is negative, or if <code>lifetime</code> is negative.
     * @throws java.lang.IllegalStateException if there is a duplicate result
     *         accumulator ID.
     */
    public ResultAccumulator(ResultSet set, int maximumResults, long lifetime,
            boolean validateResults) {

        Integer id;

        if (set == null) {
            throw new NullPointerException();
        }
        if (maximumResults < 0) {
            throw new IllegalArgumentException(
                    "negative maximum number of results");
        }
        if (lifetime < 0) {
            throw new IllegalArgumentException(
                    "negative result accumulator lifetime");
        }
        m_sources = new Vector();
        m_started = false;
        m_set = set;
        // The accumulator takes its ID from the result set, so each result set has at most one
        // live accumulator. A second accumulator for the same set fails the duplicate check below.
        m_id = set.getID();
        m_maximumResults = maximumResults;
        // The timeout thread is created here but started only in start(). The lifetime has already
        // been checked to be non-negative.
        m_timeoutThread = new TimeoutThread(lifetime);
        m_validateResults = validateResults;
        // Validators exist only when validation is requested. Otherwise the fields stay null, and
        // addResult() never touches them.
        if (m_validateResults) {
            m_accessValidator = new AccessReportValidator();
            m_browseValidator = new BrowseReportValidator();
            m_bucketValidator = new BucketReportValidator();
        }

        // register this instance
        id = new Integer(m_id);
        // Checking and inserting under one lock stops two constructors with the same ID from both
        // registering. Registration comes last, so a constructor that throws on a bad argument
        // leaves nothing registered.
        synchronized (c_instances) {
            if (c_instances.get(id) != null) {
                throw new IllegalStateException(
                        "duplicate result accumulator ID");
            }
            c_instances.put(id, this);
        }
    }


    /**
     * Returns the ID of this result accumulator.
     *
     * @return the ID of this result accumulator.
     */
    public int getID() {
        return m_id;
    }


    /**
     * Returns all currently outstanding sources registered with this result
     * accumulator.
     *
     * @return all currently outstanding sources registered with this result
     *         accumulator.
     */
    public synchronized QueryThread[] getOutstandingSources() {
        QueryThread[] outstanding;
        // After destroy() the source list is null. An empty array is returned instead, so callers
        // need no null check.
        if (m_sources == null) {
            return new QueryThread[0];
        }
        outstanding = new QueryThread[m_sources.size()];
        m_sources.copyInto(outstanding);
        return outstanding;
    }


    /**
     * Returns whether or not this result accumulator has been started.
     *
     * @return true if the result accumulator has been started, and false
     *         otherwise.
     */
    public synchronized boolean isStarted() {
        return m_started;
    }


    /**
     * Adds the given query source to this result accumulator.  The
     * query source cannot be started.
     *
     * @param source the query source.
     * @throws java.lang.NullPointerException if <code>source</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if this method is called after
     *         this result accumulator has been destroyed or started.
     */
    public synchronized void addSource(QueryThread source) {
        if (source == null) {
            throw new NullPointerException();
        }
        // Sources can be added only between construction and start(). A null list means destroy()
        // has already run.
        if (m_sources == null) {
            throw new IllegalStateException(
                    "result accumulator has already been destroyed");
        }
        if (m_started) {
            throw new IllegalStateException(
                    "result accumulator has already been started");
        }
        m_sources.addElement(source);
    }


    /**
     * Starts the sources registered with this result accumulator and the
     * timeout thread.  If no sources are registered, this result
     * accumulator is destroyed instead.
     *
     * @throws java.lang.IllegalStateException if this method is called after
     *         this result accumulator has been destroyed or started.
     */
    public synchronized void start() {
        int i;

        if (m_sources == null) {
            throw new IllegalStateException(
                    "result accumulator has already been destroyed");
        }
        if (m_started) {
            throw new IllegalStateException(
                    "result accumulator has already been started");
        }

        // With no sources, nothing would ever call sourceTerminated(). The accumulator is
        // therefore completed at once with the subclass's total count, without waiting for the
        // timeout.
        if (m_sources.size() == 0) {
            destroy(null);
        } else {
        	// This method holds the accumulator's lock throughout. A source that finishes
        	// immediately blocks in addResult() or sourceTerminated() until m_started is true, so
        	// it never hits the "not been started" check.
        	for (i = 0; i < m_sources.size(); i++) {
            	((QueryThread)(m_sources.elementAt(i))).start();
        	}
        	// The timeout clock starts only after every source has been started.
        	m_timeoutThread.start();
        	m_started = true;
    	}
    }


    /**
     * Submits the given query result to this result accumulator.
     * The result is silently ignored if this result accumulator has
     * already been destroyed (e.g. if the maximum number of results
     * have already been combined).
     *
     * @param result the query result to add.
     * @throws java.lang.NullPointerException if <code>result</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if this method is called
     *         before result accumulator has been started.
     */
    public synchronized void addResult(Result result) {
        String view;

        if (result == null) {
            throw new NullPointerException();
        }
        // A null source list means the accumulator has been destroyed, by a timeout, a failed
        // source or a validation error. Late results from sources still running are then dropped
        // without error. Each accepted result is rebuilt below with the encoding declarations
        // removed from its three views. A Java string holds already-decoded characters, so a
        // declared byte encoding no longer describes it.
        if (m_sources != null) {
            if (!m_started) {
                throw new IllegalStateException(
                        "result accumulator has not been started yet");
            }

            // remove any encoding declaration from the XML views
            result = new Result(
                    result.getCollection(),
                    result.getIdentifier(),
                    XmlUtils.removeEncodingDeclaration(
                            result.getAccessView()),
                    XmlUtils.removeEncodingDeclaration(
                            result.getBrowseView()),
                    XmlUtils.removeEncodingDeclaration(
                            result.getBucketView()));

            // validate metadata against schemas
            if (m_validateResults) {
                // view names the report being checked, so the error message says which of the
                // three failed. The checks stop at the first failure.
                view = "access";
                try {
                    m_accessValidator.validate(
                            new StringReader(result.getAccessView()));
                    view = "browse";
                    m_browseValidator.validate(
                            new StringReader(result.getBrowseView()));
                    view = "bucket";
                    m_bucketValidator.validate(
                            new StringReader(result.getBucketView()));
                } catch (XmlException exc) {
                    // One invalid result ends the whole query. Sources are stopped, and the result
                    // set completes with this exception and, if any sources are still registered,
                    // a total count of -1.
                    destroy(new InternalErrorException("[" +
                            getClass().getName() + ".addResult] " +
                            "error validating query result " + view +
                            " view: " + exc.toString()));
                    // Returning here keeps the invalid result out of addResultInternal().
                    return;
                }
            }

            // Subclasses receive the rebuilt result, never the caller's original object.
            addResultInternal(result);
        }
    }


    /**
     * Called from addResult() to actually add the query result.  The result
     * will have been validated against the schemas at this point if the
     * appropriate flag is set.
     *
     * @param result the query result to add.
     */
    protected abstract void addResultInternal(Result result);


    /**
     * This method should be called by all query sources that have had
     * their results added (or attempted to add them).  Calling this method
     * when a source terminates is required in order to properly remove
     * the source from the internal list of sources.
     *
     * @param source the query source terminating.
     * @param exception the exception thrown by the source if it has thrown
     *        one, or <code>null</code> if the source terminated without
     *        throwing any exceptions.
     * @throws java.lang.NullPointerException if <code>source</code> is
     *         <code>null</code>.
     * @throws java.lang.IllegalStateException if this method is called
     *         before result accumulator has been started.
     * @throws java.lang.IllegalArgumentException if <code>source</code> was
     *         not previously registered with this result accumulator.
     */
    public synchronized void sourceTerminated(QueryThread source,
            Exception exception) {

        int i;

        if (source == null) {
            throw new NullPointerException();
        }
        if (m_sources != null) {
            if (!m_started) {
                throw new IllegalStateException(
                        "result accumulator has not been started yet");
            }

            // Sources are matched by identity, not by equals().
            for (i = 0; i < m_sources.size(); i++) {
                if ((QueryThread)(m_sources.elementAt(i)) == source) {
                    break;
                }
            }

            // Reaching the end of the list means the source is not registered. That includes a
            // source removed by an earlier call.
            if (i == m_sources.size()) {
                throw new IllegalArgumentException("source was never registered" +
                        " with result accumulator");
            } else if (exception != null) {
                // A failing source ends the query for every source. It stays in the list, so
                // destroy() reports a total count of -1.
                destroy(exception);
            } else {
                m_sources.removeElementAt(i);
                // The last source to finish normally triggers completion with the subclass's total
                // count.
                if (m_sources.size() == 0) {
                    destroy(null);
                }
            }
        }
    }


    /**
     * Terminates this result accumulator.  The sources are stopped (if the
     * result accumulator has passed the start() stage of its lifecycle)
     * and the result set is marked as complete.  This
     * instance is then unregistered.
     *
     * @param exception the exception causing the result accumulator to be
     *        destroyed, or <code>null</code> if there is no exception.
     */
    public synchronized void destroy(Exception exception) {
        int i;
        int totalResultCount;

        // A null source list marks an accumulator that is already destroyed. Repeat calls from
        // sources, the timeout thread or start() then do nothing.
        if (m_sources != null) {
            // Before start(), no source thread or timeout thread is running, so there is nothing
            // to stop.
            if (m_started) {
                for (i = 0; i < m_sources.size(); i++) {
                    ((QueryThread)(m_sources.elementAt(i))).stopASAP();
                }
                // The interrupt makes the timeout thread return from its sleep without calling
                // destroy() again.
                m_timeoutThread.interrupt();
            }
            // Results must be flushed before the set is marked complete. ResultSet rejects
            // additions once complete, and it checks the total against the results it already
            // holds.
            flushToResultSet();
            // A total is known only if every source finished normally. Any source still listed was
            // stopped early or failed, so -1 marks the count as incomplete.
            if (m_sources.size() == 0) {
                totalResultCount = getTotalResultCount();
            } else {
                totalResultCount = -1;
            }
            m_set.setComplete(totalResultCount, exception);
            // Clearing the fields lets go of the set, the timeout thread and the validators. The
            // null source list also turns later addResult() and sourceTerminated() calls into
            // no-ops.
            m_sources = null;
            m_set = null;
            m_timeoutThread = null;
            m_accessValidator = null;
            m_browseValidator = null;
            m_bucketValidator = null;
            // m_id is kept so the entry can be removed here. From now on, getInstance() returns
            // null for this ID.
            c_instances.remove(new Integer(m_id));
        }
    }


    /**
     * Called once from destroy() when the sources are being stopped and
     * the results are being flushed to the result set.
     */
    protected abstract void flushToResultSet();


    /**
     * Called from destroy() when the result set is being marked as
     * completed.  This can only happen once, and thus this method must
     * always return the same value.  This method will always be called
     * after flushToResultSet().
     *
     * @return the total number of results in the result set.
     */
    protected abstract int getTotalResultCount();


    /**
     * This thread will sleep until the result accumulator has expired, and
     * will then instruct the accumulator to destroy itself.
     */
    private final class TimeoutThread extends Thread {

        /**
         * The maximum number of milliseconds this result accumulator can be
         * active.
         */
        private long m_lifetime;


        /**
         * The constructor constructs a new daemon <code>TimeoutThread</code>
         * given the timeout period.
         *
         * @param lifetime the result accumulator lifetime of this timeout
         *        thread, in milliseconds.
         * @throws java.lang.IllegalArgumentException if <code>lifetime</code>
         *         is negative.
         */
        public TimeoutThread(long lifetime) {
            if (lifetime < 0) {
                throw new IllegalArgumentException(
                        "negative result accumulator lifetime");
            }
            m_lifetime = lifetime;
            // As a daemon thread, it does not keep the JVM running after the other threads end.
            setDaemon(true);
        }


        /**
         * Sleeps for the timeout period, and then destroys the result
         * accumulator associated with this thread (unless it has already
         * been destroyed).
         */
        @Override
        public void run() {
            try {
                try {
                    // A lifetime of 0 returns at once, so the accumulator is destroyed as soon as
                    // start() releases its lock.
                    sleep(m_lifetime);
                } catch (InterruptedException exc) {
                    // In this class only destroy() interrupts this thread. The accumulator is
                    // therefore already being torn down and must not be destroyed again.
                    return;
                }
                // If all sources finished first, destroy() has already run and this call does
                // nothing.
                ResultAccumulator.this.destroy(new ResourceException("[" +
                    getClass().getName() +
                    ".run] maximum query processing time exceeded"));
            } catch (Exception exc) {
                // Any exception from destroy() is printed here, and the thread ends.
                System.err.println("[" + getClass().getName() + ".run] " +
                        exc.toString());
            }
        }

    }

}
