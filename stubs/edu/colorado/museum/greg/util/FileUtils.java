/*
 * Stand-in for the outside library edu.colorado.museum.greg, which is not
 * served by any registry: only the members this project calls.
 */
package edu.colorado.museum.greg.util;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * File, path and text helpers.
 */
public class FileUtils {

    private static final String GC = "GEOMETRYCOLLECTION";

    /**
     * @return true for null, an empty string, array, collection or map.
     */
    public Boolean isEmpty(Object item) {
        if (item == null) return Boolean.TRUE;
        if (item instanceof String) return Boolean.valueOf(((String) item).length() == 0);
        if (item.getClass().isArray()) return Boolean.valueOf(Array.getLength(item) == 0);
        if (item instanceof Collection) return Boolean.valueOf(((Collection) item).isEmpty());
        if (item instanceof Map) return Boolean.valueOf(((Map) item).isEmpty());
        return Boolean.FALSE;
    }

    public String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Turns a Unix path into a Windows one where the separator is '\'.
     */
    public String uToWPath(String path) {
        if (File.separatorChar == '/') return path;
        return path.replace('/', File.separatorChar);
    }

    /**
     * Reads the offset program's output, "x y" (longitude, latitude).
     *
     * @return {x, y}
     */
    public Double[] getDelta_xy(String output) {
        StringTokenizer st = new StringTokenizer(output.trim());
        return new Double[] { Double.valueOf(st.nextToken()), Double.valueOf(st.nextToken()) };
    }

    /**
     * Wraps a polygon's well-known text in a geometry collection; other text
     * is returned as it is, null as "".
     */
    public String polyToGC(String wkt) {
        if (wkt == null) return "";
        if (wkt.startsWith("POLYGON") || wkt.startsWith("MULTIPOLYGON")) return GC + "(" + wkt + ")";
        return wkt;
    }

    /**
     * Gives the single member of a geometry collection as simple well-known
     * text; any other text is returned as it is.
     */
    public StringBuffer gcToWKTSimple(StringBuffer wkt) {
        String s = wkt.toString();
        if (!s.startsWith(GC + "(") || !s.endsWith(")")) return wkt;
        String inner = s.substring(GC.length() + 1, s.length() - 1);
        int depth = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) return wkt;
        }
        return new StringBuffer(inner);
    }

    /**
     * Reads up to n lines.
     *
     * @return the lines read, an empty array at the end of the input.
     */
    public String[] readOnce(LineNumberReader reader, int n) throws IOException {
        ArrayList lines = new ArrayList();
        String line;
        while (lines.size() < n && (line = reader.readLine()) != null) {
            lines.add(line);
        }
        return (String[]) lines.toArray(new String[lines.size()]);
    }
}
