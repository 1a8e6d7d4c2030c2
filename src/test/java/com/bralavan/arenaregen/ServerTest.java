package com.bralavan.arenaregen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder and loads the plug-in from the test class path
 * by its plugin.yml, as a server would; the operator alice is online.
 */
abstract class ServerTest {
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    @TempDir
    File folder;
    StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder, output::add);
        server.load(ServerTest.class.getClassLoader());
        server.run("join alice");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Runs console lines, ticks the server, and returns what was printed meanwhile.
     */
    String run(int ticks, String... lines) throws InterruptedException {
        output.clear();
        for (String line : lines) {
            server.run(line);
        }
        server.tick(ticks);
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    String run(String... lines) throws InterruptedException {
        return run(5, lines);
    }

    /**
     * Captures a 5×4×5 box: 75 stone, one stair, 24 air, and the zombie Bob.
     */
    String createArena(String name) throws InterruptedException {
        return run("fill 0 60 0 4 62 4 stone", "setblock 2 63 2 oak_stairs[facing=east]",
                "summon zombie 2.5 61 2.5 Bob", "tp alice 0 60 0", "as alice ar pos1", "tp alice 4 63 4",
                "as alice ar pos2", "as alice ar create " + name);
    }

    String countArena() throws InterruptedException {
        return run("count 0 60 0 4 63 4");
    }

    File dataFolder() {
        return new File(folder, "plugins/ArenaRegen");
    }
}
