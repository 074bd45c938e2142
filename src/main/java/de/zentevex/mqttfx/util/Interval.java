/*
 * Maps a fixed set of named time spans to their length in seconds and a display label; toString
 * returns the label, and fromSeconds turns a stored seconds value back into its constant.
 */
package de.zentevex.mqttfx.util;

public enum Interval
{

	HOUR(3600L, "1 Hour"),
	DAY(86400L, "1 Day"),
	MONTH(2629800L, "1 Month"),
	HALF_YEAR(15778800L, "6 Month"),
	YEAR(31557600L, "1 Year"),
	UNLIMITED(4294967295L, "Max Interval");

	private final Long seconds;
	private final String intervalString;

	private Interval(Long seconds, String intervalString)
	{
		this.seconds = seconds;
		this.intervalString = intervalString;
	}

	public Long getSeconds()
	{
		return seconds;
	}

	public String getIntervalString()
	{
		return intervalString;
	}

	/**
	 * Scans the constants in declaration order and compares with equals, so a null argument or any
	 * seconds value not listed here returns null rather than throwing.
	 */
	public static Interval fromSeconds(Long seconds)
	{
		for (Interval interval : values()) {
			if (interval.getSeconds().equals(seconds)) {
				return interval;
			}
		}

		return null;
	}

	@Override
	public String toString()
	{
		return this.intervalString;
	}
}
