package com.syreno.guessmovie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.syreno.guessmovie.app.GuessMovieApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;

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

    /** The uuid that the app's start stored; the start asks for it without waiting. */
    public static String startUuid() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("guessmovie_prefs", 0);
        waitFor("the start's uuid", () -> !prefs.getString("guessmovie_uuid_prefs", "").isEmpty());
        return prefs.getString("guessmovie_uuid_prefs", "");
    }

    /** The app's requests whose address holds the text fail as on a lost network; null ends that. */
    public static void failRequests(String containing) {
        try {
            Field client = GuessMovieApplication.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, null);
            if (containing != null) {
                client.set(null, GuessMovieApplication.getClient().newBuilder().addInterceptor(chain -> {
                    if (chain.request().url().toString().contains(containing)) {
                        throw new IOException("no network");
                    }
                    return chain.proceed(chain.request());
                }).build());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> serverLog() {
        try {
            return Files.readAllLines(SERVER_LOG);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
