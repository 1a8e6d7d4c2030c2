/*
 * Checks TimeUtil.parseTime and formatTime: texts they accept, texts they reject with -1, the text
 * formatTime gives, and a round trip through both over a wide range of values.
 */
package com.bralavan.arenaregen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void parsesBareNumbersAndUnitsWithOrWithoutSpaces() {
        assertEquals(90, TimeUtil.parseTime("90"));
        assertEquals(30, TimeUtil.parseTime("30s"));
        assertEquals(300, TimeUtil.parseTime("5M"));
        // Units may follow one another with no space between them: 1h is 3600 and 30m is 1800,
        // which gives 5400.
        assertEquals(5400, TimeUtil.parseTime("1h30m"));
        assertEquals(9000, TimeUtil.parseTime("2h 30m"));
        // The spaces around the text are accepted: 3600 + 60 + 1 gives 3661.
        assertEquals(3661, TimeUtil.parseTime(" 1h 1m 1s "));
    }

    @Test
    void answersMinusOneForTextThatIsNoTime() {
        // A number left without a unit after a unit, as in 1h30, fails the whole text, and so does
        // a minus sign.
        for (String text : new String[] {"", "abc", "5x", "disabled", "1h30", "m", "-5"}) {
            assertEquals(-1, TimeUtil.parseTime(text), text);
        }
    }

    @Test
    void formatsWithoutZeroPartsAndParsesBackToTheSameSeconds() {
        assertEquals("0s", TimeUtil.formatTime(0));
        assertEquals("1m 30s", TimeUtil.formatTime(90));
        assertEquals("1h 30m", TimeUtil.formatTime(5400));
        assertEquals("2h", TimeUtil.formatTime(7200));
        for (int seconds = 0; seconds < 200_000; seconds += 7) {
            assertEquals(seconds, TimeUtil.parseTime(TimeUtil.formatTime(seconds)));
        }
        // Formatting and parsing back the largest int must give exactly that value again, with no
        // overflow on the way.
        assertEquals(Integer.MAX_VALUE, TimeUtil.parseTime(TimeUtil.formatTime(Integer.MAX_VALUE)));
    }
}
