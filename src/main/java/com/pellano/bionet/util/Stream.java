package com.pellano.bionet.util;

/**
 * A stream of a node: data that a producer sends to consumers over a TCP connection on a host's
 * data port.
 */
public class Stream
{
	/**
	 * Constant names are the only text the String constructor accepts, with case as written.
	 */
	public enum streamDirection {
		BIONET_STREAM_DIRECTION_INVALID, BIONET_STREAM_DIRECTION_PRODUCER, BIONET_STREAM_DIRECTION_CONSUMER
	}

	private String          m_id;
	private streamDirection m_direction;
	private String          m_type;
	private String          m_host;
	/**
	 * The port that a producer listens on and a consumer connects to.
	 */
	private int             m_dataPort;

	public Stream(String stream_id, streamDirection stream_direction,
			String stream_type, String host, int data_port)
	{
		m_id = stream_id;
		m_direction = stream_direction;
		m_type = stream_type;
		m_host = host;
		m_dataPort = data_port;
	}

	/**
	 * The direction is the name of a streamDirection; a name that is not one, or a port that is
	 * not a number, throws.
	 */
	public Stream(String stream_id, String stream_direction, String stream_type,
			String host, String data_port)
	{
		// For example, "BIONET_STREAM_DIRECTION_CONSUMER" with "5002" gives CONSUMER and 5002.
		// "sideways" throws IllegalArgumentException, "port" throws NumberFormatException, and a
		// null direction throws NullPointerException.
		this(stream_id, streamDirection.valueOf(stream_direction), stream_type,
				host, Integer.parseInt(data_port));
	}

	public String getStreamId()
	{
		return m_id;
	}

	public void printToConsole()
	{
		System.out.println("***** Stream *****");
		System.out.println("stream.id: " + m_id);
		System.out.println("stream.direction: " + m_direction);
		System.out.println("stream.type: " + m_type);
		System.out.println("stream.host: " + m_host);
		System.out.println("stream.dataPort: " + m_dataPort);
		System.out.println("******************");
	}
}
