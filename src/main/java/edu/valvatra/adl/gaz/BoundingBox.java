package edu.valvatra.adl.gaz;

/**
 * Class for encapsulating the bounding coordinates of a geographic feature
 */
class BoundingBox {
    /**
     * Constant for the precision required for bounding box coordinates
     */
    static int COORD_TRUNCATE = 4;

    /**
     * access codes for coordinates array
     */
    static final short NORTH_BC = 0;
    static final short SOUTH_BC = 1;
    static final short EAST_BC = 2;
    static final short WEST_BC = 3;

    /**
     * Array of the north, south, east, west coordinates
     */
    double coords[] = new double[4];

    /**
     * constructor; sets the internal coordinate array to passed arguments
     *
     * @param n the northern coordinate
     * @param s the southern coordinate
     * @param e the eastern coordinate
     * @param w the western coordinate
     */
    public BoundingBox(double n, double s, double e, double w) {
        double tmp;
        // Latitudes given in the wrong order are swapped so that north is never below south; east
        // and west are kept exactly as passed.
        if (s > n) {
            tmp = n;
            n = s;
            s = tmp;
        }
        setNorth(n);
        setSouth(s);
        setEast(e);
        setWest(w);

    }

    /**
     * gets the northern coordinate
     *
     * @return double representing the latitude of the northern coordinate
     */
    public double getNorth() {
        // The stored value keeps full precision; it is rounded to COORD_TRUNCATE places only when
        // read.
        return roundDouble(coords[NORTH_BC], COORD_TRUNCATE);
    }

    /**
     * sets the northern coordinate
     *
     * @param newCoord The northern coordinate in dec. degrees
     */
    public void setNorth(double newCoord) {
        // Only the upper bound is capped here; the lower bound is not checked.
        if (newCoord > 90.0) {
            newCoord = 90.0;
        }
        coords[NORTH_BC] = newCoord;
    }

    /**
     * gets the southern coordinate
     *
     * @return double representing the latitude of the southern coordinate
     */
    public double getSouth() {
        return roundDouble(coords[SOUTH_BC], COORD_TRUNCATE);
    }

    /**
     * sets the southern coordinate
     *
     * @param newCoord The southern coordinate in dec. degrees
     */
    public void setSouth(double newCoord) {
        // Only the lower bound is capped here; the upper bound is not checked.
        if (newCoord < -90.0) {
            newCoord = -90.0;
        }
        coords[SOUTH_BC] = newCoord;
    }

    /**
     * gets the eastern coordinate
     *
     * @return double representing the longitude of the eastern coordinate
     */
    public double getEast() {
        return roundDouble(coords[EAST_BC], COORD_TRUNCATE);
    }

    /**
     * sets the eastern coordinate
     *
     * @param newCoord The eastern coordinate in dec. degrees
     */
    public void setEast(double newCoord) {
        // A single 360 degree step is applied, so -190 becomes 170 and 200 becomes -160; exactly
        // -180 and 180 are kept.
        if (newCoord < -180.0) {
            newCoord = newCoord + 360;
        }

        if (newCoord > 180.0) {
            newCoord = newCoord - 360;
        }
        coords[EAST_BC] = newCoord;
    }

    /**
     * gets the western coordinate
     *
     * @return double representing the longitude of the western coordinate
     */
    public double getWest() {
        return roundDouble(coords[WEST_BC], COORD_TRUNCATE);
    }

    /**
     * sets the western coordinate
     *
     * @param newCoord The western coordinate in dec. degrees
     */
    public void setWest(double newCoord) {
        if (newCoord < -180.0) {
            newCoord = newCoord + 360;
        }

        if (newCoord > 180.0) {
            newCoord = newCoord - 360;
        }
        coords[WEST_BC] = newCoord;
    }

    /**
     * check whether bounding box represents a point feature
     *
     * @return true if bounding box is a single point
     */
    public boolean isPoint() {

        // Compares the rounded values, so corners closer than about 0.00005 degrees count as one
        // point.
        if (getNorth() == getSouth()
                && getEast() == getWest()) {
            return true;
        }
        return false;

    }

    /**
     * rounds a passed double to passed # of decimal places and returns that double
     *
     * @param num    the double to be rounded
     * @param places the number of places to round to
     * @return double the rounded double
     */
    private static double roundDouble(double num, int places) {
        // With places 4, SCALE is 10000: 34.123456 becomes 341234.56, rint gives 341235, and the
        // result is 34.1235. rint rounds exact halves to the even neighbour.
        final double SCALE = Math.pow(10, places);
        double tmp = num * SCALE;
        double ret = Math.rint(tmp) / SCALE;
        return ret;
    }
}
