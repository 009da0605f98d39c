package com.pelvonia.asteria.value;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** Flow date texts as FlowDateFormat reads them. */
public class FlowDateFormatTest {

	/** A trailing Z is UTC, with or without milliseconds, whatever the machine's zone. */
	@Test
	public void trailingZIsReadAsUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			FlowDateFormat format = new FlowDateFormat();
			assertEquals("2026-12-15T10:00:00.123Z", format.parse("2026-12-15T10:00:00.123Z").toInstant().toString());
			assertEquals("2026-12-15T10:00:00Z", format.parse("2026-12-15T10:00:00Z").toInstant().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
