/*
 * Checks TimeFormat.format on milliseconds: seconds truncate, and an hours field appears from
 * 3,600,000 on.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest
{
	@Test
	public void hoursAppearFromOneHourOn()
	{
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		// 36,065,000 ms is 10 h, 1 min, 5 s.
		assertEquals("10:01:05", TimeFormat.format(36065000));
	}
}
