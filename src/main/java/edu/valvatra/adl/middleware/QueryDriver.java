package edu.valvatra.adl.middleware;

/**
 * A query driver brokers the queries of one collection.  The middleware
 * server loads it and asks it for a thread for each query.
 */
public interface QueryDriver {

    /**
     * Creates a thread that runs the given query and hands its results to
     * the given accumulator.  The thread is not started.
     *
     * @param collection the collection being queried.
     * @param q the query.
     * @param a the accumulator to give results to.
     * @return the query thread.
     * @throws edu.valvatra.adl.middleware.MiddlewareException if the query
     *         cannot be processed.
     */
    public QueryThread createQueryThread(String collection, Query q,
            ResultAccumulator a) throws MiddlewareException;


    /**
     * Releases the resources of this driver.
     */
    public void destroy();

}
