package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;

/**
 * Exception class for transactions with the gaz database through its API
 */
public class GazError extends RuntimeException implements Constants {
    /**
     * default error code
     */
    public static int DEFAULT_CODE = -1;
    /**
     * whether the error is a continuable warning
     */
    boolean keepGoing = false;
    /**
     * unique error code
     */
    int code = DEFAULT_CODE;

    /**
     * constructor which calls the constructor of the parent RuntimeException class
     * and sets the error code and whether or not it is recoverable
     *
     * @param code the error code
     * @param message the message for the exception
     * @param keepGoing boolean representing whether or not the error
     * is recoverable
     */

    public GazError(int code, String message, boolean keepGoing) {
        // Chains through the other constructors, so the message and code are always set along one
        // path.
        this(code, message);
        this.keepGoing = keepGoing;
    }

    /**
     * constructor which calls the constructor of the parent RuntimeException class
     * and sets the error code
     *
     * @param code the error code
     * @param message the message for the exception
     */
    public GazError(int code, String message) {
        this(message);
        this.code = code;
    }

    /**
     * constructor which calls the constructor of the parent RuntimeException class
     * and keeps the default error code.
     *
     * @param message The message for the exception.
     */
    public GazError(String message) {
        // The code stays DEFAULT_CODE, -1, and keepGoing stays false.
        super(message);
    }

    /**
     * retrieves the command-specific error  code
     *
     * @return The command-specific error code.
     */
    public int getCode() {
        // Returns -1 unless a code was given to the constructor.
        return code;
    }

    /**
     * returns whether the current condition is a fatal error or a continuable
     * warning
     *
     * @return true if a continuable error
     */
    public boolean isContinuable() {
        // False unless the three-argument constructor set it. As a RuntimeException, this error
        // need not be declared by callers.
        return keepGoing;
    }
}
