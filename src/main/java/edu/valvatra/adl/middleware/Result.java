package edu.valvatra.adl.middleware;

import java.io.Serializable;

/**
 * This class represents a query result from the ADL Middleware API.
 */
public final class Result implements Serializable {

    /**
     * The collection to which the result item belongs.
     */
    private String m_collection;

    /**
     * The unique identifier of the result item.
     */
    private String m_identifier;

    /**
     * The access metadata of the result item.
     */
    private String m_accessView;

    /**
     * The browse metadata of the result item.
     */
    private String m_browseView;

    /**
     * The XML metadata for displaying the result item on a map interface.
     */
    private String m_bucketView;


    /**
     * Constructs a new <code>Result</code> with the given collection, unique
     * identifier, and metadata XML content.
     *
     * @param collection the collection to which the result item belongs.
     * @param identifier the unique identifier of the result item.
     * @param accessView the access metadata of the result item.
     * @param browseView the browse metadata of the result item.
     * @param bucketView the XML metadata for displaying the result item on a
     *        map interface.
     * @throws java.lang.NullPointerException if <code>collection</code> or
     *         <code>identifier</code> or <code>accessView</code>
     *         or <code>browseView</code> or <code>bucketView</code> is
     *         <code>null</code>.
     */
    public Result(String collection, String identifier, String accessView,
            String browseView, String bucketView) {
        // All five parts are required. Only null is rejected; an empty string passes. This is what
        // lets every getter promise a non-null value.
        if (collection == null || identifier == null || accessView == null ||
                browseView == null || bucketView == null)
        {
            // No message is attached, so the caller is not told which of the five arguments was
            // null.
            throw new NullPointerException();
        }
        // The fields are set only here and the class has no setters, so a result never changes
        // after construction. Code that needs altered views builds a new Result, as
        // ResultAccumulator.addResult() does.
        m_collection = collection;
        m_identifier = identifier;
        m_accessView = accessView;
        m_browseView = browseView;
        m_bucketView = bucketView;
    }


    /**
     * Returns the collection to which this result item belongs.
     *
     * @return the collection to which this result item belongs.  This will
     *         never be <code>null</code>.
     */
    public String getCollection() {
        return m_collection;
    }


    /**
     * Returns the unique identifier of this result item.
     *
     * @return the unique identifier of this result item.  This will never
     *         be <code>null</code>.
     */
    public String getIdentifier() {
        return m_identifier;
    }


    /**
     * Returns the access metadata of this result item.
     *
     * @return the access metadata of this result item.  This will never
     *         be <code>null</code>.
     */
    public String getAccessView() {
        return m_accessView;
    }


    /**
     * Returns the browse metadata of this result item.
     *
     * @return the browse metadata of this result item.  This will never
     *         be <code>null</code>.
     */
    public String getBrowseView() {
        return m_browseView;
    }


    /**
     * Returns the bucket metadata of this result item.
     *
     * @return the bucket metadata of this result item.  This will
     *         never be <code>null</code>.
     */
    public String getBucketView() {
        return m_bucketView;
    }

}
