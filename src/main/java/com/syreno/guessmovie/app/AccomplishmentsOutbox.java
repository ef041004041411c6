/*
 * Keeps one shared set of guessed-frame counters, one per Count value, in an EnumMap that reset()
 * fills with zeros. Callers get the single object from getInstance(), report each guessed frame
 * with notifyFrameGuessed(), and read the totals with getCount().
 */
package com.syreno.guessmovie.app;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds counters of guessed frames.
 */
public class AccomplishmentsOutbox {

    public enum Count {
        TOTAL,
        PER_SECOND,
        WITHOUT_HINTS,
    }

    /**
     * The constructor's reset() puts a zero under every Count key, so get() never finds a missing
     * entry and unboxing in getCount and increase has a value to work with.
     */
    private final Map<Count, Integer> guessedFrames = new EnumMap<>(Count.class);
    private static AccomplishmentsOutbox instance;

    private AccomplishmentsOutbox() {
        reset();
    }

    @Override
    public String toString() {
        return guessedFrames.toString();
    }

    /**
     * TOTAL always rises by one. A quick guess made without a hint raises all three counters by
     * one.
     */
    public void notifyFrameGuessed(boolean lessThanSecond, boolean withHint) {
        increase(Count.TOTAL);

        if (lessThanSecond) {
            increase(Count.PER_SECOND);
        }

        if (!withHint) {
            increase(Count.WITHOUT_HINTS);
        }
    }

    public int getCount(Count count) {
        return guessedFrames.get(count);
    }

    private void increase(Count count) {
        int value = guessedFrames.get(count);
        guessedFrames.put(count, value + 1);
    }

    public void reset() {
        for (Count c : Count.values()) {
            guessedFrames.put(c, 0);
        }
    }

    /**
     * The object is built on the first call and kept in a static field. Every later caller shares
     * the same counters until reset() is called.
     */
    public static AccomplishmentsOutbox getInstance() {
        if (instance == null) {
            instance = new AccomplishmentsOutbox();
        }
        return instance;
    }

}
