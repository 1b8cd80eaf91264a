package com.pellano.bionet.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time in seconds and microseconds since the epoch; toString writes it as "sec.usec" with six
 * digits of microseconds, the form that the String constructor reads.
 */
public class Timeval
{
	/**
	 * Requires exactly six digits after the dot and no sign, so "10.5" is refused rather than read
	 * as 5 microseconds.
	 */
	private static final Pattern m_format = Pattern.compile("(\\d+)\\.(\\d{6})");

	private long m_sec;
	private long m_usec;

	/**
	 * The current time.
	 */
	public Timeval()
	{
		Instant now = Instant.now();
		m_sec = now.getEpochSecond();
		// Truncates nanoseconds, so 123456789 ns gives 123456 µs, always below 1000000.
		m_usec = now.getNano() / 1000;
	}

	public Timeval(long sec, long usec)
	{
		m_sec = sec;
		// usec must stay below 1000000. Otherwise toString writes more than six digits, and that
		// text doesn't parse back.
		m_usec = usec;
	}

	/**
	 * Throws IllegalArgumentException on text that toString does not write.
	 */
	public Timeval(String time)
	{
		Matcher matcher = m_format.matcher(time);
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("not a time: " + time);
		}
		m_sec = Long.parseLong(matcher.group(1));
		m_usec = Long.parseLong(matcher.group(2));
	}

	public long getSeconds()
	{
		return m_sec;
	}

	public long getMicroSeconds()
	{
		return m_usec;
	}

	@Override
	public String toString()
	{
		// For example, (1, 2) gives "1.000002".
		return String.format("%d.%06d", m_sec, m_usec);
	}

	/**
	 * Local date and time to the microsecond, for example "2008-03-04 10:15:30.000250".
	 */
	public String toStringHumanReadable()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Date takes milliseconds, hence the factor of 1000. Microseconds are appended separately
		// because the pattern stops at seconds. The date is in the default time zone.
		return format.format(new Date(m_sec * 1000)) + String.format(".%06d", m_usec);
	}
}
