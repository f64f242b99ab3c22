/* Runs the stand-in server in the current folder, reading console lines from standard input. */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {

    private Main() {}

    public static void main(String[] args) throws IOException {
        StandinServer server = new StandinServer(Path.of(""));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) server.command(line);
        server.stop();
        System.exit(0); // threads a plug-in left behind do not keep the server up
    }
}
