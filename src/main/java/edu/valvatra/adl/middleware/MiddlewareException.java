package edu.valvatra.adl.middleware;

/**
 * The base class of the exceptions thrown by the ADL Middleware API.
 */
public class MiddlewareException extends Exception {

    /**
     * Constructs a new <code>MiddlewareException</code>.
     */
    public MiddlewareException() {
    }


    /**
     * Constructs a new <code>MiddlewareException</code> with the specified
     * detailed description.
     *
     * @param desc the detailed description of the exception.
     */
    public MiddlewareException(String desc) {
        super(desc);
    }

}
