/*
 * Stand-in for the outside library edu.colorado.museum.greg, which is not
 * served by any registry: only the members this project calls.
 */
package edu.colorado.museum.greg.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * Runs an external command and copies its output and error output.
 */
public class ExecHandler {

    private Writer out;
    private Writer err;
    private String[] cmd;

    /**
     * @param out receives the command's output; closed when it ends
     * @param err receives the command's error output, or null
     */
    public ExecHandler(Writer out, Writer err) {
        this.out = out;
        this.err = err;
    }

    public void setCmd(String[] cmd) {
        this.cmd = cmd;
    }

    /**
     * Runs the command, waits for it and copies its output to the writers,
     * then closes the output writer so its reader sees the end.
     */
    public void execCmd() throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(cmd);
        p.getOutputStream().close();
        copy(p.getInputStream(), out);
        copy(p.getErrorStream(), err);
        p.waitFor();
        if (out != null) out.close();
    }

    private static void copy(InputStream in, Writer to) throws IOException {
        Reader r = new InputStreamReader(in);
        char[] buf = new char[256];
        int n;
        while ((n = r.read(buf)) >= 0) {
            if (to != null) to.write(buf, 0, n);
        }
        if (to != null) to.flush();
    }
}
