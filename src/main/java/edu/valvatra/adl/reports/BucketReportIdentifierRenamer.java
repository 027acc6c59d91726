package edu.valvatra.adl.reports;

import java.io.FileReader;
import java.io.IOException;

/** This class renames the collection part of an identifier found in the
 *  identifier element of an ADL bucket report.
 *
 */

public final class BucketReportIdentifierRenamer {

    // There are only class methods.
    private BucketReportIdentifierRenamer() {
    }

    /** Renames the collection part of an ADL identifier.
     *
     *  @param  report the bucket report
     *  @param oldColl the identifier part to rename
     *  @param newColl the new identifier part to use
     *  @return the bucket report with the identifier collection part renamed
     */

    public static String renameIdentifier (String report, String oldColl,
                                           String newColl) {
        // Only the first identifier element is inspected.
        int startPos = report.indexOf("<identifier");
        if (startPos < 0) return report;
        // The 11 characters of "<identifier" are skipped before looking for '>', and content
        // starts one past it. When '>' is absent the sum is 0, which the next line rejects.
        startPos = report.indexOf('>', startPos+11) + 1;
        if (startPos <= 0) return report;
        int endPos = report.indexOf("</identifier", startPos);
        if (endPos < 0) return report;
        int colPos = report.indexOf(':', startPos);
        // The colon has to lie in this element's content, not after its closing tag.
        if (colPos < 0 || colPos >= endPos) return report;
        // An exact length match keeps oldColl "ab" from matching the longer part of "abc:9";
        // "ab:9" gives 2 == 2.
        if (colPos - startPos != oldColl.length()) return report;
        if (!report.regionMatches(startPos, oldColl, 0, oldColl.length())) {
            return report;
        }
        // Any mismatch above returns the report unchanged. Here only the escaped newColl replaces
        // the collection part, and the colon onward is kept.
        return report.substring(0, startPos) + encode(newColl) +
            report.substring(colPos);
    }

    /** Substitutes the predefined XML entities for characters having
     *  special meanings within XML.
     */

    private static String encode (String string) {
        // Escapes &, < and > only, which is enough for element content.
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
     *    java BucketReportIdentifierRenamer file from-collection to-collection
     */

    public static void main (String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java edu.valvatra.adl.reports." +
                "BucketReportIdentifierRenamer");
            System.err.println("    file from-collection to-collection");
            System.exit(1);
        }
        FileReader reader = new FileReader(args[0]);
        StringBuffer file = new StringBuffer();
        char[] buf = new char[1024];
        int readcount;
        // Reading stops only when read returns -1.
        while ((readcount = reader.read(buf)) >= 0) {
            file.append(buf, 0, readcount);
        }
        reader.close();
        new BucketReportIdentifierRenamer();
        System.out.print(renameIdentifier(file.toString(), args[1], args[2]));
    }

} // End BucketReportIdentifierRenamer.
