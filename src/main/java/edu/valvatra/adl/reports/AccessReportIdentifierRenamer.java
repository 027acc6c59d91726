package edu.valvatra.adl.reports;

import java.io.FileReader;
import java.io.IOException;

/** This class renames the collection part of an identifier found in the
 *  identifier element of an ADL-access report.
 *
 */

public final class AccessReportIdentifierRenamer {

    // There are only class methods.
    private AccessReportIdentifierRenamer() {
    }

    /** Renames the collection part of an ADL identifier.
     *
     *  @param  report the access report
     *  @param oldColl the identifier part to rename
     *  @param newColl the new identifier part to use
     *  @return the access report with the identifier collection part renamed
     */

    public static String renameIdentifier (String report, String oldColl,
                                           String newColl) {
        // Only the first identifier element is examined; later ones are left as they are.
        int startPos = report.indexOf("<identifier");
        if (startPos < 0) return report;
        // The search for '>' starts past the 11 characters of "<identifier" and then steps one
        // past it, so startPos is the first content character. With no '>', indexOf gives -1 and
        // the sum is 0.
        startPos = report.indexOf('>', startPos+11) + 1;
        if (startPos <= 0) return report;
        int endPos = report.indexOf("</identifier", startPos);
        if (endPos < 0) return report;
        // The colon must fall inside this element's content, before the closing tag.
        int colPos = report.indexOf(':', startPos);
        if (colPos < 0 || colPos >= endPos) return report;
        // The collection part must be exactly as long as oldColl, so oldColl "ab" does not match
        // content "abc:7". Content "ab:7" gives colPos - startPos = 2.
        if (colPos - startPos != oldColl.length()) return report;
        if (!report.regionMatches(startPos, oldColl, 0, oldColl.length())) {
            return report;
        }
        // Only newColl is escaped. The colon and the local part are kept verbatim, and every
        // mismatch above returns the report unchanged.
        return report.substring(0, startPos) + encode(newColl) +
            report.substring(colPos);
    }

    /** Substitutes the predefined XML entities for characters having
     *  special meanings within XML.
     */

    private static String encode (String string) {
        // Only &, < and > are replaced; quotes pass through, which is enough inside element
        // content.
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
     *    java AccessReportIdentifierRenamer file from-collection to-collection
     */

    public static void main (String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java edu.valvatra.adl.reports." +
                "AccessReportIdentifierRenamer");
            System.err.println("    file from-collection to-collection");
            System.exit(1);
        }
        FileReader reader = new FileReader(args[0]);
        StringBuffer file = new StringBuffer();
        char[] buf = new char[1024];
        int readcount;
        // read returns -1 at end of stream; any other count, even 0, is appended.
        while ((readcount = reader.read(buf)) >= 0) {
            file.append(buf, 0, readcount);
        }
        reader.close();
        new AccessReportIdentifierRenamer();
        System.out.print(renameIdentifier(file.toString(), args[1], args[2]));
    }

} // End AccessReportIdentifierRenamer.
