package edu.valvatra.adl.gaz;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class to encapsulate a database statement that times out after a certain
 * number of milliseconds
 *
 */
public class CancelableStatement implements Runnable {
    /**
     * boolean to detect if this statement has finished
     */
    private volatile boolean isDone = false;
    /**
     * boolean to store whether or not this statement was canceled
     */
    private volatile boolean isCanceled = false;
    /**
     * contained object for actual statement
     */
    private Statement st;
    /**
     * time out threshold of this statement in milliseconds
     */
    private long time;

    /**
     * constructor; sets statement and timeout
     *
     * @param st    The database statement
     * @param time  The time out threshold in milliseconds
     */
    CancelableStatement(Statement st,long time){
        this.st=st;
        this.time=time;
    }

    /**
     * run method to perform thread monitoring the actual statement; runs
     * immediately following the statement initiation to check for the
     * completion of the statement within the time out period; if it hasn't
     * finished in that time, it cancels the query
     */
    public void run() {
        try {
            // The watchdog always sleeps the full time, even when the query ends early; it then
            // sees isDone and does nothing.
            Thread.sleep(time);
            if (!isDone) {
                // isCanceled is set before cancel, so executeQuery, which reads this flag to
                // turn the statement's failure into a timeout, sees it when that failure comes.
                isCanceled = true;
                st.cancel();
            }
        } catch (SQLException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * executes a query with a time out
     *
     * @param sql The query to be executed
     * @return ResultSet returned by the query
     * @throws SQLException if the query fails; a GazError is thrown if it is canceled
     */
    ResultSet executeQuery(String sql) throws SQLException {
        // The watchdog starts before the query is sent, so the timeout covers the whole execution.
        Thread t = new Thread(this);
        t.start();
        ResultSet res = null;
        try {
            res = st.executeQuery(sql);
        } catch (SQLException e) {
            // After a cancel, the driver's exception is dropped and replaced by the GazError
            // below.
            if (!isCanceled) {
                throw e;
            }
        }
        isDone = true;
        if (isCanceled) {
            throw new GazError("Query timed out");
        }
        return res;
    }
}
