package edu.valvatra.adl.middleware;

/**
 * Contains methods for cleaning up XML documents.
 */
public final class XmlUtils {

    /**
     * Private constructor to prevent object instantiation.
     */
    private XmlUtils() {
    }


    /**
     * Removes the encoding in XML declaration lines.
     * @param doc the XML document.
     * @return the XML document with encoding removed in XML declaration lines.
     */
    public static String removeEncodingDeclaration(String doc) {
        int i;
        int start;

        i = 0;

        // <?xml
        if ((i = expectToken(doc, i, "<?xml")) < 0) {
            return doc;
        }
        i = skipWhitespace(doc, i);

        // version
        if ((i = expectToken(doc, i, "version")) < 0) {
            return doc;
        }
        i = skipWhitespace(doc, i);

        // =
        if ((i = expectToken(doc, i, "=")) < 0) {
            return doc;
        }
        i = skipWhitespace(doc, i);

        // 1.0, 1.1, etc.
        if ((i = expectQuotedString(doc, i)) < 0) {
            return doc;
        }
        i = skipWhitespace(doc, i);

        // encoding (optional)
        start = i;
        // expectToken() returns -1 when "encoding" is absent, which is how this test detects a
        // declaration without one. Example: <?xml version="1.0" encoding="UTF-8"?> becomes <?xml
        // version="1.0" ?>. The space before encoding is kept, as is anything after the quoted
        // value.
        if ((i = expectToken(doc, i, "encoding")) > start) {
            i = skipWhitespace(doc, i);

            // =
            if ((i = expectToken(doc, i, "=")) < 0) {
                // A malformed encoding attribute leaves the whole document as it was.
                return doc;
            }
            i = skipWhitespace(doc, i);

            // UTF-8, ISO-8859-1, etc.
            if ((i = expectQuotedString(doc, i)) < 0) {
                return doc;
            }

            // remove
            return doc.substring(0, start) + doc.substring(i);
        }

        return doc;
    }


    /**
     * Skips whitespace characters starting from a specified position in
     * the given string.
     * 
     * @param s the string.
     * @param i position from which to skip whitespace.
     * @return index of non-whitespace character in <code>s</code> with
     *         smallest index greater than or equal to <code>i</code>,
     *         or <code>s.length()</code> if such an index does not exist.
     */
    private static int skipWhitespace(String s, int i) {
        char c;

        for (; i < s.length(); i++) {
            c = s.charAt(i);
            // These four are the characters XML counts as whitespace.
            if (!(c == ' ' || c == '\n' || c == '\r' || c == '\t')) {
                return i;
            }
        }

        return i;
    }


    /**
     * Checks for a specified token in the given string.  If starting from
     * a specified position, <code>s</code> contains <code>token</code>
     * (i.e. <code>s.substring(i).startsWith(token)</code>), this method
     * returns <code>i + token.length()</code>, and otherwise -1.
     *
     * @param s the string.
     * @param i position from which to check for token.
     * @param token the token we are looking for.
     * @return <code>i + token.length()</code> if <code>s</code> has the given
     *         token matching the substring of <code>s</code> starting from
     *         the given position; otherwise -1.
     */
    private static int expectToken(String s, int i, String token) {
        // regionMatches returns false rather than throwing when the token would run past the end
        // of s. The match is case-sensitive.
        if (s.regionMatches(i, token, 0, token.length())) {
            return i + token.length();
        }
        return -1;
    }


    /**
     * Checks for a quoted string in the given string.  If starting from
     * a specified position, <code>s</code> contains a quoted string
     * (i.e. a string delimited by two single quotes or two double quotes),
     * this method returns the smallest index greater than the last quote
     * of the quoted string, and otherwise -1.
     *
     * @param s the string.
     * @param i position from which to check for quoted string.
     * @return smallest index greater than the last quote of a quoted string,
     *         starting from the given position; otherwise -1.
     */
    private static int expectQuotedString(String s, int i) {
        char quote;

        // An unterminated quote gives -1. An empty value such as "" is accepted and gives i + 2.
        if (i < s.length() && (s.charAt(i) == '\'' || s.charAt(i) == '"')) {
            quote = s.charAt(i++);
            while (i < s.length() && s.charAt(i) != quote) {
                i++;
            }
            if (i < s.length()) {
                return i + 1;
            }
        }

        return -1;
    }


    /**
     * Removes the XML prolog from the given XML document.
     * <P>
     * NOTE: This method assumes that there is only one root element in
     * the XML document.  Otherwise, there is no telling whether or not
     * another element with the same name and a smaller index exists in
     * the document.
     *
     * @param doc the XML document.
     * @param rootElement the name of the root element of the XML document,
     *        or <code>null</code>.
     * @return the XML document with all text before the root element
     *         removed.  If rootElement is null, the entire document is
     *         returned.
     */
    public static String removeProlog(String doc, String rootElement) {
        int i;

        if (rootElement == null) {
            return doc;
        } else {
            // Everything before the first occurrence of "<" + rootElement is dropped. With no
            // match, the document is returned whole.
            i = doc.indexOf("<" + rootElement);
            if (i < 0) {
                // root element not found
                return doc;
            }
            return doc.substring(i);
        }
    }

}
