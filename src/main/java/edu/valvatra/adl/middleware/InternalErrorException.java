package edu.valvatra.adl.middleware;

/**
 * Thrown when an internal error occurs in the middleware.
 */
public class InternalErrorException extends MiddlewareException {

    /**
     * Constructs a new <code>InternalErrorException</code>.
     */
    public InternalErrorException() {
    }


    /**
     * Constructs a new <code>InternalErrorException</code> with the specified
     * detailed description.
     *
     * @param desc the detailed description of the exception.
     */
    public InternalErrorException(String desc) {
        super(desc);
    }

}
