package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void millisecondsShowAsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
