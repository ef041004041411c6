/*
 * Tests how MovieFrame parses its JSON into an image name and answer rows, how frames compare as
 * equal, and how the answer time comes from two setAnswerTime calls.
 */
package com.syreno.guessmovie.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieFrameTest {

    @Test
    public void responseOptionsAreNameYearAndCorrectness() {
        MovieFrame frame = new MovieFrame("{\"stillImage\":\"[width]/7_a.png\",\"responseOptions\":["
                + "{\"name\":\"Alien\",\"year\":\"1979\",\"isCorrectAnswer\":\"1\"},"
                + "{\"name\":\"Heat\",\"year\":\"1995\",\"isCorrectAnswer\":\"0\"},"
                + "{\"name\":\"Up\",\"year\":\"2009\"}]}");
        assertEquals("[width]/7_a.png", frame.getImageName());
        // Each option becomes {name, year, isCorrectAnswer}, and a missing isCorrectAnswer reads
        // as "0".
        assertArrayEquals(new String[][]{{"Alien", "1979", "1"}, {"Heat", "1995", "0"}, {"Up", "2009", "0"}},
                frame.getRespOptions());
        // Without responseOptions the rows are null, not empty. A frame that differs only by
        // having no options still equals the full one.
        assertNull(new MovieFrame("{\"stillImage\":\"x\"}").getRespOptions());
        assertEquals(frame, new MovieFrame("{\"stillImage\":\"[width]/7_a.png\"}"));
    }

    @Test
    public void answerTimeIsTheTimeBetweenShowingAndAnswering() {
        MovieFrame frame = new MovieFrame("{}");
        frame.setAnswerTime(1000);
        frame.setAnswerTime(4500);
        // The second call gives the time since the first: 4500 − 1000 = 3500 ms. When the first
        // value is 0, the result is -4500, which marks a still that was never shown.
        assertEquals(3500, frame.getAnswerTime());

        MovieFrame unshown = new MovieFrame("{}");
        unshown.setAnswerTime(0);
        unshown.setAnswerTime(4500);
        assertEquals(-4500, unshown.getAnswerTime());
    }
}
