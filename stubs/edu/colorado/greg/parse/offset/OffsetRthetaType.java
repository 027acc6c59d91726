/*
 * Stand-in for the outside library edu.colorado.greg.parse.offset, which is
 * not served by any registry: only the members this project calls.
 */
package edu.colorado.greg.parse.offset;

/**
 * An offset in polar form: the distance r in metres and the bearing theta
 * in radians.
 */
public class OffsetRthetaType {

    protected Double r;
    protected Double theta;

    public OffsetRthetaType(Double r, Double theta) {
        this.r = r;
        this.theta = theta;
    }

    public Double getR() {
        return r;
    }

    public Double getTheta() {
        return theta;
    }
}
