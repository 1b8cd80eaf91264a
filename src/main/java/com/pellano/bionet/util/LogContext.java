package com.pellano.bionet.util;

/**
 * The context handed to the native log handler: the most verbose glib log level that it still
 * prints (glib's level flags, the lower the more severe, 128 for debug).
 */
public class LogContext
{
	/**
	 * A message prints when its level flag is at most this, so 16 prints 16 and drops 128.
	 */
	private int m_logLimit;

	public LogContext(int log_limit)
	{
		m_logLimit = log_limit;
	}
}
