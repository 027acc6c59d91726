package edu.valvatra.adl.reports;

import java.io.FileReader;
import java.io.IOException;

/** This class renames the collection part of an identifier embedded in an
 *  ADL browse report.
 *
 *  The class exports the function 'renameIdentifier' with the following signature:
 *
 *  <p> <b>public static</b> String <b>renameIdentifier</b>(String <i>report</i>, String <i>oldColl</i>, String <i>newColl</i>) </p>
 *
 *  which renames the collection part <i>oldColl</i> to <i>newColl</i> and returns the changed report.
 */

public final class BrowseReportIdentifierRenamer {

    // There are only class methods.
    private BrowseReportIdentifierRenamer () {
    }

    /** Renames the collection part from <i>oldColl</i> to <i>newColl</i> of
     *  an identifier embedded in ADL browse report <i>report</i>.
     */

    public static String renameIdentifier (String report, String oldColl,
                                           String newColl) {
        // Only the first identifier element in the report is considered.
        int startPos = report.indexOf("<identifier");
        if (startPos < 0) return report;
        // The '>' that ends the start tag is searched for after the 11-character "<identifier",
        // and content begins one past it. If there is no '>', -1 + 1 gives 0, which the next test
        // rejects.
        startPos = report.indexOf('>', startPos + 11) + 1;
        if (startPos <= 0) return report;
        int endPos = report.indexOf("</identifier", startPos);
        if (endPos < 0) return report;
        int colPos = report.indexOf(':', startPos);
        // A colon found after the closing tag belongs to other text, not to this identifier.
        if (colPos < 0 || colPos >= endPos) return report;
        // The length test rules out prefixes: oldColl "ab" against "abc:1" gives 3 != 2 and leaves
        // the report alone.
        if (colPos - startPos != oldColl.length()) return report;
        if (!report.regionMatches(startPos, oldColl, 0, oldColl.length())) {
            return report;
        }
        // The colon and everything after it are copied unchanged; only the escaped newColl takes
        // the old collection's place.
        return report.substring(0, startPos) + encode(newColl) +
            report.substring(colPos);
    }

    /** Substitutes the predefined XML entities for characters having
     *  special meanings within XML.
     */

    private static String encode (String string) {
        // Only the three characters below are escaped, which covers element content; quotes are
        // left as they are.
        StringBuffer buf = new StringBuffer(string.length());
        char c;
        for (int idx = 0; idx < string.length(); idx++) {
            switch (c = string.charAt(idx)) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /** Test driver.
     *
     *  Usage:
     *    java BrowseReportIdentifierRenamer file from-collection to-collection
     */

    public static void main (String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java edu.valvatra.adl.reports." +
                               "BrowseReportIdentifierRenamer");
            System.err.println("    file from-collection to-collection");
            System.exit(1);
        }
        FileReader reader = new FileReader(args[0]);
        StringBuffer file = new StringBuffer();
        char[] buf = new char[1024];
        int readcount;
        // The loop ends only on -1 from read, so a zero-length read simply repeats.
        while ((readcount = reader.read(buf)) >= 0) {
            file.append(buf, 0, readcount);
        }
        reader.close();
        new BrowseReportIdentifierRenamer();
        System.out.print(renameIdentifier(file.toString(), args[1], args[2]));
    }

} // End BrowseReportIdentifierRenamer.
