/*
 * Drives MiddlewareExample.Accumulator with fake sources. Each Source hands its results to the
 * shared accumulator and then reports its end, while run registers the sources, starts the
 * accumulator and blocks until the ResultSet is complete. The tests then read the count, total and
 * exception from the set. These cover normal completion, the result maximum, a failing source, an
 * invalid access view and the lifetime limit.
 */
package edu.valvatra.adl.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.valvatra.adl.examples.MiddlewareExample;

import org.junit.Test;

public class ResultAccumulatorTest {

    /**
     * The encoding declaration lets a test see it removed; an empty identifier makes the access
     * view invalid.
     */
    static final String ACCESS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ADL-access-report>"
        + "<identifier>gaz:%s</identifier><title>t</title></ADL-access-report>";

    /** A source that hands on its results, then ends, failing if given an exception. */
    static class Source extends Thread implements QueryThread {
        final ResultAccumulator a;
        final Result[] results;
        final Exception failure;
        /**
         * The flag is volatile because stopASAP is called from another thread while the slow
         * source polls it.
         */
        volatile boolean stopped;

        Source(ResultAccumulator a, Exception failure, Result... results) {
            this.a = a;
            this.failure = failure;
            this.results = results;
        }

        public void run() {
            for (Result r : results) {
                a.addResult(r);
            }
            // The end is reported after all results have been added, carrying the failure or null.
            a.sourceTerminated(this, failure);
        }

        public void stopASAP() {
            stopped = true;
        }
    }

    static Result result(String id, boolean valid) {
        return new Result("gaz", id, String.format(ACCESS, valid ? id : ""),
            "<ADL-browse-report><identifier>gaz:" + id + "</identifier></ADL-browse-report>",
            "<ADL-bucket-report><identifier>gaz:" + id + "</identifier></ADL-bucket-report>");
    }

    static ResultSet run(Source... sources) {
        // All sources share the first one's accumulator and its result set.
        ResultSet set = sources[0].a.m_set;
        for (Source s : sources) {
            s.a.addSource(s);
        }
        // Only the accumulator is started here; the test never starts the Source threads itself.
        sources[0].a.start();
        set.waitForCompletion();
        return set;
    }

    static MiddlewareExample.Accumulator accumulator(int maximum, long lifetime) {
        // The maximum goes both to the Query and to the accumulator; the last argument is true in
        // every test.
        return new MiddlewareExample.Accumulator(new ResultSet(new Query(null, null, null, maximum)),
            maximum, lifetime, true);
    }

    @Test
    public void completesWhenTheLastSourceEnds() {
        MiddlewareExample.Accumulator a = accumulator(10, 60000);
        ResultSet set = run(new Source(a, null, result("1", true)),
            new Source(a, null, result("2", true), result("3", true)));
        assertEquals(3, set.getTotalResultCount());
        assertNull(set.getException());
        // The stored access view starts with the declaration stripped of its encoding.
        assertTrue(set.getResult(0).getAccessView().startsWith("<?xml version=\"1.0\" ?>"));
    }

    @Test
    public void stopsAtTheMaximum() {
        MiddlewareExample.Accumulator a = accumulator(2, 60000);
        Source s = new Source(a, null, result("1", true), result("2", true), result("3", true));
        ResultSet set = run(s);
        assertEquals(2, set.getNumResults());
        // Stopping at the maximum leaves the total unknown, as -1, and asks the source to stop.
        assertEquals(-1, set.getTotalResultCount());
        assertTrue(s.stopped);
    }

    @Test
    public void aFailingSourceEndsTheQuery() {
        MiddlewareExample.Accumulator a = accumulator(10, 60000);
        Exception failure = new ResourceException("db down");
        Source other = new Source(a, null);
        // The other source ends without failure, yet the first one's failure becomes the set's
        // exception and the total stays -1.
        ResultSet set = run(new Source(a, failure, result("1", true)), other);
        assertEquals(failure, set.getException());
        assertEquals(-1, set.getTotalResultCount());
    }

    @Test
    public void anInvalidResultEndsTheQuery() {
        MiddlewareExample.Accumulator a = accumulator(10, 60000);
        ResultSet set = run(new Source(a, null, result("1", true), result("2", false)));
        // The second result's access view has an empty identifier, so only the first result is
        // kept and the exception names the access view.
        assertEquals(1, set.getNumResults());
        assertTrue(set.getException().getMessage().contains("access view"));
    }

    @Test
    public void timesOut() {
        MiddlewareExample.Accumulator a = accumulator(10, 50);
        // With a lifetime of 50, this source never reports its end and only spins until told to
        // stop, so only the time limit can complete the set.
        Source slow = new Source(a, null) {
            public void run() {
                while (!stopped) {
                    Thread.yield();
                }
            }
        };
        ResultSet set = run(slow);
        assertTrue(set.getException() instanceof ResourceException);
        assertTrue(slow.stopped);
    }
}
