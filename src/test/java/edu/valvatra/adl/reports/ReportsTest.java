/*
 * Tests the report XML tools: the access, browse and bucket validators, the table-driven
 * ValidatingXmlParser on a hand-made XmlDtd, the identifier renamers and BrowseReportParser. It
 * also runs DtdTableGenerator and compares its output with the committed AccessReportDtd.java.
 * Rejections are checked through fails, which runs an XmlHandlerCheck lambda and returns the
 * XmlException message, so each case asserts only a fragment of that message.
 */
package edu.valvatra.adl.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;

public class ReportsTest {

    /**
     * The %s fills the download length, so one template covers valid, negative and non-numeric
     * lengths.
     */
    static final String ACCESS = "<ADL-access-report><identifier>gaz:1</identifier><title>Boulder</title>"
        + "<access-option><description>d</description><download><url>u</url><length>%s</length></download>"
        + "</access-option></ADL-access-report>";

    /**
     * There are two images. The first has width, height and a KB transfer size; the second has
     * only a format and a plain size, so the parser test can check the defaults.
     */
    static final String BROWSE = "<ADL-browse-report><identifier>gaz:1</identifier>"
        + "<image><url>a.png</url><width>10</width><height>20</height><transfer-size unit=\"KB\">3</transfer-size></image>"
        + "<image><url>b.png</url><format>png</format><transfer-size>7</transfer-size></image>"
        + "</ADL-browse-report>";

    static String fails(XmlHandlerCheck check, String doc) {
        try {
            check.run(doc);
        } catch (XmlException e) {
            return e.getMessage();
        }
        fail("accepted: " + doc);
        // fail always throws; the return is there only so the method compiles.
        return null;
    }

    /**
     * The checks throw the checked XmlException, which the standard functional interfaces do not
     * allow, hence this interface.
     */
    interface XmlHandlerCheck {
        void run(String doc) throws XmlException;
    }

    @Test
    public void accessValidatorChecksStructureAndTokens() throws Exception {
        AccessReportValidator v = new AccessReportValidator();
        XmlHandlerCheck check = doc -> v.validate(new StringReader(doc));
        v.validate(new StringReader(String.format(ACCESS, "12")));
        assertTrue(fails(check, String.format(ACCESS, "-1")).contains("invalid length: -1"));
        assertTrue(fails(check, String.format(ACCESS, "x")).contains("invalid length"));
        // An identifier needs text both before and after its colon, and the bad form is quoted in
        // the message.
        for (String id : new String[] {"gaz", ":1", "gaz:"}) {
            assertTrue(fails(check, String.format(ACCESS, "1").replace("gaz:1", id))
                .contains("invalid ADL identifier: " + id));
        }
        // The identifier must come before the title.
        assertTrue(fails(check, "<ADL-access-report><title>t</title><identifier>a:b</identifier></ADL-access-report>")
            .contains("not allowed"));
        assertTrue(fails(check, "<ADL-access-report><identifier>a:b</identifier><title>t</title><x/></ADL-access-report>")
            .contains("unknown element x"));
        // the validator is reusable after a failure
        v.validate(new StringReader(String.format(ACCESS, "0")));
    }

    @Test
    public void browseValidatorChecksNumbers() throws Exception {
        BrowseReportValidator v = new BrowseReportValidator();
        XmlHandlerCheck check = doc -> v.validate(new StringReader(doc));
        v.validate(new StringReader(BROWSE));
        assertTrue(fails(check, BROWSE.replace(">10<", ">ten<")).contains("invalid image width: ten"));
        assertTrue(fails(check, BROWSE.replace(">20<", ">-2<")).contains("invalid image height"));
        assertTrue(fails(check, BROWSE.replace(">7<", "><")).contains("invalid image transfer size"));
        assertTrue(fails(check, BROWSE.replace("gaz:1", "gaz1")).contains("invalid ADL identifier"));
        // MB is refused as a unit value.
        assertTrue(fails(check, BROWSE.replace("unit=\"KB\"", "unit=\"MB\"")).contains("invalid value"));
        // height needs width before it
        assertTrue(fails(check, BROWSE.replace("<width>10</width>", "")).contains("not allowed"));
    }

    @Test
    public void bucketValidatorChecksCoordinatesAndTerms() throws Exception {
        BucketReportValidator v = new BucketReportValidator();
        XmlHandlerCheck check = doc -> v.validate(new StringReader(doc));
        String ok = "<ADL-bucket-report><identifier>gaz:1</identifier><bounding-box><north>40.1</north>"
            + "<south>39.9</south><east>-105</east><west>-105.3</west></bounding-box><name>Boulder</name>"
            + "<term vocabulary=\"v\">cities</term></ADL-bucket-report>";
        v.validate(new StringReader(ok));
        assertTrue(fails(check, ok.replace("40.1", "N40")).contains("invalid coordinate: N40"));
        // The vocabulary attribute of term is required.
        assertTrue(fails(check, ok.replace(" vocabulary=\"v\"", "")).contains("missing attribute term.vocabulary"));
        // Dropping south breaks the fixed order of the bounding-box children.
        assertTrue(fails(check, ok.replace("<south>39.9</south>", "")).contains("not allowed"));
    }

    /** A hand-made table: root (a, b?) with a required attribute and a default one. */
    static XmlDtd smallDtd() {
        // The element names map to codes 0, 1 and 2, which are also the column positions in the
        // table below.
        Hashtable codes = new Hashtable();
        codes.put("a", 0);
        codes.put("b", 1);
        codes.put("root", 2);
        Hashtable kinds = new Hashtable();
        // kinds lists the allowed values of root.kind; both x and y map to "x".
        kinds.put("x", "x");
        kinds.put("y", "x");
        XmlDtd.Element[] elements = {
            new XmlDtd.Element("a", 1, true, false, new XmlDtd.Attribute[0]),
            new XmlDtd.Element("b", 4, false, false, new XmlDtd.Attribute[0]),
            new XmlDtd.Element("root", 2, false, false, new XmlDtd.Attribute[] {
                new XmlDtd.Attribute("id", true, null, null),
                new XmlDtd.Attribute("kind", false, kinds, "x")})
        };
        byte n = XmlDtd.NOT_ALLOWED;
        // Each row is a parser state and each column an element code; NOT_ALLOWED marks an element
        // that may not appear in that state.
        byte[][] table = {
            {n, n, 1}, {n, n, n},          // document
            {1, n, n}, {n, 0, n},          // root: a, then any number of b
            {n, 1, n}, {n, n, n}           // b: b (nesting)
        };
        // There is one flag per table row. The row for root before its a is false, so "<root
        // id='1'></root>" fails as ended before its content.
        return new XmlDtd(elements, codes, table, new boolean[] {false, true, false, true, true, true});
    }

    @Test
    public void parserWalksTheTable() throws Exception {
        final StringBuffer seen = new StringBuffer();
        XmlHandler h = new XmlHandler() {
            public void startElement(int code, String[] values) {
                seen.append("<" + code + (values.length > 0 ? values[0] + "," + values[1] : ""));
            }
            public void endElement(int code) {
                seen.append(">" + code);
            }
            public void characters(char[] c, int s, int l) {
                seen.append(new String(c, s, l).trim());
            }
        };
        // The same parser is reused for every case below, including after failures.
        ValidatingXmlParser p = new ValidatingXmlParser(smallDtd(), 4, h);
        p.parse(new StringReader("<root id='7'><a>t</a><b/><b><b/></b></root>"));
        // Traced: "<2" opens root with id 7 and the default kind x, and "<0t>0" is a with its
        // text. Then "<1>1" is the empty b, "<1<1>1>1" the nested pair, and ">2" closes root.
        assertEquals("<27,x<0t>0<1>1<1<1>1>1>2", seen.toString());
        XmlHandlerCheck check = doc -> p.parse(new StringReader(doc));
        // A b before the required a is refused.
        assertTrue(fails(check, "<root id='1'><b/></root>").contains("element b not allowed"));
        assertTrue(fails(check, "<root id='1'></root>").contains("root ended before its content"));
        assertTrue(fails(check, "<root id='1'><a/><c/></root>").contains("unknown element c"));
        assertTrue(fails(check, "<root><a/></root>").contains("missing attribute root.id"));
        assertTrue(fails(check, "<root id='1' kind='z'><a/></root>").contains("invalid value of root.kind"));
        assertTrue(fails(check, "<root id='1' size='2'><a/></root>").contains("unknown attribute root.size"));
        assertTrue(fails(check, "<root id='1'>text<a/></root>").contains("text not allowed in element root"));
        // Three levels of b inside root are refused as too deep, while two levels passed above.
        assertTrue(fails(check, "<root id='1'><a/><b><b><b/></b></b></root>").contains("nested too deep"));
        // A document cut off inside a is a parse error.
        assertTrue(fails(check, "<root id='1'><a>").contains("parse error"));
        seen.setLength(0);
        p.parse(new StringReader("<root id='1' kind='y'><a/></root>"));
        // The value y is accepted because it is a key in kinds, and the handler receives it as
        // written, not as the "x" it maps to.
        assertEquals("<21,y<0>0>2", seen.toString());
    }

    @Test
    public void renamersRenameOnlyAMatchingCollection() {
        String access = String.format(ACCESS, "1");
        assertEquals(access.replace("gaz:1", "new&amp;gaz:1"),
            AccessReportIdentifierRenamer.renameIdentifier(access, "gaz", "new&gaz"));
        // Only an exact collection name before the colon is renamed, so "ga" and "gazz" leave the
        // report unchanged.
        assertEquals(access, AccessReportIdentifierRenamer.renameIdentifier(access, "ga", "x"));
        assertEquals(access, AccessReportIdentifierRenamer.renameIdentifier(access, "gazz", "x"));
        assertEquals(BROWSE.replace("gaz:1", "g2:1"), BrowseReportIdentifierRenamer.renameIdentifier(BROWSE, "gaz", "g2"));
        String bucket = "<ADL-bucket-report><identifier>gaz7</identifier><name>a:b</name></ADL-bucket-report>";
        // the colon after the identifier's end tag is not the identifier's
        assertEquals(bucket, BucketReportIdentifierRenamer.renameIdentifier(bucket, "gaz7</identifier><name>a", "x"));
        // The part before the colon inside the identifier is renamed; a report with no identifier
        // element comes back unchanged.
        assertEquals(bucket.replace("gaz7", "g:7"),
            BucketReportIdentifierRenamer.renameIdentifier(bucket.replace("gaz7", "gaz:7"), "gaz", "g"));
        assertEquals("<x/>", BucketReportIdentifierRenamer.renameIdentifier("<x/>", "gaz", "g"));
    }

    @Test
    public void browseParserReadsImages() throws Exception {
        BrowseReportParser parser = new BrowseReportParser();
        // Line breaks and spaces are inserted between elements to check that they are skipped.
        BrowseReportParser.BrowseRepresentation[] images = parser.parse(new StringReader(BROWSE.replace("><", ">\n  <")));
        assertEquals(2, images.length);
        BrowseReportParser.BrowseImage a = (BrowseReportParser.BrowseImage) images[0];
        BrowseReportParser.BrowseImage b = (BrowseReportParser.BrowseImage) images[1];
        assertEquals("a.png", a.url);
        assertEquals(10, a.width);
        assertEquals(20, a.height);
        // 3 KB becomes 3 * 1024 = 3072. The second image's size has no unit and stays 7, and its
        // missing width reads as -1.
        assertEquals(3072, a.transferSize);
        assertEquals(null, a.format);
        assertEquals("png", b.format);
        assertEquals(-1, b.width);
        assertEquals(7, b.transferSize);
        try {
            parser.parse(new StringReader(BROWSE.replace(">10<", ">-1<")));
            fail();
        } catch (XmlException e) {
            assertTrue(e.getMessage().contains("invalid image width"));
        }
        // A report with no image elements gives an empty array, not null.
        assertEquals(0, parser.parse(new StringReader("<ADL-browse-report><identifier>a:b</identifier></ADL-browse-report>")).length);
    }

    @Test
    public void generatorRemakesTheCommittedTables() throws Exception {
        String dir = "src/main/java/edu/valvatra/adl/reports/";
        Locale locale = Locale.getDefault();
        // a locale whose minus sign is not ASCII
        Locale.setDefault(Locale.forLanguageTag("sv"));
        // The generator reads the committed DTD and writes AccessReportDtd.java into the working
        // directory.
        DtdTableGenerator.main(new String[] {dir + "access-report.dtd", "edu.valvatra.adl.reports", "AccessReportDtd"});
        // The default locale is put back before the comparison.
        Locale.setDefault(locale);
        File made = new File("AccessReportDtd.java");
        try {
            // The two files must match byte for byte, and the generated copy is deleted whatever
            // the outcome.
            assertArrayEquals(Files.readAllBytes(new File(dir + "AccessReportDtd.java").toPath()),
                Files.readAllBytes(made.toPath()));
        } finally {
            made.delete();
        }
    }
}
