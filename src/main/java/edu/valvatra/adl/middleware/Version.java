package edu.valvatra.adl.middleware;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Represents a version number, consisting of major, minor, and revision
 * numbers.
 * This class also contains the current version number.
 */
public final class Version {

    /**
     * The current version number.
     */
    public static final Version currentVersion = new Version(2, 2, 1);


    /**
     * The major version number.
     */
    private int m_major;

    /**
     * The minor version number.
     */
    private int m_minor;

    /**
     * The revision number.
     */
    private int m_revision;


    /**
     * Constructs a new <code>Version</code> with the specified version number.
     *
     * @param major the major version number.
     * @param minor the minor version number.
     * @param revision the revision number.
     */
    private Version (int major, int minor, int revision) {
        // The constructor is private and does no checks. Instances come only from currentVersion
        // and from parse(), which validates its values.
        m_major = major;
        m_minor = minor;
        m_revision = revision;
    }


    /**
     * Returns the major version number.
     *
     * @return the major version number.
     */
    public int getMajor() {
        return m_major;
    }


    /**
     * Returns the minor version number.
     *
     * @return the minor version number.
     */
    public int getMinor() {
        return m_minor;
    }


    /**
     * Returns the revision number.
     *
     * @return the revision number.
     */
    public int getRevision() {
        return m_revision;
    }


    /**
     * Constructs a version string of the format "MAJOR.MINOR.REVISION".
     *
     * @return the version string.
     */
    public String toString() {
        return Integer.toString(m_major) + "." + Integer.toString(m_minor)
            + "." + Integer.toString(m_revision);
    }


    /**
     * Creates a new <code>Version</code> from the given version string.
     * The version string must be of the format "MAJOR.MINOR.REVISION".
     *
     * @param version the version string.
     * @return the new <code>Version</code>.
     * @throws edu.valvatra.adl.middleware.InternalErrorException if
     *         <code>version</code> could not be parsed.
     */
    public static Version parse(String version) throws InternalErrorException {
        int major;
        int minor;
        int revision;
        StringTokenizer parser;
        try {
            // Consecutive dots count as one delimiter, so "2..2.1" parses the same as "2.2.1".
            parser = new StringTokenizer(version, ".");
            major = Integer.parseInt(parser.nextToken());
            // Each component must be at least 0. A negative number, as in "2.-1.1", is rejected.
            if (major < 0) {
                throw new InternalErrorException("[" + Version.class.getName()
                        + ".parse] negative major version number");
            }
            // A missing token makes nextToken() throw NoSuchElementException, which is caught
            // below as a parse error.
            minor = Integer.parseInt(parser.nextToken());
            if (minor < 0) {
                throw new InternalErrorException("[" + Version.class.getName()
                        + ".parse] negative minor version number");
            }
            revision = Integer.parseInt(parser.nextToken());
            if (revision < 0) {
                throw new InternalErrorException("[" + Version.class.getName()
                        + ".parse] negative revision number");
            }
            if (parser.hasMoreTokens()) {
                throw new InternalErrorException("[" + Version.class.getName()
                        + ".parse] parse error: too many tokens");
            }
        } catch (NoSuchElementException exc) {
            // not enough tokens
            throw new InternalErrorException("[" + Version.class.getName()
                    + ".parse] parse error: " + exc.toString());        
        } catch (NumberFormatException exc) {
            // A non-numeric or out-of-range component, such as in "2.x.1", ends up here.
            throw new InternalErrorException("[" + Version.class.getName()
                    + ".parse] parse error: " + exc.toString());
        }
        return new Version(major, minor, revision);
    }

}
