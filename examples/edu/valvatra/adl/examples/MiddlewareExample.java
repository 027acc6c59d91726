package edu.valvatra.adl.examples;

import edu.valvatra.adl.bucket99.QueryDriver;
import edu.valvatra.adl.gaz.ConnectionPool;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.Query;
import edu.valvatra.adl.middleware.Result;
import edu.valvatra.adl.middleware.ResultAccumulator;
import edu.valvatra.adl.middleware.ResultSet;

import java.io.File;
import java.util.Vector;

/**
 * Example that plays the middleware server's part for the bucket99 query driver: it runs one
 * query and prints each result's identifier and its access, browse and bucket views.
 * <p>
 * Usage: java edu.valvatra.adl.examples.MiddlewareExample conf-dir collection query..., where a
 * query is one of (each bucket is "gaz:" + its first word)
 * <pre>
 *   name-query|taxonomic-query OPERATOR TEXT
 *   class-query|place-status-query VOCABULARY TERM
 *   identifier-query|code-query NAMESPACE IDENTIFIER
 *   relationship-query RELATION TARGET
 *   footprint-query OPERATOR NORTH SOUTH EAST WEST
 *   and|or QUERY QUERY
 * </pre>
 */
public final class MiddlewareExample {

    /**
     * The server's accumulator: keeps at most the maximum number of results, in arrival order.
     */
    public static final class Accumulator extends ResultAccumulator {

        private Vector m_results = new Vector();

        public Accumulator(ResultSet set, int maximumResults, long lifetime,
                boolean validateResults) {
            super(set, maximumResults, lifetime, validateResults);
        }

        protected void addResultInternal(Result result) {
            m_results.addElement(result);
            // Enough results: the sources are stopped and the set completes.
            if (m_results.size() >= m_maximumResults) {
                destroy(null);
            }
        }

        protected void flushToResultSet() {
            Result[] results = new Result[m_results.size()];
            m_results.copyInto(results);
            m_set.addResults(results);
        }

        protected int getTotalResultCount() {
            return m_results.size();
        }
    }

    /**
     * Reads a query from the arguments from args[pos[0]] on, advancing pos[0].
     */
    static Query.Constraint constraint(String[] args, int[] pos) {
        String kind = args[pos[0]++];
        String bucket = "gaz:" + kind;
        if (kind.equals("and") || kind.equals("or")) {
            Query.Constraint first = constraint(args, pos);
            return new Query.BooleanConstraint(kind.equals("and") ? 0 : 1,
                    new Query.Constraint[] {first, constraint(args, pos)});
        }
        String a = args[pos[0]++];
        String b = args[pos[0]++];
        if (kind.equals("class-query") || kind.equals("place-status-query")) {
            return new Query.HierarchicalConstraint(bucket, null, "is-a", b, a);
        } else if (kind.equals("identifier-query") || kind.equals("code-query")) {
            return new Query.IdentificationConstraint(bucket, null, "matches", b, a);
        } else if (kind.equals("relationship-query")) {
            return new Query.RelationalConstraint(bucket, null, a, b);
        } else if (kind.equals("footprint-query")) {
            pos[0] += 3;
            return new Query.SpatialConstraint(bucket, null, a, Double.parseDouble(b),
                    Double.parseDouble(args[pos[0] - 3]), Double.parseDouble(args[pos[0] - 2]),
                    Double.parseDouble(args[pos[0] - 1]));
        }
        return new Query.TextualConstraint(bucket, null, a, b);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java edu.valvatra.adl.examples.MiddlewareExample"
                    + " conf-dir collection query...");
            System.exit(1);
        }
        QueryDriver driver = QueryDriver.createDriver(new File(args[0]), args[1]);
        Query query = new Query(new String[] {args[1]}, constraint(args, new int[] {2}),
                String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)), 100);
        ResultSet set = new ResultSet(query);
        Accumulator accumulator = new Accumulator(set, query.getMaximumResults(), 60000, true);
        try {
            accumulator.addSource(driver.createQueryThread(args[1], query, accumulator));
            accumulator.start();
            set.waitForCompletion();
            if (set.getException() != null) {
                System.out.println("query failed: " + set.getException());
            }
            for (int i = 0; i < set.getNumResults(); i++) {
                Result r = set.getResult(i);
                System.out.println(r.getIdentifier());
                System.out.println("  access: " + r.getAccessView());
                System.out.println("  browse: " + r.getBrowseView());
                System.out.println("  bucket: " + r.getBucketView());
            }
            System.out.println(set.getNumResults() + " results");
        } catch (MiddlewareException e) {
            System.out.println("query refused: " + e.getMessage());
        }
        ConnectionPool.Status s = driver.getPoolStatus();
        System.out.println("pool: minimum " + s.minimum + ", maximum " + s.maximum
                + ", current " + s.current + ", in use " + s.inUse);
        driver.destroy();
        System.out.println("active threads after destroy: " + driver.getActiveThreads().length);
    }
}
