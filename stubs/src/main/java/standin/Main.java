// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** java -jar paper-standin.jar PLUGIN.jar: loads the plug-in, then reads console lines from standard input. */
public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java -jar paper-standin.jar <plugin jar or classes folder>"); System.exit(2); }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        Lines lines = new Lines(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !lines.stopped() && (line = in.readLine()) != null; ) lines.run(line);
        if (!lines.stopped()) lines.run("stop");
        System.exit(0);
    }
}
