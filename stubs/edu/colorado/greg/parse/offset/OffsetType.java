/*
 * Stand-in for the outside library edu.colorado.greg.parse.offset, which is
 * not served by any registry: only the members this project calls.
 */
package edu.colorado.greg.parse.offset;

/**
 * An offset document: <offset><offset-rtheta><r/><theta/></offset-rtheta></offset>.
 */
public class OffsetType {

    protected OffsetRthetaType offsetRtheta;

    public OffsetType(OffsetRthetaType offsetRtheta) {
        this.offsetRtheta = offsetRtheta;
    }

    public OffsetRthetaType getOffsetRtheta() {
        return offsetRtheta;
    }
}
