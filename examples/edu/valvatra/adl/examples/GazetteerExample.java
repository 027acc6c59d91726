package edu.valvatra.adl.examples;

import edu.valvatra.adl.bucket99.Vocabulary;
import edu.valvatra.adl.gaz.NonXMLFrontend;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example that plays the calling program's part for the gazetteer frontend: it answers one
 * request file and prints the answer and the names of the gazetteer's vocabularies.
 * <p>
 * Usage: java edu.valvatra.adl.examples.GazetteerExample root-dir gaz99-url gazbucket-url
 * request-file [offset-file|- [set-number]]
 */
public final class GazetteerExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java edu.valvatra.adl.examples.GazetteerExample root-dir"
                    + " gaz99-url gazbucket-url request-file [offset-file|- [set-number]]");
            System.exit(1);
        }
        String root = new File(args[0]).getAbsolutePath();
        // the offset command: /bin/sh -c "ROOT/data/cumuseum/exe/launcher ROOT/data/cumuseum/sh/offset.sh ..."
        NonXMLFrontend frontend = new NonXMLFrontend(root, new String[] {args[1], args[2]},
                new String[] {"/bin/sh", "-c", root, "launcher", "offset.sh"});
        String request = Files.readString(new File(args[3]).toPath());
        String offset = (args.length > 4 && !args[4].equals("-"))
                ? Files.readString(new File(args[4]).toPath()) : null;
        Object answer;
        if (args.length > 5) {
            answer = frontend.processQuery(request, offset, Integer.valueOf(args[5]),
                    new Object[101][][][][]);
        } else if (offset != null) {
            answer = frontend.processQuery(request, offset)[0];
        } else {
            answer = frontend.processQuery(request);
        }
        System.out.println(answer == null ? "null" : Arrays.deepToString((Object[]) answer));
        Vocabulary[] vocabularies = frontend.getVocabularies(args[2]);
        for (int i = 0; i < vocabularies.length; i++) {
            System.out.println("vocabulary: " + vocabularies[i].getName());
        }
        // the frontend's statement time-out threads would keep the program alive
        System.exit(0);
    }
}
