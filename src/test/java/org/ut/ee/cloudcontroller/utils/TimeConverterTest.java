/*
 * Checks that seconds become unit strings from the largest nonzero unit down, each followed by a
 * space.
 */
package org.ut.ee.cloudcontroller.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeConverterTest {

	@Test
	public void convertsSecondsToUnits() {
		assertEquals("59s ", TimeConverter.convertFromSeconds(59));
		assertEquals("1h 1m 1s ", TimeConverter.convertFromSeconds(3661));
		// A year counts as 12 months of 4 weeks of 7 days.
		assertEquals("2y 0m 0w 0d 0h 0m 0s ", TimeConverter.convertFromSeconds(2L * 12 * 4 * 7 * 24 * 3600));
	}
}
