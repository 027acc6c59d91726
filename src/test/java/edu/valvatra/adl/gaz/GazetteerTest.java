/*
 * Runs gazetteer queries end to end against two local PostgreSQL databases. Each test wraps a
 * query in the SERVICE envelope, sends it through one shared NonXMLFrontend and checks the nested
 * Object arrays that come back, one report per feature. The frontend is built once in start and
 * shared by every test, so a test that changes frontend.config must restore it, as
 * reportFormatChoosesTheConfiguredClass does in its finally block. Tests that build their own
 * GazSystem, ConnectionPool or translator also check that reserved connections end up back in
 * their pool.
 */
package edu.valvatra.adl.gaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.valvatra.adl.bucket99.Vocabulary;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GazetteerTest {

    /**
     * Both URLs go together to the frontend and to the GazSystem in
     * reportInstanceReleasesWhatItHolds, and pools are later looked up by the database names in
     * them, "gaz99" and "gazbucket".
     */
    static final String GAZ99 = "jdbc:postgresql://127.0.0.1:5432/gaz99?user=postgres";
    static final String GAZBUCKET = "jdbc:postgresql://127.0.0.1:5432/gazbucket?user=postgres";
    /**
     * The single %s takes the whole request body; the gml prefix is declared here so that
     * footprint queries can put gml:Box and gml:Polygon inside it.
     */
    static final String SERVICE = "<gazetteer-service xmlns=\"urn:valvatra:adl:gazetteer-service\""
        + " xmlns:gml=\"http://www.opengis.net/gml\" version=\"1.2\">%s</gazetteer-service>";
    /**
     * Only r is filled in. Theta is fixed at pi/4, which the offset test reads as a 45 degree
     * bearing, and one case swaps it for "0" by string replacement.
     */
    static final String OFFSET = "<offset><offset-rtheta><r>%s</r><theta>0.7853981634</theta></offset-rtheta></offset>";

    /**
     * Built once for the whole class, so its config and pools are shared by every test.
     */
    static NonXMLFrontend frontend;

    @BeforeClass
    public static void start() {
        String root = new File("gazetteer").getAbsolutePath();
        // The same five-part command array is rebuilt in reportInstanceReleasesWhatItHolds, where
        // changing its last entry to a missing script makes offsets fail.
        frontend = new NonXMLFrontend(root, new String[] {GAZ99, GAZBUCKET},
            new String[] {"/bin/sh", "-c", root, "launcher", "offset.sh"});
    }

    static String request(String query, String format) {
        // The query goes inside gazetteer-query and the format name inside report-format; the
        // tests use "standard", "extended" and the unknown "fancy".
        return String.format(SERVICE, "<query-request><gazetteer-query>" + query
            + "</gazetteer-query><report-format>" + format + "</report-format></query-request>");
    }

    /** The reports of a query, by feature id. */
    static TreeMap<Integer, Object[][][]> reports(String query) {
        Object[][][][] results = frontend.processQuery(request(query, "standard"));
        TreeMap<Integer, Object[][][]> byId = new TreeMap<Integer, Object[][][]>();
        for (Object[][][] report : results) {
            // Every standard report must have eleven sections; index 0 holds the feature id, and
            // the tests below read the other sections by index.
            assertEquals(11, report.length);
            // The TreeMap keys reports by id in ascending order, so ids() prints the same string,
            // e.g. "[1001, 1002]", whatever order the results arrive in. A repeated id would keep
            // only its last report.
            byId.put((Integer) report[0][0][0], report);
        }
        return byId;
    }

    static String ids(String query) {
        return reports(query).keySet().toString();
    }

    static Element root(String query) {
        // The full request passes through Validator with the frontend's config, so the translators
        // receive the same kind of DOM the frontend parses.
        return new Validator(frontend.config).validate(new StringReader(request(query, "standard"))).getDocumentElement();
    }

    /** A report class of the test's own, configured for the extended format. */
    public static class ExtendedReport extends ADLNonXMLStandardReport {
        public ExtendedReport(GazSystem system) {
            super(system);
        }

        protected Object[][][] makeReport() {
            // The whole report is one cell built from the inherited id, so a format routed to this
            // class gives [[[[extended 1004]]]] for feature 1004.
            return new Object[][][] {{{"extended " + id}}};
        }
    }

    @Test
    public void nameQueryReturnsFullReports() {
        Object[][][] boulder = reports("<name-query operator=\"equals\" text=\"Boulder\"/>").get(1001);
        // Feature 1001 is read section by section. The box in section 5 runs west, north, east,
        // south, and the footprint row in section 6 holds the point at index 0 and the shape at
        // index 3.
        assertEquals("[[0807850, FIPS]]", Arrays.deepToString(boulder[1]));
        assertEquals("current", boulder[2][0][0]);
        assertEquals("Boulder", boulder[3][0][0]);
        // Each name row is a boolean then the name, with true only on Boulder.
        assertEquals("[[true, Boulder], [false, Boulder City]]", Arrays.deepToString(boulder[4]));
        assertEquals("[[-105.3, 40.09, -105.18, 39.96]]", Arrays.deepToString(boulder[5]));
        assertEquals("POINT(-105.24 40.025)", boulder[6][0][0]);
        assertEquals("POLYGON((-105.3 39.96,-105.18 39.96,-105.24 40.09,-105.3 39.96))", boulder[6][0][3]);
        assertEquals("[[ADL Feature Type Thesaurus, true, 201]]", Arrays.deepToString(boulder[7]));
        assertEquals("[[part of, Colorado, 1003]]", Arrays.deepToString(boulder[8]));
        assertEquals("[[tester, 2026-12-17, 1, Test places, made for the tests, none]]", Arrays.deepToString(boulder[9]));
        assertNull(boulder[10]);
        // Each operator's text is chosen so that only the creek, 1002, matches. The operator name
        // is the assertion message, so a failure shows which operator broke.
        String[][] ops = {{"contains-all-words", "creek boulder"}, {"contains-any-words", "creek nowhere"},
            {"contains-phrase", "boulder creek"}, {"matches-pattern", "*creek"}};
        for (String[] op : ops) {
            assertEquals(op[0], "[1002]", ids("<name-query operator=\"" + op[0] + "\" text=\"" + op[1] + "\"/>"));
        }
    }

    @Test
    public void eachQueryKindFindsItsFeatures() {
        assertEquals("[1002]", ids("<taxonomic-query operator=\"contains-any-words\" text=\"streams\"/>"));
        assertEquals("[1001]", ids("<class-query thesaurus=\"ADL Feature Type Thesaurus\" term=\"populated places\"/>"));
        assertEquals("[1004]", ids("<place-status-query status=\"former\"/>"));
        assertEquals("[1001]", ids("<code-query scheme=\"FIPS\" code=\"0807850\"/>"));
        assertEquals("[1003]", ids("<identifier-query identifier=\"adlgaz-1-1003-75\"/>"));
        // Both 1001 and 1002 point to 1003 through "part of", so the query returns them and not
        // 1003 itself.
        assertEquals("[1001, 1002]", ids("<relationship-query relation=\"part of\" target-identifier=\"1003\"/>"));
        // The box corners are written as lon,lat pairs, west-south first and then east-north.
        assertEquals("[1001, 1004]", ids("<footprint-query operator=\"within\"><gml:Box><gml:coordinates>"
            + "-105.4,39.9 -105.1,40.1</gml:coordinates></gml:Box></footprint-query>"));
        // The footprint here is the box of 1001, looked up through its wrapped identifier, and
        // three features overlap it.
        assertEquals("[1001, 1002, 1003]", ids("<footprint-query operator=\"overlaps\">"
            + "<identifier>adlgaz-1-1001-5b</identifier></footprint-query>"));
        assertEquals("[1002]", ids("<and><name-query operator=\"contains-any-words\" text=\"boulder\"/>"
            + "<taxonomic-query operator=\"equals\" text=\"streams\"/></and>"));
        // Code "08" finds only 1003, not 1001 even though 1001's code 0807850 starts with "08", so
        // code matching is exact. The or joins the two single-feature results.
        assertEquals("[1001, 1003]", ids("<or><code-query scheme=\"FIPS\" code=\"08\"/>"
            + "<code-query scheme=\"FIPS\" code=\"0807850\"/></or>"));
    }

    @Test
    public void reportFallsBackWhereDataIsMissing() {
        TreeMap<Integer, Object[][][]> all = reports("<footprint-query operator=\"overlaps\"><gml:Box><gml:coordinates>"
            + "-106,39.9 -105.2,40.1</gml:coordinates></gml:Box></footprint-query>");
        // The assertion message names a result limit; this box yields exactly three features.
        assertEquals("result limit", 3, all.size());
        Object[][][] raster = reports("<place-status-query status=\"former\"/>").get(1004);
        // no footprint row: no point, no shape, dimension 0
        assertEquals("[[null, null, null, , 0, 0.0]]", Arrays.deepToString(raster[6]));
        // Raster rows come back as stored, three values each, including a row that is not numbers.
        assertEquals("[[-105.31, 39.99, 2100], [-105.30, 40.00, 2250], [-105.29, 40.01, 2180], [not, a, record]]",
            Arrays.deepToString(raster[10][0]));
        Object[][][] colorado = reports("<code-query scheme=\"FIPS\" code=\"08\"/>").get(1003);
        // no hull: the envelope; no codes for 1002
        assertEquals("POLYGON((-109.05 37,-102.04 37,-102.04 41,-109.05 41,-109.05 37))", colorado[6][0][3]);
        Object[][][] creek = reports("<identifier-query identifier=\"adlgaz-1-1002-68\"/>").get(1002);
        // Feature 1002 has no codes, so section 1 is an empty array rather than null.
        assertEquals(0, creek[1].length);
        // The creek's line shape sits at index 1 of its footprint row, while 1001 has its shape at
        // index 3.
        assertEquals("LINESTRING(-105.55 40.13,-104.95 39.98)", creek[6][0][1]);
    }

    @Test
    public void offsetMovesBoxAndPointByWhatGeodComputes() {
        String req = request("<identifier-query identifier=\"adlgaz-1-1001-5b\"/>", "standard");
        // The offset form returns report sets; [0][0] is the first report of the first set.
        Object[][][] moved = frontend.processQuery(req, String.format(OFFSET, "1000.0"))[0][0];
        // geod +ellps=WGS84: 40d1m30sN 105d14m24sW (the centre, to the second) 45d 1000 m
        // reaches -105.23171567 40.03136802
        double dx = -105.23171567 - -105.24;
        double dy = 40.03136802 - 40.025;
        assertEquals(-105.3 + dx, (Double) moved[5][0][0], 1e-7);
        assertEquals(40.09 + dy, (Double) moved[5][0][1], 1e-7);
        // Stripping capital letters and parentheses turns "POINT(x y)" into "x y", which splits on
        // the space into the two coordinates.
        String[] point = ((String) moved[6][0][0]).replaceAll("[A-Z()]", "").split(" ");
        assertEquals(-105.24 + dx, Double.parseDouble(point[0]), 1e-7);
        assertEquals(40.025 + dy, Double.parseDouble(point[1]), 1e-7);
        // r = 0: no offset
        Object[][][] still = frontend.processQuery(req, String.format(OFFSET, "0.0"))[0][0];
        // With r = 0 the tolerance is 0.0, so the box must be exactly unmoved.
        assertEquals(-105.3, (Double) still[5][0][0], 0.0);
        // the append form stores the set at its index
        Object[][][][][] sets = new Object[101][][][][];
        // assertEquals compares arrays by identity here, so the append form must hand back the
        // very array it was given.
        assertEquals(sets, frontend.processQuery(req, String.format(OFFSET, "1000.0"), 7, sets));
        // Slot 7 holds the set, and [0][0][0][0] reaches the id of its first report.
        assertEquals(1001, sets[7][0][0][0][0]);
        // A null offset string stores an unmoved report set in slot 8.
        frontend.processQuery(req, null, 8, sets);
        assertEquals(-105.3, (Double) sets[8][0][5][0][0], 0.0);
        // a bearing of 0 moves due north: 40d1m30sN 105d14m24sW 0d 1000 m reaches 40.03400615
        Object[][][] north = frontend.processQuery(req, String.format(OFFSET, "1000.0").replace("0.7853981634", "0"))[0][0];
        assertEquals(-105.3, (Double) north[5][0][0], 1e-7);
        // At bearing 0 the west edge keeps its longitude, and the north edge moves by 40.03400615
        // - 40.025 = 0.00900615, to 40.09900615.
        assertEquals(40.09 + 40.03400615 - 40.025, (Double) north[5][0][1], 1e-7);
    }

    @Test
    public void reportInstanceReleasesWhatItHolds() {
        // The system has its own pools, so its connection counts are kept apart from the
        // frontend's; it is destroyed in the finally block.
        GazSystem system = new GazSystem(frontend.config, new String[] {GAZ99, GAZBUCKET});
        ConnectionPool pool = system.getDatabase("gaz99");
        String[] exec = {"/bin/sh", "-c", new File("gazetteer").getAbsolutePath(), "launcher", "offset.sh"};
        ADLNonXMLStandardReport rep = new ADLNonXMLStandardReport(system);
        try {
            // a plain report after an offset one is not moved
            assertNotNull(rep.getNonXMLReport(1001, 1.2, 1000.0, 0.7853981634, exec));
            // The comparison is exact: the earlier offset must not leave its shift in the report
            // instance.
            assertEquals(-105.3, (Double) rep.getNonXMLReport(1001, 1.2)[5][0][0], 0.0);
            // a later report reserves its own connection
            Connection held = pool.reserveConnection();
            rep.getNonXMLReport(1002, 1.2);
            // Only the connection the test holds is still counted, so the report gave back the one
            // it used.
            assertEquals(1, pool.getStatus().inUse);
            pool.returnConnection(held);
            // an offset report of a feature with no footprint row
            assertEquals("[[null, null, null, , 0, 0.0]]",
                Arrays.deepToString(rep.getNonXMLReport(1004, 1.2, 1000.0, 0.7853981634, exec)[6]));
            // a raster class with no display name: no raster
            Object[][][] unnamed = rep.getNonXMLReport(1005, 1.2);
            // Feature 1005 still reports its class row, while section 10 is null.
            assertEquals("[[ADL Feature Type Thesaurus, true, 926]]", Arrays.deepToString(unnamed[7]));
            assertNull(unnamed[10]);
            // a failed offset (no box to move; no offset command) gives null and its connections back
            assertNull(rep.getNonXMLReport(1005, 1.2, 1000.0, 0.7853981634, exec));
            // Pointing the last command entry at a missing script makes the offset of 1001 fail as
            // well, even though 1001 has a box.
            exec[4] = "missing.sh";
            assertNull(rep.getNonXMLReport(1001, 1.2, 1000.0, 0.7853981634, exec));
            // After both failures, no gaz99 connection is left in use.
            assertEquals(0, pool.getStatus().inUse);
        } finally {
            system.destroy();
        }
    }

    @Test
    public void reportFormatChoosesTheConfiguredClass() {
        // The property maps the "extended" report format to ExtendedReport by class name. It is
        // removed in finally because frontend.config is shared with the other tests.
        frontend.config.setProperty("gaz.class.NonXMLExtendedReport", ExtendedReport.class.getName());
        try {
            assertEquals("[[[[extended 1004]]]]", Arrays.deepToString(
                frontend.processQuery(request("<place-status-query status=\"former\"/>", "extended"))));
        } finally {
            frontend.config.remove("gaz.class.NonXMLExtendedReport");
        }
    }

    @Test
    public void unmappableFootprintsAreRefused() {
        // The translator gets the frontend's config and system, so it can look up the box behind
        // an identifier.
        MiddlewareQueryTranslator t = new MiddlewareQueryTranslator(frontend.config, frontend.system);
        // polygons, with and without the optional decimal, cs and ts attributes; an id with no box
        String[] queries = {"<gml:Polygon><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates decimal=\".\" cs=\",\" ts=\" \">"
            + "40,-105 40.1,-105 40,-105.1 40,-105</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon>",
            "<gml:Polygon><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates>"
            + "40,-105 40.1,-105 40,-105.1 40,-105</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon>",
            "<identifier>" + IDUnWrapper.wrapID(null, "1005") + "</identifier>"};
        for (String query : queries) {
            try {
                t.translateQuery(root("<footprint-query operator=\"overlaps\">" + query + "</footprint-query>"));
                fail(query);
            } catch (GazError e) {
                // Polygon queries must fail with code 904 and the identifier with no box must fail
                // with -1. The query is the message, so a failure shows which case broke.
                assertEquals(query, query.startsWith("<gml") ? 904 : -1, e.getCode());
            }
        }
    }

    @Test
    public void capabilitiesAndVocabularies() {
        Object[][][][] caps = frontend.processQuery(String.format(SERVICE, "<get-capabilities-request/>"));
        // The capabilities reply is one XML string at [0][0][0][0].
        assertTrue(((String) caps[0][0][0][0]).contains("<name-operators>"));
        Vocabulary[] v = frontend.getVocabularies(GAZBUCKET);
        // The vocabularies come back in a fixed order, with the feature type thesaurus first.
        assertEquals("ADL Feature Type Thesaurus", v[0].getName());
        assertEquals("ADL Gazetteer Protocol place status terms", v[1].getName());
    }

    @Test
    public void badRequestsGiveNull() {
        // A name query with no operator, an identifier whose last part does not match, and an
        // unknown report format each make processQuery return null rather than throw.
        assertNull(frontend.processQuery(request("<name-query text=\"x\"/>", "standard")));
        assertNull(frontend.processQuery(request("<footprint-query operator=\"overlaps\">"
            + "<identifier>adlgaz-1-1001-5c</identifier></footprint-query>", "standard")));
        assertNull(frontend.processQuery(request("<place-status-query status=\"former\"/>", "fancy")));
    }

    @Test
    public void identifiersWrapAndUnwrap() {
        // unWrap returns the bare id only when all four parts match what wrapID makes. A changed
        // last part, a 2 in place of the 1, or a missing last part all give null.
        assertEquals("adlgaz-1-1001-5b", IDUnWrapper.wrapID(null, "1001"));
        assertEquals("1001", IDUnWrapper.unWrap("adlgaz-1-1001-5b"));
        assertNull(IDUnWrapper.unWrap("adlgaz-1-1001-5c"));
        assertNull(IDUnWrapper.unWrap("adlgaz-2-1001-5b"));
        assertNull(IDUnWrapper.unWrap("adlgaz-1-1001"));
    }

    @Test
    public void queryTranslatorWritesSql() throws Exception {
        GazConfig config = new GazConfig(new File("gazetteer").getAbsolutePath());
        Document doc = new Validator(config).validate(new StringReader(request(
            "<or><name-query operator=\"contains-phrase\" text=\"boulder creek\"/>"
            + "<class-query thesaurus=\"ADL Feature Type Thesaurus\" term=\"streams\"/></or>", "standard")));
        // A null system is enough for the name and class queries translated here.
        String sql = new QueryTranslator(config, null).translateQuery(doc.getDocumentElement());
        assertTrue(sql, sql.startsWith("SELECT holding_id FROM j_holding WHERE"));
        // The phrase becomes one vts_contains call with each word quoted, and the class term is
        // matched on jt.name.
        assertTrue(sql, sql.contains("vts_contains( all_text, '<PHRASE>(\"boulder\", \"creek\")')"));
        assertTrue(sql, sql.contains("jt.name = \"streams\""));
        // The two branches of the or are joined by OR on a line of its own.
        assertTrue(sql, sql.contains("\n  OR\n"));
        QueryTranslator withSystem = new QueryTranslator(config, frontend.system);
        String footprintOf = "<footprint-query operator=\"overlaps\"><identifier>%s</identifier></footprint-query>";
        // A footprint by identifier needs the system to fetch the box, which appears in HG_Box as
        // west, south, east, north.
        String footprint = withSystem.translateQuery(root(String.format(footprintOf, "adlgaz-1-1001-5b")));
        assertTrue(footprint, footprint.contains("ST_Overlaps( j_holding.footprint, HG_Box( -105.3,39.96,-105.18,40.09))"));
        // a bad checksum, a footprint of an unknown holding: an error, and the connection back in the pool
        for (String query : new String[] {"<identifier-query identifier=\"adlgaz-1-1001-5c\"/>",
                String.format(footprintOf, "adlgaz-1-1001-5c"), String.format(footprintOf, IDUnWrapper.wrapID(null, "1005"))}) {
            try {
                withSystem.translateQuery(root(query));
                fail(query);
            } catch (GazError e) {
                // Each failure must leave the gazbucket pool with no connection in use.
                assertEquals(0, frontend.system.getDatabase("gazbucket").getStatus().inUse);
            }
        }
    }

    @Test
    public void statementsTimeOut() throws Exception {
        // try-with-resources closes the connection whether or not the statement throws.
        try (Connection c = DriverManager.getConnection(GAZBUCKET)) {
            // The statement is wrapped with a limit of 100 and runs a five-second pg_sleep. It
            // must end in GazError with the time-out message rather than return a result.
            new CancelableStatement(c.createStatement(), 100).executeQuery("SELECT pg_sleep(5)");
            fail();
        } catch (GazError e) {
            assertEquals("Query timed out", e.getMessage());
        }
    }

    @Test
    public void destroyedPoolRefusesItsWaiters() throws Exception {
        final ConnectionPool pool = new ConnectionPool(GAZ99, "SELECT 1", 0, 1, 300000, 86400000, null);
        // The test holds this connection so that the waiter's reserveConnection has to block.
        Connection held = pool.reserveConnection();
        final Throwable[] thrown = new Throwable[1];
        Thread waiter = new Thread() {
            public void run() {
                try {
                    pool.reserveConnection();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        waiter.start();
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) Thread.sleep(10);
        pool.destroy();
        waiter.join();
        // The held connection goes back only after destroy and join, so it cannot satisfy the
        // waiter instead.
        pool.returnConnection(held);
        // The thrown value is the assertion message, so a failure shows what the waiter got, null
        // included.
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof GazError);
    }
}
