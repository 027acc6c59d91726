package edu.valvatra.adl.middleware;

/**
 * A source of query results, registered with a
 * <code>ResultAccumulator</code> and started by it.
 */
public interface QueryThread {

    /**
     * Starts processing the query.
     */
    public void start();


    /**
     * Asks the thread to stop as soon as possible.
     */
    public void stopASAP();

}
