package edu.valvatra.adl.middleware;

/**
 * Thrown when a resource of the middleware, such as time, is exhausted.
 */
public class ResourceException extends MiddlewareException {

    /**
     * Constructs a new <code>ResourceException</code>.
     */
    public ResourceException() {
    }


    /**
     * Constructs a new <code>ResourceException</code> with the specified
     * detailed description.
     *
     * @param desc the detailed description of the exception.
     */
    public ResourceException(String desc) {
        super(desc);
    }

}
