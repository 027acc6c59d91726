/*
 * Integration tests for the bucket99 query translator, query driver, vocabularies, log and
 * metadata driver, run against a local PostgreSQL gazetteer database. One translator and one JDBC
 * connection are opened for the whole class and closed after it. The helper ids() translates a
 * constraint to SQL, runs it and returns the identifiers as one space-separated string, so
 * expected results read like "1001 1002". The helper refused() returns the message of the
 * MiddlewareException that a refused constraint must raise. The expected identifiers depend on the
 * fixed gazetteer rows in that database.
 */
package edu.valvatra.adl.bucket99;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.valvatra.adl.examples.MiddlewareExample;
import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.Query;
import edu.valvatra.adl.middleware.ResultSet;
import edu.valvatra.adl.middleware.UnsupportedException;
import edu.valvatra.adl.reports.AccessReportValidator;
import edu.valvatra.adl.reports.BrowseReportValidator;
import edu.valvatra.adl.reports.BucketReportValidator;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class Bucket99Test {

    /**
     * The same database serves the translator and the direct execution of translated SQL.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/gazbucket?user=postgres";
    /**
     * Vocabulary names given to hierarchical constraints and compared with what getVocabularies
     * returns.
     */
    static final String FTT = "ADL Feature Type Thesaurus";
    static final String STATUS = "ADL Gazetteer Protocol place status terms";

    static PythonQueryTranslator translator;
    static Connection db;

    @BeforeClass
    public static void open() throws Exception {
        Properties p = new Properties();
        p.setProperty("url", URL);
        // The address is held under url, and query.database_url is given the text "@url" instead.
        p.setProperty("query.database_url", "@url");
        translator = PythonQueryTranslator.createTranslator(p);
        db = DriverManager.getConnection(URL);
    }

    @AfterClass
    public static void close() throws Exception {
        db.close();
    }

    /**
     * Wraps the constraint in a query on collection gaz with no original text and at most 10
     * results, runs the generated SQL, and joins the first column of each row, in row order, with
     * single spaces; no rows give the empty string.
     */
    static String ids(Query.Constraint c) throws Exception {
        java.sql.ResultSet rs = db.createStatement().executeQuery(
            translator.translate(new Query(new String[] {"gaz"}, c, null, 10)));
        List<String> ids = new ArrayList<String>();
        while (rs.next()) {
            ids.add(rs.getString(1));
        }
        return String.join(" ", ids);
    }

    /**
     * Text constraints on the name bucket with a null field, as all the helpers use.
     */
    static Query.Constraint name(String op, String text) {
        return new Query.TextualConstraint("gaz:name-query", null, op, text);
    }

    /**
     * Box arguments come in the order north, south, east, west.
     */
    static Query.Constraint box(String op, double n, double s, double e, double w) {
        return new Query.SpatialConstraint("gaz:footprint-query", null, op, n, s, e, w);
    }

    /**
     * A successful translation or any other exception fails the test; the return after fail is
     * there only for the compiler, since fail throws.
     */
    static String refused(Query.Constraint c) {
        try {
            ids(c);
        } catch (MiddlewareException e) {
            return e.getMessage();
        } catch (Exception e) {
            fail(e.toString());
        }
        fail("translated");
        return null;
    }

    @Test
    public void queryDriverRunsAQueryEndToEnd() throws Exception {
        File conf = new File("gazetteer/conf");
        File log = new File(conf, "bucket99-query.log");
        // The line count before the query lets the test expect exactly one new log line; with no
        // log file yet the count starts at zero.
        long logged = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        QueryDriver driver = QueryDriver.createDriver(conf, "gaz");
        Query q = new Query(new String[] {"gaz"}, name("contains-any-words", "boulder"), "boulder", 10);
        ResultSet set = new ResultSet(q);
        MiddlewareExample.Accumulator a = new MiddlewareExample.Accumulator(set, 10, 60000, true);
        // The thread is registered with the accumulator as a source and is only started through
        // a.start().
        a.addSource(driver.createQueryThread("gaz", q, a));
        a.start();
        set.waitForCompletion();
        assertEquals(null, set.getException());
        assertEquals(2, set.getTotalResultCount());
        assertEquals("gaz", set.getResult(0).getCollection());
        assertEquals("1001", set.getResult(0).getIdentifier());
        assertEquals("1002", set.getResult(1).getIdentifier());
        // Each of the three views must satisfy its report validator, and any XmlException fails
        // the test.
        new AccessReportValidator().validate(new StringReader(set.getResult(1).getAccessView()));
        new BrowseReportValidator().validate(new StringReader(set.getResult(1).getBrowseView()));
        new BucketReportValidator().validate(new StringReader(set.getResult(1).getBucketView()));
        assertTrue(set.getResult(1).getBucketView().contains("<name>Boulder Creek</name>"));
        // the thread logs after handing on its last result
        for (int i = 0; i < 100 && driver.getActiveThreads().length > 0; i++) {
            Thread.sleep(20);
        }
        // The loop above waits at most 100 × 20 ms, about 2 seconds, for the active threads to
        // drop to zero before the log is read.
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(logged + 1, lines.size());
        // The new line carries the operation, the thread class and the collection as fields
        // separated by |.
        assertTrue(lines.get(lines.size() - 1).contains("|query|edu.valvatra.adl.bucket99.QueryThread|gaz|"));
        // The pool is expected to hold one connection while the driver lives and none after
        // destroy.
        assertEquals(1, driver.getPoolStatus().current);
        try {
            // An unknown operator is refused when the thread is created, even though the query has
            // no collections.
            driver.createQueryThread("gaz", new Query(null, name("sounds-like", "x"), null, 1), a);
            fail();
        } catch (MiddlewareException e) {
            assertTrue(e.getMessage().contains("unknown operator 'sounds-like'"));
        }
        driver.destroy();
        assertEquals(0, driver.getPoolStatus().current);
        assertEquals(0, driver.getActiveThreads().length);
    }

    @Test
    public void textQueriesIgnoreCaseForEachOperator() throws Exception {
        // Matching ignores case, and one matching word out of two is enough for
        // contains-any-words.
        assertEquals("1001 1002", ids(name("contains-any-words", "BOULDER nowhere")));
        assertEquals("1002", ids(name("contains-all-words", "creek boulder")));
        assertEquals("", ids(name("contains-all-words", "boulder colorado")));
        // The doubled space and the mixed case still match the phrase, while the reversed word
        // order in the next case does not.
        assertEquals("1003", ids(name("contains-phrase", "state  OF colorado")));
        assertEquals("", ids(name("contains-phrase", "colorado state")));
        assertEquals("1001", ids(name("equals", "boulder city")));
        // ? and * act as wildcards here, while the _ in the next case is taken literally, since
        // "boulder city" alone does match 1001.
        assertEquals("1001 1002", ids(name("matches-pattern", "b?ulder*")));
        assertEquals("", ids(name("matches-pattern", "boulder_city")));
        // Quotes and parentheses in the words find nothing and do not break the SQL.
        assertEquals("", ids(name("contains-any-words", "o'brien (x)")));
        // The taxonomic bucket compares text with feature type terms, ignoring case.
        assertEquals("1002", ids(new Query.TextualConstraint("gaz:taxonomic-query", null, "equals", "Streams")));
        // a place status term is not a feature type
        assertEquals("", ids(new Query.TextualConstraint("gaz:taxonomic-query", null, "equals", "current")));
    }

    @Test
    public void termQueriesTakeNarrowerTerms() throws Exception {
        // "populated places" finds 1001, which booleanQueriesCombine also finds under the narrower
        // term "cities".
        Query.Constraint broad = new Query.HierarchicalConstraint("gaz:class-query", null, "is-a", "populated places", FTT);
        assertEquals("1001", ids(broad));
        assertEquals("1004", ids(new Query.HierarchicalConstraint("gaz:place-status-query", null, "is-a", "former", STATUS)));
        // Unknown terms, vocabularies and operators are each refused with a message naming them.
        assertTrue(refused(new Query.HierarchicalConstraint("gaz:class-query", null, "is-a", "towns", FTT))
            .contains("unknown term 'towns'"));
        assertTrue(refused(new Query.HierarchicalConstraint("gaz:class-query", null, "is-a", "cities", "Other"))
            .contains("unknown vocabulary 'Other'"));
        assertTrue(refused(new Query.HierarchicalConstraint("gaz:class-query", null, "is-part-of", "cities", FTT))
            .contains("unknown operator 'is-part-of'"));
    }

    @Test
    public void identifierCodeAndRelationshipQueries() throws Exception {
        assertEquals("1002", ids(new Query.IdentificationConstraint("gaz:identifier-query", null, "matches",
            "adlgaz-1-1002-68", "ADL Gazetteer external identifier")));
        // The code comes first and the namespace second; the swapped pair in the next line finds
        // nothing.
        assertEquals("1003", ids(new Query.IdentificationConstraint("gaz:code-query", null, "matches", "08", "FIPS")));
        assertEquals("", ids(new Query.IdentificationConstraint("gaz:code-query", null, "matches", "FIPS", "08")));
        // The target is written as collection:identifier.
        assertEquals("1001 1002", ids(new Query.RelationalConstraint("gaz:relationship-query", null, "part of", "gaz:1003")));
        assertTrue(refused(new Query.RelationalConstraint("gaz:relationship-query", null, "part of", "gaz:x'"))
            .contains("invalid relationship target"));
    }

    @Test
    public void footprintQueriesOnTheBoundingBox() throws Exception {
        // Each footprint operator compares the box with the bounding box of each place.
        assertEquals("1003", ids(box("contains", 40.2, 39.9, -104.9, -105.6)));
        assertEquals("1001 1004", ids(box("is-contained-in", 40.1, 39.9, -105.1, -105.4)));
        assertEquals("1001 1002 1003", ids(box("overlaps", 40.05, 40.0, -105.0, -105.2)));
        // The refusal names both the operator and the bucket.
        assertTrue(refused(box("touches", 1, 0, 1, 0)).contains("unknown operator 'touches' in gaz:footprint-query"));
    }

    @Test
    public void booleanQueriesCombine() throws Exception {
        Query.Constraint boulder = name("contains-any-words", "boulder");
        Query.Constraint city = new Query.HierarchicalConstraint("gaz:class-query", null, "is-a", "cities", FTT);
        Query.Constraint state = new Query.HierarchicalConstraint("gaz:class-query", null, "is-a", "states", FTT);
        // Operator 0 is BooleanConstraint.AND and 1 is OR, so boulder AND cities gives 1001 while
        // boulder OR states gives 1001 1002 1003; 2 is neither and is refused.
        assertEquals("1001", ids(new Query.BooleanConstraint(0, new Query.Constraint[] {boulder, city})));
        assertEquals("1001 1002 1003",
            ids(new Query.BooleanConstraint(1, new Query.Constraint[] {boulder, state})));
        assertTrue(refused(new Query.BooleanConstraint(2, new Query.Constraint[] {boulder}))
            .contains("unknown boolean operator 2"));
        // A bucket the translator does not handle is refused as unsupported.
        assertTrue(refused(new Query.TextualConstraint("gaz:sounds-query", null, "equals", "x"))
            .contains("unsupported bucket gaz:sounds-query"));
    }

    @Test
    public void vocabulariesComeFromTheDatabase() throws Exception {
        // The vocabularies come back in a fixed order, with the feature types first and the place
        // status terms second.
        Vocabulary[] v = translator.getVocabularies();
        assertEquals(FTT, v[0].getName());
        assertEquals("gaz:class-query", v[0].getBucket());
        assertEquals(STATUS, v[1].getName());
        assertTrue(v[0].isValidTerm("streams"));
        assertFalse(v[0].isValidTerm("current"));
        // translateTerm maps a term to its Integer code in the database.
        assertEquals(Integer.valueOf(12), v[1].translateTerm("former"));
        try {
            // Reading the vocabularies from a database that does not exist fails with
            // InternalErrorException.
            PythonQueryTranslator.createTranslator(new Properties(), "jdbc:postgresql://127.0.0.1:5432/nodb?user=postgres");
            fail();
        } catch (InternalErrorException e) {
            assertTrue(e.getMessage().contains("error reading vocabularies"));
        }
    }

    @Test
    public void logEncodesSeparators() throws Exception {
        File f = File.createTempFile("bucket99", ".log");
        Log log = Log.openLog(f.getPath());
        log.log("query", "C", new String[] {"a|b", "50%!", "x\ny", null});
        log.close();
        String line = Files.readAllLines(f.toPath()).get(0);
        // Each field, including the empty one given for null, is followed by |; the characters |,
        // %, ! and newline are percent-encoded as %7C, %25, %21 and %0A.
        assertTrue(line.matches("!\\d+\\|query\\|C\\|a%7Cb\\|50%25%21\\|x%0Ay\\|\\|"));
        f.delete();
    }

    @Test
    public void metadataDriverRefusesUnknownServicesAndHoldings() throws Exception {
        Properties p = new Properties();
        p.setProperty("metadata.database_url", URL);
        // The metadata driver is built from properties that carry only its database address.
        MetadataDriver m = MetadataDriver.createDriverInternal(p);
        assertEquals("<ADL-browse-report><identifier>gaz:1003</identifier></ADL-browse-report>",
            m.performMetadataService("adl:browse", "gaz", "1003"));
        try {
            m.performMetadataService("adl:thumbnail", "gaz", "1003");
            fail();
        } catch (UnsupportedException e) {
            assertTrue(e.getMessage().contains("adl:thumbnail"));
        }
        // Both a missing numeric identifier and a non-numeric one are reported as an unknown
        // holding.
        for (String id : new String[] {"9999", "x"}) {
            try {
                m.performMetadataService("adl:access", "gaz", id);
                fail();
            } catch (InternalErrorException e) {
                assertTrue(e.getMessage().contains("unknown holding gaz:" + id));
            }
        }
        m.destroy();
    }
}
