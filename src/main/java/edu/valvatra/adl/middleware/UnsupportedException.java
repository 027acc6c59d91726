package edu.valvatra.adl.middleware;

/**
 * Thrown when an API operation is unsupported by the middleware instance.
 */
public class UnsupportedException extends MiddlewareException {

    /**
     * Constructs a new <code>UnsupportedException</code>.
     */
    public UnsupportedException() {
    }


    /**
     * Constructs a new <code>UnsupportedException</code> with the specified
     * detailed description.
     *
     * @param desc the detailed description of the exception.
     */
    public UnsupportedException(String desc) {
        // The description goes to the MiddlewareException constructor; this class adds no state of
        // its own.
        super(desc);
    }

}
