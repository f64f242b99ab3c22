/*
 * The stand-in server for tests, in-process: it starts in a temporary folder with HyperHud's
 * plugin.yml on the class path, as a server loads the plug-in, and each line typed on its console
 * gives back what the server, the plug-ins and the players printed meanwhile.
 */
package dev.zenlenix.hud;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import standin.server.StandinServer;

final class Console implements AutoCloseable {

    final Path folder;
    private final StandinServer server;
    private final PrintStream before = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** What start printed. */
    final String started;

    /** Starts the server in the folder, typing each line first where a test sets things up. */
    Console(Path folder, String... lines) {
        this.folder = folder;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server = new StandinServer(folder);
        server.start();
        started = take();
        Arrays.stream(lines).forEach(this::type);
    }

    /** Types the lines on the console and gives what they printed. */
    String type(String... lines) {
        for (String line : lines) server.command(line);
        return take();
    }

    /** Steve online with the pack loaded, so that HUDs are drawn for him. */
    Console steve() {
        type("join Steve", "tick", "pack Steve accepted", "pack Steve successfully_loaded", "tick 4");
        return this;
    }

    private String take() {
        String out = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        before.print(out);
        return out;
    }

    @Override
    public void close() {
        server.stop();
        take();
        System.setOut(before);
    }
}
