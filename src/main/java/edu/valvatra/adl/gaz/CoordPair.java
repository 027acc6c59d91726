package edu.valvatra.adl.gaz;

/**
 * Class for encapsulating coordinates for a single point
 */
public class CoordPair {
    /**
     * latitude of coordinate pair
     */
    double latitude;
    /**
     * longitude of coordinate pair
     */
    double longitude;

    /**
     * constructor; sets item variables
     *
     * @param la the latitude of the coordinate pair
     * @param lo the longitude of the coordinate pair
     */
    public CoordPair(double la, double lo) {
        latitude = la;
        longitude = lo;
    }

    /**
     * constructor; sets item variables
     *
     * @param latS a string representing the latitude
     * @param longS a string representing the longitude
     */
    public CoordPair(String latS, String longS) throws NumberFormatException {
        // Both strings go through Double.parseDouble before any field is set; unparsable text
        // throws NumberFormatException.
        double latD = Double.parseDouble(latS);
        double longD = Double.parseDouble(longS);
        latitude = latD;
        longitude = longD;
    }

    /**
     * check for equivalence with another coordinate pair.
     *
     * @param cp the CoordPair to compare
     * @return boolean true if the coordinate pair is equivalent
     */
    public boolean equals(CoordPair cp) {
        // This overloads equals(Object) rather than overriding it, so collections still compare by
        // identity. Doubles are compared exactly, with no tolerance, and a NaN never matches.
        return (latitude == cp.latitude && longitude == cp.longitude);
    }
}
