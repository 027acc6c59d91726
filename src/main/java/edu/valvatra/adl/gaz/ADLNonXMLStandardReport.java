/*
 * Builds a gazetteer feature report as an 11-slot array of small row tables, filled by queries
 * against two connection pools, and can shift the report's coordinates by an offset computed by an
 * external command. The plain getNonXMLReport reserves a connection from each pool, opens one
 * statement on each, runs makeReport (which calls every add/get pair in turn), then closes the
 * statements and returns the connections. The offset overload reads the feature's center first and
 * formats it with theta and r into a command run through ExecHandler. It reads the command's
 * output back over a pipe and stores the difference from the center in d_x and d_y. It then calls
 * the plain overload, so the bounding box and footprint come out shifted. The get methods share
 * instance state inherited from ReportBase (id, b_offset, d_x, d_y and the two statements), so
 * they only work between makeStatements and breakStatements.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.ExecHandler;
import edu.colorado.museum.greg.util.FileUtils;
import edu.colorado.museum.greg.util.MathUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ADLNonXMLStandardReport extends ReportBase implements Constants {

    /**
     * Pool for the "gaz99" database; its connection backs mainStatement, which serves every query
     * except the footprint ones.
     */
    ConnectionPool pool = null;
    /**
     * Pool for the "gazbucket" database; its connection backs sStatement, which only getFootprint
     * uses.
     */
    ConnectionPool spool= null;
    
    protected static FileUtils fu = new FileUtils();
    protected static MathUtils mu = new MathUtils();
    /**
     * Static, so each offset request replaces the handler for all instances.
     */
    protected static ExecHandler eh = null;
    protected static String[] geod = null;

    protected String[] exec_i = null;
    
    /**
     * Static 100-character buffer used to drain the command output; every instance shares it.
     */
    protected static char[] buf = new char[100];
    
    /**
     * Pipe pair created per offset request: the ExecHandler gets the writer end and the report
     * reads the command output from the reader end.
     */
    protected PipedReader prdr = null;
    protected PipedWriter pw =  null;
    
    /**
     * Matches a single space, so each space is a separator and a run of spaces yields empty
     * fields.
     */
    protected Pattern csv_separator = Pattern.compile("[ ]");
    
    /**
     * Looks up each pool by name only when it is unset; if a lookup throws, both pools are
     * dropped, so a later makeConnections fails with GazError 909.
     */
    public ADLNonXMLStandardReport(GazSystem system) {
        try {
            if (fu.isEmpty(this.pool)) this.pool = system.getDatabase("gaz99");
            if (this.spool == null) this.spool = system.getDatabase("gazbucket");
        } 
        catch (Exception e) {
            log.debug(e.toString() + " :39");
            this.nullPools();
        }
        
        // Reports start without an offset; only the offset overload turns it on.
        b_offset = false;
    }

    /**
     * Drops the references only and returns no connection to a pool, so any held connection must
     * be returned first, as makeStatements does.
     */
    public void nullPools() {
        if (this.pool != null) this.pool=null;
        if (this.spool != null) this.spool=null;
    }

    /**
     * Reserves only the connections not already held, so a repeated call reuses them; the offset
     * overload relies on this when it calls the plain overload with its connections still open. A
     * null pool shows up here as an exception and becomes GazError 909.
     */
    public void makeConnections() {
        try {
            if (cn_report == null) cn_report = pool.reserveConnection();
            if (cn_sreport == null) cn_sreport = spool.reserveConnection();            
        } catch (Exception e) {
            log.debug(e.toString() + " :45");
            breakConnections();
            throw new GazError(909, "Unable to reserve report connections: " + e.getMessage());
        } 
        finally {
        }
    }

    /**
     * Hands each connection back to its pool and clears the field, so the next makeConnections
     * reserves a fresh one; errors are only logged.
     */
    public void breakConnections() {
        try {
            if (pool != null) pool.returnConnection(cn_report);
            cn_report = null;
            if (spool != null) spool.returnConnection(cn_sreport);
            cn_sreport = null;
        } catch (Exception e) {
            log.debug(e.toString() + " :55");
        }
        finally {
        }
    }

    /**
     * A failure unwinds statements, connections and pools. After that, later makeConnections calls
     * on this instance fail with a GazError.
     */
    public void makeStatements() {
        // Each statement is created on the connection of the same role, so makeConnections must
        // run first; a missing connection throws here and triggers the unwind below.
        try {
            if (mainStatement == null)
                mainStatement = cn_report.createStatement();
            if (sStatement == null) 
                sStatement = cn_sreport.createStatement();
        } catch (Exception e) {
            log.debug(e.toString() + " :45");
            this.breakStatements();
            this.breakConnections();
            this.nullPools();
        }
        finally {
        }
    }

    /**
     * Closes the main statement before the secondary one and clears each field; close errors are
     * logged, not thrown.
     */
    public void breakStatements() {
        try {
            if (mainStatement != null) {
                mainStatement.close();
                mainStatement = null;
            }
            if (sStatement != null) {
                sStatement.close();
                sStatement = null;
            }
        }
        catch (Exception e) {
            log.debug(e.toString() + " :83");
        }
        finally {
        }
    }
  
    /**
     * Runs reserve, open, build and release in that order, because the get methods behind
     * makeReport need open statements; the offset fields set by the other overload are read during
     * makeReport.
     */
    public Object[][][] getNonXMLReport(Integer id, Double version) {
        Object[][][] report = null;
        this.id = id;
        this.version = version;
        this.makeConnections();
        this.makeStatements();
        report = makeReport();
        this.breakStatements();
        this.breakConnections();
        // an offset applies to the one report it was asked for
        this.b_offset = false;
        return report;
    }

    /**
     * Only r of exactly zero (either sign), or a null or empty exec_i, falls back to the plain
     * report. For r = 0.0, Math.ulp gives Double.MIN_VALUE and 0.0 is below it, while any nonzero
     * r is at least its own ulp. exec_i needs at least five entries: two command words, a base
     * directory and two path segments. A failure in the center lookup, the command or the parsing
     * of its output releases statements and connections and returns null.
     */
    public Object[][][] getNonXMLReport(Integer id, Double version, Double r, Double theta, String[] exec_i) {
        this.b_offset = true;
        this.id = id;
        this.version = version;
        if (exec_i == null) b_offset = false;
        else if (exec_i.length == 0) b_offset = false;
        if (Math.abs(r.doubleValue()) < Math.ulp(r.doubleValue())) b_offset = false;
        
        if (b_offset == false) return getNonXMLReport(id, version);

        super.d_r = r;
        super.d_theta = theta;
        
        // Stored on ReportBase, not on this class's own exec_i field.
        ReportBase.exec_i = exec_i;
        
        prdr = new PipedReader();
        try {
            pw = new PipedWriter(prdr);
        }
        catch (IOException ioe) {
            prdr = null;
            pw = null;
            b_offset = false;
        }
        finally {
            // Built in finally, so a handler exists whatever the pipe outcome; it receives the
            // writer end, and its output is read back from prdr below.
            eh = new ExecHandler(pw, null);
        }
        
        // call the exe with the center coordinates of the feature and the r and theta args
        
        // the output minus the center gives the offset applied to the report's coordinates
        Double[] dxy = null;
        Double[] dxy2 = null;
        // theta goes to dmsFromDecRad, so it is taken in radians.
        Double[] thr = { d_theta };
        String EW_dms = null;
        String NS_dms = null;

        this.makeConnections();
        this.makeStatements();

        // Reads the midpoint of the feature's primary bounding box through mainStatement, which is
        // why connections and statements are opened just before.
        Double[] center = getCenter();
        Integer[][] dms = null;
        try {
            // getCenter gives {longitude, latitude}; the command wants the latitude first.
            dms = mu.dmsFromDecDeg(new Double[] { center[1], center[0] });
            // Index 3 of each row is read as a sign: a negative latitude becomes S and a negative
            // longitude W, while indexes 0 to 2 give the degree, minute and second fields of the
            // command.
            if (dms[0][3].intValue() < 0) NS_dms = "S";
            else NS_dms = "N";
            if (dms[1][3].intValue() < 0) EW_dms = "W";
            else EW_dms = "E";
        }
        catch (Exception e) {
            log.debug(e.toString() + " :190");
            this.breakStatements();
            this.breakConnections();
            b_offset = false;
            return null;
        }
        
        String exe_path = null;
        String sh_path = null;
        String res = null;
        int len = 0;
        
        try {
            Integer[][] thdms = mu.dmsFromDecRad(thr);
            // Theta has no hemisphere letter, so its sign is kept by multiplying the degree field
            // by the sign field; a sign of -1 with 30 degrees gives -30d.
            Integer itmp = thdms[0][3].intValue()*thdms[0][0].intValue();
            
            String[] cmd = new String[3];
            cmd[0] = exec_i[0];
            cmd[1] = exec_i[1];
            // The executable and script directories both sit under exec_i[2] plus data/cumuseum/,
            // in exe/ and sh/, and are then passed through uToWPath.
            exe_path = fu.addTrailingSlash(exec_i[2]) + "data/" + "cumuseum/" + fu.addTrailingSlash("exe/");
            sh_path = fu.addTrailingSlash(exec_i[2]) + "data/" + "cumuseum/" + fu.addTrailingSlash("sh/");
            exe_path = fu.uToWPath(exe_path);
            sh_path = fu.uToWPath(sh_path);
            String sh = exec_i[3];
            String geod = exec_i[4];
            // The third command word is one string of executable, script, latitude, longitude,
            // theta and r separated by spaces. For example, a center near 40.0083 N, 105.25 W with
            // theta pi/4 and r 1000.0 gives exe/<exec_i[3]> sh/<exec_i[4]> 40d0m30sN 105d15m0sW
            // 45d0m0s 1000.0.
            cmd[2] =    exe_path + sh + " " + sh_path + geod + " " + 
                        dms[0][0].toString() + "d" + dms[0][1].toString() + "m" + dms[0][2].toString() + "s" +
                        NS_dms + " " +
                        dms[1][0].toString() + "d" + dms[1][1].toString() + "m" + dms[1][2].toString() + "s" +
                        EW_dms + " " +
                        itmp.toString() + "d" + thdms[0][1].toString() + "m" + thdms[0][2].toString() + "s " +
                        d_r.toString();

            eh.setCmd(cmd);
            eh.execCmd();
        }
        catch (Exception e) {
            log.debug(e.toString() + " :212");
            this.breakStatements();
            this.breakConnections();
            b_offset = false;
            return null;
        }

        try {
            // The loop stops when read returns -1, which a PipedReader does once the writer end is
            // closed and its buffer drained.
            while((len = prdr.read(buf)) > 0) {
                // Chunks are appended in order; res stays null if nothing was read.
                res = (res == null ? "" : res) + new String(buf, 0, len);
            }
        }
        catch (IOException ioe) {
            log.debug(ioe.toString() + " :223");
        }
        finally {
            log.debug(res);
            try {
                // getDelta_xy turns the output into an array whose first two entries are set
                // against the center. For example, output -104.99, 40.01 against center -105.0,
                // 40.0 gives d_x and d_y of about 0.01.
                dxy = fu.getDelta_xy(res);
                d_x = dxy[0] - center[0];
                d_y = dxy[1] - center[1];
            }
            catch (Exception ee) {
                log.debug(ee.toString() + " :232");
                this.breakStatements();
                this.breakConnections();
                b_offset = false;
                // A return from finally replaces any exception still propagating from the read
                // loop, so the caller sees null.
                return null;
            }
        }

        // Connections and statements are still held, so the plain overload reuses them, builds the
        // shifted report, then releases everything and clears b_offset.
        return getNonXMLReport(id, version);
    }
    
    protected static Logger log = Logger
        .getLogger("edu.valvatra.adl.gaz.ADLNonXMLStandardReport");

    /**
     * Slots are 0 identifier, 1 codes, 2 place status, 3 display name, 4 names, 5 bounding box, 6
     * footprint, 7 classes, 8 relationships, 9 collection and 10 raster. The display name must be
     * added before the classes, because getClasses reads slot 3 to decide whether to fill slot 10,
     * which stays null otherwise. A query that fails with an SQLException leaves only its own slot
     * null.
     */
    protected Object[][][] makeReport() {
        Object[][][] report = null;
        report = new Object[11][][];
        this.addIdentifier(report);
        this.addCodes(report);
        this.addPlaceStatus(report);
        this.addDisplayName(report);
        this.addNames(report);
        this.addBoundingBox(report);
        this.addFootprints(report);
        this.addClasses(report);
        this.addCollection(report);
        this.addRelationships(report);
        return report;
    }

    protected void addCodes(Object[][][] report) {
        report[1] = getCodes();
    }

    /**
     * Each row becomes a pair of feature code and scheme name from the join of codes with schemes;
     * no rows give an empty array and a query error gives null.
     */
    protected Object[][] getCodes() {
        String sql = null;
        Object[][] codes = null;

        Object[] cur_code = null;

        sql = "SELECT fc.code, s.scheme_name FROM g_feature_code " + "AS fc, l_scheme AS s WHERE feature_id="
                + this.id.toString() + " " + "AND fc.code_scheme_id=s.scheme_id";
        ArrayList report_a = new ArrayList();
        
        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                cur_code = new Object[2];
                cur_code[0] = res.getString(1);
                cur_code[1] = res.getString(2);
                report_a.add(cur_code);
            }

            res.close();
            log.debug("Added codes to standard report in " + (System.currentTimeMillis() - time) + " ms");
        } catch (SQLException e1) {
            e1.printStackTrace();
            return null;
        }

        // toArray fills this presized array in place, so its length equals the row count.
        codes = new Object[report_a.size()][2];
        report_a.toArray(codes);
        return codes;
    }

    protected void addDisplayName(Object[][][] report) {
        report[3] = getDisplayName();
    }

    /**
     * Only the first display name is used. With no row the result is null, and getClasses then
     * reads no raster.
     */
    protected Object[][] getDisplayName() {
        Object[][] display_name = null;
        String sql = null;

        sql = "SELECT displayname FROM g_feature_displayname " + "WHERE feature_id=" + this.id.toString();

        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            if (res.next()) {
                display_name = new Object[1][1];
                display_name[0][0] = res.getString(1);

                res.close();
                log.debug("Added displayname to standard report in " + (System.currentTimeMillis() - time) + " ms");
                return display_name;
            } else
                return null;
        } catch (SQLException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    protected void addIdentifier(Object[][][] report) {
        report[0] = this.getIdentifier();
    }

    /**
     * Slot 0 needs no query; it is a 1x1 table holding the requested id.
     */
    protected Object[][] getIdentifier() {
        Object[][] identifier = new Object[1][1];
        identifier[0][0] = this.id;
        return identifier;
    }

    protected void addPlaceStatus(Object[][][] report) {
        report[2] = this.getPlaceStatus();
    }

    /**
     * Follows feature to time period to scheme term and returns the first matching term as a 1x1
     * table, or null when the chain yields no row.
     */
    protected Object[][] getPlaceStatus() {
        Object[][] place_status = null;
        String sql = null;

        sql = "SELECT st.term " + "FROM g_feature AS f, g_time_period AS t, l_scheme_term AS st "
                + "WHERE f.time_period_id =t.time_period_id " + "AND t.status_term_id=st.scheme_term_id "
                + "AND f.feature_id=" + this.id.toString();

        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            if (res.next()) {
                place_status = new Object[1][1];
                place_status[0][0] = res.getString(1);

                res.close();
                log.debug("Added place status to standard report in " + (System.currentTimeMillis() - time) + " ms");
                return place_status;
            } else
                return null;
        } catch (SQLException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    protected void addNames(Object[][][] report) {
        report[4] = this.getNames();
    }

    /**
     * Each row becomes {primary flag, name}, flag first, the reverse of the query's column order;
     * a SQL NULL flag reads as false through getBoolean.
     */
    protected Object[][] getNames() {
        Object[][] names = null;
        String sql = null;
        
        sql = "SELECT n.name AS name, n.primary_display AS primary_display " + "FROM g_feature_name AS n "
                + "WHERE n.feature_id=" + this.id.toString();

        ArrayList report_a = new ArrayList();
        Object[] cur_name = null;

        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                cur_name = new Object[2];
                Boolean primary = res.getBoolean("primary_display");
                String name = res.getString("name");
                cur_name[0] = primary;
                cur_name[1] = name;
                report_a.add(cur_name);
                // Logged once per row, so the elapsed time grows with each name.
                log.debug("Added names to standard report in " + (System.currentTimeMillis() - time) + " ms");
            }

            res.close();

        } catch (SQLException se) {
            se.printStackTrace();
            return null;
        }

        names = new Object[report_a.size()][2];
        report_a.toArray(names);

        return names;
    }

    /**
     * Returns the horizontal and vertical midpoints of the primary bounding box; for example west
     * -106, east -104, south 39, north 41 give {-105.0, 40.0}. With several primary rows the last
     * one wins, with none both entries stay null, and an SQL error returns null.
     */
    public Double[] getCenter() {
        String sql = null;
        sql = "SELECT west_coordinate, east_coordinate, " + "south_coordinate, north_coordinate " +
            "FROM g_location WHERE feature_id = " + this.id.toString() + 
            " AND bounding_box_source_type='primary'";
        Double[] ret = new Double[2];
        try {
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                Double west = res.getDouble(1);
                Double east = res.getDouble(2);
                Double south = res.getDouble(3);
                Double north = res.getDouble(4);

                Double h_center = (west + east) / 2.0;
                Double v_center = (north + south) / 2.0;
                
                ret[0] = h_center;
                ret[1] = v_center;

            }
            res.close();
        }

        catch (SQLException se) {
            se.printStackTrace();
            ret = null;
        }
        
        return ret;
        
    }
    
    public void addBoundingBox(Object[][][] report) {
        report[5] = this.getBoundingBox();
    }

    /**
     * Static form for callers holding their own statement: builds a BoundingBox from the first
     * primary row in north, south, east, west argument order, or returns null when there is no row
     * or the query fails.
     */
    public static BoundingBox getBoundingBox(String id, Statement statement) {
        String sql = null;
        sql = "SELECT west_coordinate, east_coordinate, " + "south_coordinate, north_coordinate "
                + "FROM g_location WHERE feature_id = " + id + " AND bounding_box_source_type='primary'";
        try {
            ResultSet res = statement.executeQuery(sql);
            while (res.next()) {
                double west = res.getDouble(1);
                double east = res.getDouble(2);
                double south = res.getDouble(3);
                double north = res.getDouble(4);
                BoundingBox bb = new BoundingBox(north, south, east, west);
                return bb;
            }

            res.close();
        }

        catch (SQLException se) {
            se.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Returns one row ordered west, north, east, south, unlike the query's column order. With an
     * offset, west and east move by d_x and north and south by d_y, so west -106 with d_x 0.01
     * gives -105.99. The last primary row wins, no row gives null, and any exception, including
     * one from the offset arithmetic, gives null.
     */
    public Object[][] getBoundingBox() {
        Object[][] bounding_box = null;
        Double d_west = null;
        Double d_east = null;
        Double d_north = null;
        Double d_south = null;

        String sql = null;
        sql = "SELECT west_coordinate, east_coordinate, " + "south_coordinate, north_coordinate "
                + "FROM g_location WHERE feature_id = " + this.id.toString() + 
                " AND bounding_box_source_type='primary'";
        try {
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                d_west = res.getDouble(1);
                d_east = res.getDouble(2);
                d_south = res.getDouble(3);
                d_north = res.getDouble(4);

                bounding_box = new Object[1][4];

                if (b_offset) {
                    bounding_box[0][0] = d_west + d_x;
                    bounding_box[0][1] = d_north + d_y;
                    bounding_box[0][2] = d_east + d_x;
                    bounding_box[0][3] = d_south + d_y;
                }
                else {
                    bounding_box[0][0] = d_west;
                    bounding_box[0][1] = d_north;
                    bounding_box[0][2] = d_east;
                    bounding_box[0][3] = d_south;
                }
            }

            res.close();
        }

        catch (SQLException se) {
            se.printStackTrace();
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return bounding_box;
    }

    public void addFootprints(Object[][][] report) {
        report[6] = this.getFootprint();
    }

    /**
     * Builds one six-slot footprint record from the secondary database. Slot 0 holds a POINT text
     * from geom_x and geom_y, slot 1 the path when the dimension is 1, slot 3 the convex hull or
     * else the envelope, slot 4 the dimension and slot 5 the radius; slot 2 is never set.
     */
    public Object[][] getFootprint() {
        Object[][] footprints = null;
        Object[] cur_footprint = null;
        String geometry_collection = "";
        String line = null;
        Double x = null;
        Double y = null;
        
        String gc_sql = null; // Geometry Collection
        String en_sql = null; // Envelope
        String x_sql = null; // x Coord.
        String y_sql = null; // y Coord.
        String dim_sql = null; // Dimension
        String line_sql = null; // Path
        String chull_sql = null; // Convex Hull
        String envelope_sql = null; // Envelope
        String radius_sql = null; // Radius
        
        String tmp = null;
        
        Double radius = null;
        Integer dim = null;

        // translate receives d_x, d_y and 0.0, so shapes move only in x and y inside SQL; geom_x
        // and geom_y are read unshifted and moved in Java further down.
        if (b_offset) {
            gc_sql = "SELECT AsText(translate(footprint, " + d_x + ", " + d_y + ", 0.0)) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            line_sql = "SELECT AsText(translate(path, " + d_x + ", " + d_y + ", 0.0)) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            chull_sql = "SELECT AsText(translate(geom, " + d_x + ", " + d_y + ", 0.0)) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            en_sql = "SELECT AsText(translate(envelope, " + d_x + ", " + d_y + ", 0.0)) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            x_sql = "SELECT geom_x FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            y_sql = "SELECT geom_y FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
        }
        else {
            gc_sql = "SELECT AsText(footprint) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            line_sql = "SELECT AsText(path) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            chull_sql = "SELECT AsText(geom) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            en_sql = "SELECT AsText(envelope) " +
            "FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            x_sql = "SELECT geom_x FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
            y_sql = "SELECT geom_y FROM i_feature_footprint WHERE feature_id = " + this.id.toString();
        }
        // Dimension and radius are not shifted, so one query serves both modes.
        dim_sql = "SELECT dimension,radius FROM i_feature_footprint WHERE feature_id = " + this.id.toString();

        cur_footprint = new Object[6];
        ArrayList footprints_a = new ArrayList();
        ResultSet res = null;
        try {
            try {
                // The hull query runs first, and its text goes through polyToGC and then
                // gcToWKTSimple before it is stored in slot 3.
                res = sStatement.executeQuery(chull_sql);
                if (res.next()) {
                    geometry_collection = res.getString(1);
                    geometry_collection = fu.polyToGC(geometry_collection);
                }
                res.close();
            }
            catch (Exception e) {
                log.debug(e.toString());
                geometry_collection = "";
            }
            finally {
                // If the hull gave nothing or failed, the envelope query is tried the same way,
                // and slot 3 ends as an empty string when both give nothing.
                if (!fu.isEmpty(geometry_collection)) {
                    geometry_collection = fu.gcToWKTSimple(new StringBuffer(geometry_collection)).toString();
                }
                else {
                    // fall back to the envelope when there is no convex hull
                    try {
                        res = this.sStatement.executeQuery(en_sql);
                        if (res.next()) {
                            geometry_collection = res.getString(1);
                            geometry_collection = fu.polyToGC(geometry_collection);
                        }
                        res.close();
                    }
                    catch (Exception e) {
                        log.debug(e.toString());
                        geometry_collection = "";
                    }
                    finally {
                        if (!fu.isEmpty(geometry_collection)) {
                            geometry_collection = fu.gcToWKTSimple(new StringBuffer(geometry_collection)).toString();
                        }
                        else {
                            geometry_collection = "";
                        }
                    }
                }
                cur_footprint[3] = geometry_collection;
            }
        }         
    finally {
    }
        
        
        try {
            // With no row, getInt throws; that is caught like any other failure and the defaults
            // below apply.
            sStatement.execute(dim_sql);
            res = sStatement.getResultSet();
            if (res != null) {
                res.next();
                dim = new Integer(res.getInt(1));
                radius = new Double(res.getDouble(2));
                res.close();
            }
            else throw new Exception("null result set :365");
        }
        catch (SQLException sqe) {
            log.debug(sqe.toString() + " :648");
        }
        catch (Exception e) {
            log.debug(e.toString() + " :650");
        }
        finally {
            // Dimension 0 and radius 0.0 fill in when the query left them empty, so the dimension
            // test below has a value.
            if (fu.isEmpty(dim)) dim = new Integer(0);
            if (fu.isEmpty(radius)) radius = new Double(0.0);
            cur_footprint[4] = dim;
            cur_footprint[5] = radius;
        }

        // Only dimension 1 adds a path to slot 1; an SQL error on this query discards the whole
        // footprint and returns null.
        if (dim.intValue() == 1) {

            try {
                res = this.sStatement.executeQuery(line_sql);
                if (res.next()) {
                    line = res.getString(1);
                    cur_footprint[1] = line;
                }

                res.close();
            } catch (SQLException se) {
                se.printStackTrace();
                return null;
            }
        } else if (dim.intValue() == 2) {
        }

        // On an SQL error x falls back to 0 and y to 90; with no row they stay null and slot 0 is
        // left unset.
        try {
            res = this.sStatement.executeQuery(x_sql);
            if (res.next())
                x = res.getDouble(1);
            res.close();
        } catch (SQLException se) {
            se.printStackTrace();
            x = new Double(0);
        }

        try {
            res = this.sStatement.executeQuery(y_sql);
            if (res.next()) {
                y = res.getDouble(1);
            }

            res.close();
        } catch (SQLException se) {
            se.printStackTrace();
            y = new Double(90);
        }

        // The point moves by the same d_x and d_y used in the SQL translate, so x -105.0 and y
        // 40.0 with 0.01 each give about POINT(-104.99 40.01).
        if (this.b_offset && x != null && y != null) {
            x = new Double(x.doubleValue() + d_x);
            y = new Double(y.doubleValue() + d_y);
        }
        if (x != null && y != null) {
            cur_footprint[0] = "POINT(" + x.toString() + " " + y.toString() + ")";
        }
        
        // When control reaches here the list holds exactly one record.
        footprints_a.add(cur_footprint);
        footprints = new Object[footprints_a.size()][6];
        footprints_a.toArray(footprints);
        return footprints;
    }

    protected void addClasses(Object[][][] report) {
        report[7] = this.getClasses(report);
    }

    /**
     * Receives the whole report so it can read the display name in slot 3 and write slot 10. Rows
     * arrive with primary_display descending, and each becomes {scheme name, primary flag, term
     * id}, the reverse of the query's column order.
     */
    protected Object[][] getClasses(Object[][][] report) {
        Object[][] classes = null;
        String sql = null;

        sql = "SELECT classification_term_id, primary_display, scheme_name "
                + "FROM g_classification AS c, l_scheme_term AS st, l_scheme AS s "
                + "WHERE c.feature_id=" + this.id.toString() + " " + "AND c.classification_term_id=st.scheme_term_id "
                + "AND s.scheme_id=st.scheme_id " + "ORDER BY primary_display DESC";

        String thesaurus = null;
        String class_value = null;
        Boolean primary = null;
        Object[] cur_class = null;

        ArrayList classes_a = new ArrayList();

        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                thesaurus = res.getString(3);
                primary = res.getBoolean(2);
                class_value = res.getString(1);
                cur_class = new Object[3];
                cur_class[0] = thesaurus;
                cur_class[1] = primary;
                cur_class[2] = class_value;
                // raster features read their data from the file named by the display name, if any
                if (class_value.equals("926") && report[3] != null) {
                    // Slot 10 becomes a one-element table whose entry is the raster array, or null
                    // when the file cannot be opened; a later matching row replaces it.
                    report[10] = new Object[1][];
                    report[10][0] = getRaster((String) report[3][0][0]);
                }
                classes_a.add(cur_class);
            }

            res.close();
            log.debug("Added classes to standard report in " + (System.currentTimeMillis() - time) + " ms");

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        classes = new Object[classes_a.size()][3];
        classes_a.toArray(classes);

        return classes;
    }

    protected void addCollection(Object[][][] report) {
        report[9] = this.getCollection();
    }

    /**
     * Joins the feature to its collection and keeps the last row; with no row the result is still
     * a 1x6 row of nulls, and only an SQL error gives null.
     */
    protected Object[][] getCollection() {
        String collector = null;
        String collection_date = null;
        String collection_id = null;
        String name = null;
        String note = null;
        String fgdc_metadata = null;
        Object[][] collection = null;
        Boolean primary = new Boolean(true);
        String sql = null;
        sql = "SELECT g_feature.collector, g_feature.collection_date, g_feature.collection_id, name, note, fgdc_metadata from g_feature, g_collection WHERE feature_id="
                + this.id.toString() + " " + "AND g_feature.collection_id = g_collection.collection_id";
        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {

                collector = res.getString(1);
                collection_date = res.getString(2);
                collection_id = res.getString(3);
                name = res.getString(4);
                note = res.getString(5);
                fgdc_metadata = res.getString(6);

            }

            res.close();
            log.debug("Added classes to standard report in " + (System.currentTimeMillis() - time) + " ms");

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        collection = new Object[1][6];
        collection[0][0] = collector;
        collection[0][1] = collection_date;
        collection[0][2] = collection_id;
        collection[0][3] = name;
        collection[0][4] = note;
        collection[0][5] = fgdc_metadata;
        return collection;
    }

    protected void addRelationships(Object[][][] report) {
        report[8] = this.getRelationships();
    }

    /**
     * Keeps a row only when the relationship type is non-empty and at least one of the related
     * name and related id is non-empty. A type with only an id is kept, and a row with an empty
     * type is dropped. Each kept row is {type, name, id}.
     */
    protected Object[][] getRelationships() {
        Object[][] relationships = null;
        Boolean empty = true;
        String sql = null;

        sql = "SELECT term AS relationship_type, related_name, "
                + "related_feature_feature_id AS related_feature_id " + "FROM g_related_feature, l_scheme_term "
                + "WHERE feature_id=" + this.id.toString() + " " + "AND related_type_term_id=scheme_term_id";

        Object[] cur_relationship = null;

        ArrayList relationships_a = new ArrayList();

        try {
            long time = System.currentTimeMillis();
            ResultSet res = this.mainStatement.executeQuery(sql);
            while (res.next()) {
                empty = false;
                String relationAttr = res.getString("relationship_type");
                String nameAttr = res.getString("related_name");
                String identAttr = res.getString("related_feature_id");
                if (!super.isEmpty(relationAttr) && (!super.isEmpty(identAttr) || !super.isEmpty(nameAttr))) {
                    cur_relationship = new Object[3];
                    cur_relationship[0] = relationAttr;
                    cur_relationship[1] = nameAttr;
                    cur_relationship[2] = identAttr;
                    relationships_a.add(cur_relationship);
                }
            }

            res.close();
            log.debug("Added relationships to standard report in " + (System.currentTimeMillis() - time) + " ms");

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        
        relationships = new Object[relationships_a.size()][3];
        relationships_a.toArray(relationships);

        return relationships;
    }

    /**
     * Reads the raster file in chunks of 100 lines. Each line is split on a single space, and only
     * lines with exactly three fields are kept. For example, "1.5 2.5 3.0" is kept and "1.5 2.5"
     * is dropped. "a  b" splits into "a", "", "b" and is also kept. Any exception thrown while
     * reading ends the loop and returns the records gathered so far. A file that cannot be opened
     * gives null.
     */
    protected Object[] getRaster(String file_path) {
        Object[] raster = null;
        
        FileInputStream rasterInput = null;
        InputStreamReader is_reader = null;
        BufferedReader b_reader = null;
        LineNumberReader ln_reader = null;
        try {
            rasterInput = new FileInputStream(file_path);
            // Bytes are decoded as UTF-8, and readOnce reads from the outermost LineNumberReader.
            is_reader = new InputStreamReader(rasterInput, Charset.forName("UTF-8"));
            b_reader = new BufferedReader(is_reader);
            ln_reader = new LineNumberReader(b_reader);
        }
        catch (IOException ioe) {
            log.debug(ioe.toString());
            return null;
        }
        catch (Exception e) {
            log.debug(e.toString());
            return null;
        }

        
	String[] lines = null;

        ArrayList a_raster = new ArrayList();
        try {
            // read the file 100 lines at a time, keeping only records of three space-separated fields
            while (true) {
                try {
                    lines = fu.readOnce(ln_reader, 100);
                }
                catch (IOException e) {
                    log.debug(e.toString() + " :319");
                }
                
                // An empty batch from readOnce marks the end of the file and stops the loop.
                if (lines.length == 0) break;
                for (int jj = 0; jj < lines.length; jj++) {
                    // records is an instance field, so each split overwrites it; the arrays
                    // already added to the list are separate objects and keep their values.
                    records = csv_separator.split(lines[jj]);
                    if (records != null) {
                        if (records.length == 3) {
                            a_raster.add(records);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            
        }
        finally {
            try {
                // Closing the outermost reader also closes the wrapped readers and the file
                // stream.
                ln_reader.close();
            }
            catch (IOException e) {
            }
        }
  
        
        // Each element of the result is a three-field String array from one kept line.
        raster = new Object[a_raster.size()];
        a_raster.toArray(raster);
        return raster;
    }

    /**
     * Holds the split fields of the raster line currently being read by getRaster.
     */
    String[] records = null;
    public void localcrunch_core(String[] args) throws Exception {}
}
