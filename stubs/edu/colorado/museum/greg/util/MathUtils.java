/*
 * Stand-in for the outside library edu.colorado.museum.greg, which is not
 * served by any registry: only the members this project calls.
 */
package edu.colorado.museum.greg.util;

/**
 * Angle conversions.
 */
public class MathUtils {

    /**
     * @return one row {degrees, minutes, seconds, sign} per angle, in order;
     *         seconds are rounded, sign is -1 or 1.
     */
    public Integer[][] dmsFromDecDeg(Double[] degrees) {
        Integer[][] dms = new Integer[degrees.length][];
        for (int i = 0; i < degrees.length; i++) {
            double d = degrees[i].doubleValue();
            long seconds = Math.round(Math.abs(d) * 3600.0);
            dms[i] = new Integer[] { Integer.valueOf((int) (seconds / 3600)),
                Integer.valueOf((int) (seconds % 3600 / 60)), Integer.valueOf((int) (seconds % 60)),
                Integer.valueOf(d < 0 ? -1 : 1) };
        }
        return dms;
    }

    /**
     * As dmsFromDecDeg, for angles in radians.
     */
    public Integer[][] dmsFromDecRad(Double[] radians) {
        Double[] degrees = new Double[radians.length];
        for (int i = 0; i < radians.length; i++) {
            degrees[i] = Double.valueOf(Math.toDegrees(radians[i].doubleValue()));
        }
        return dmsFromDecDeg(degrees);
    }
}
