package com.syreno.guessmovie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Waiting for the app's background work, and reading the game server stand-in's request log. */
public final class Support {
    private static final Path SERVER_LOG = Path.of("target/game-server.log");

    private Support() {
    }

    /** Runs the main looper, its clock advancing, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static int logMark() {
        return serverLog().size();
    }

    /** The requests the server got since the mark. */
    public static List<String> requestsSince(int mark, String containing) {
        List<String> lines = serverLog();
        return lines.subList(Math.min(mark, lines.size()), lines.size()).stream()
                .filter(l -> l.contains(containing)).collect(Collectors.toList());
    }

    public static String awaitRequest(int mark, String containing) {
        waitFor("a request with " + containing, () -> !requestsSince(mark, containing).isEmpty());
        return requestsSince(mark, containing).get(0);
    }

    private static List<String> serverLog() {
        try {
            return Files.readAllLines(SERVER_LOG);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
