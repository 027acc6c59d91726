/*
 * Checks three middleware pieces on their own: Version.parse and its error messages, the XmlUtils
 * string helpers, and the ResultSet life cycle. That life cycle runs from registering under a
 * fresh id, through adding results, reading ranges and completing, to releasing.
 */
package edu.valvatra.adl.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MiddlewareTest {

    static Query query() {
        return new Query(new String[] {"gaz"}, null, "q", 10);
    }

    static Result result(String id) {
        return new Result("gaz", id, "a", "b", "c");
    }

    @Test
    public void versionParsesAndRejects() throws Exception {
        assertEquals("2.2.1", Version.parse("2.2.1").toString());
        // A doubled dot is read as one, so "2..3.1" comes back as "2.3.1". Two parts, four parts,
        // a negative, a letter or an empty string are refused.
        assertEquals("2.3.1", Version.parse("2..3.1").toString());
        assertEquals("0.0.0", Version.parse("0.0.0").toString());
        for (String bad : new String[] {"2.2.-1", "2.2", "2.2.1.1", "2.x.1", ""}) {
            try {
                Version.parse(bad);
                fail(bad);
            } catch (InternalErrorException e) {
                // Every rejection message starts with the class name and ".parse" in brackets.
                assertTrue(e.getMessage().startsWith("[" + Version.class.getName() + ".parse]"));
            }
        }
    }

    @Test
    public void xmlUtilsCleanDeclarationsAndProlog() {
        assertEquals("<?xml version=\"1.0\" ?><a/>",
            XmlUtils.removeEncodingDeclaration("<?xml version=\"1.0\" encoding='UTF-8'?><a/>"));
        String noEncoding = "<?xml version=\"1.0\"?><a/>";
        // With no encoding declared, or with an unquoted encoding value, the input string itself
        // is returned, not a copy.
        assertSame(noEncoding, XmlUtils.removeEncodingDeclaration(noEncoding));
        String broken = "<?xml version=\"1.0\" encoding=UTF-8?><a/>";
        assertSame(broken, XmlUtils.removeEncodingDeclaration(broken));
        assertEquals("<a/>", XmlUtils.removeEncodingDeclaration("<a/>"));
        // The declaration and the comment ahead of the named root are dropped. When the root name
        // does not match, or is null, the string comes back unchanged.
        assertEquals("<r><x/></r>", XmlUtils.removeProlog("<?xml version=\"1.0\"?><!-- c --><r><x/></r>", "r"));
        assertEquals("<q/>", XmlUtils.removeProlog("<q/>", "r"));
        assertEquals("<q/>", XmlUtils.removeProlog("<q/>", null));
    }

    @Test
    public void resultSetIdsRangesAndCompletion() {
        ResultSet a = new ResultSet(query());
        ResultSet b = new ResultSet(query());
        assertNotEquals(a.getID(), b.getID());
        // Each new ResultSet is found by its id until release.
        assertSame(a, ResultSet.getInstance(a.getID()));
        a.addResults(new Result[] {result("1"), result("2"), result("3")});
        // The end index is excluded: (1, 3) starts at "2", and (3, 3) is empty.
        assertEquals("2", a.getResults(1, 3)[0].getIdentifier());
        assertEquals(0, a.getResults(3, 3).length);
        // A negative start, an end past the three results, or a start after the end each throw.
        for (int[] r : new int[][] {{-1, 1}, {0, 4}, {2, 1}}) {
            try {
                a.getResults(r[0], r[1]);
                fail();
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        try {
            // A total of 2 is below the three results already held, so it is refused; 5 is
            // accepted and later reported as the total.
            a.setComplete(2, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        a.setComplete(5, null);
        a.waitForCompletion();
        assertEquals(5, a.getTotalResultCount());
        try {
            // Once the set is complete, no further result can be added.
            a.addResult(result("4"));
            fail();
        } catch (IllegalStateException e) {
        }
        a.release();
        assertNull(ResultSet.getInstance(a.getID()));
    }
}
