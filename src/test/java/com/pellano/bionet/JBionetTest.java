/*
 * Checks the JBionet base class. One JBionet, built in construct from a temporary settings file,
 * serves most tests. The tests cover: reading that file and setting up logging; checking names and
 * wildcards; what the client and HAB return when no NAG can be reached; stream sockets; the error
 * after a refused connect; and the printing of glib log messages and hex dumps.
 */
package com.pellano.bionet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellano.bionet.client.JBionetClient;
import com.pellano.bionet.configuration.BionetConfig;
import com.pellano.bionet.hab.JBionetHab;
import com.pellano.bionet.util.LogContext;
import com.pellano.bionet.util.Stream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

public class JBionetTest {
	/**
	 * One second before construction, so that a log file whose modification time is rounded down
	 * still counts as written by this run.
	 */
	private static long m_started;
	private static JBionet m_bionet;
	private static String m_settings;

	@BeforeClass
	public static void construct() throws Exception {
		File settings = File.createTempFile("bionet", ".properties");
		settings.deleteOnExit();
		// Only the two levels are set, so JNIBIONET and POLL_INTERVAL keep their defaults, which
		// later tests check.
		Files.write(settings.toPath(), "LOG_LEVEL=INFO\nCONSOLE_LEVEL=ERROR\n".getBytes());
		m_settings = settings.getPath();
		m_started = System.currentTimeMillis() - 1000;
		// An empty anonymous subclass; constructing it reads the settings file and sets up
		// logging, which the first test checks.
		m_bionet = new JBionet(m_settings) {};
	}

	/**
	 * Runs the job with System.out swapped for a buffer and returns what it printed; the finally
	 * restores the real stream even when the job throws.
	 */
	private static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed on return, so the port
	 * stays free only until something else takes it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void constructionReadsTheSettingsAndSetsUpLogging() {
		assertEquals("INFO", BionetConfig.LOG_LEVEL);
		assertEquals("ERROR", BionetConfig.CONSOLE_LEVEL);
		assertEquals("jnibionet", BionetConfig.JNIBIONET);
		// Looks for .log files modified since m_started in the logs directory under the working
		// directory. listFiles returns null when that directory is missing, which the next assert
		// covers.
		File[] logs = new File("logs").listFiles(
				f -> f.getName().endsWith(".log") && f.lastModified() >= m_started);
		assertTrue(logs != null && logs.length > 0);
		// Passes on the first console appender, whose threshold must be ERROR from CONSOLE_LEVEL;
		// with no console appender the loop ends in fail.
		for (Object appender : Collections.list(JBionet.logger.getAllAppenders())) {
			if (appender instanceof ConsoleAppender) {
				assertEquals(Level.ERROR, ((ConsoleAppender) appender).getThreshold());
				return;
			}
		}
		fail("no console appender");
	}

	@Test
	public void settingsThatCantBeReadKeepTheValues() {
		// A missing file only prints a stack trace, so LOG_LEVEL stays INFO from construction and
		// POLL_INTERVAL keeps its default of 0.
		BionetConfig.initialize("no-such-settings.properties");
		assertEquals("INFO", BionetConfig.LOG_LEVEL);
		assertEquals(0, BionetConfig.POLL_INTERVAL);
	}

	@Test
	public void nameComponentsAreLettersDigitsAndDashes() {
		// A component is letters, digits and dashes, so a dot, an empty string, null and a lone
		// star each give 0. The wildcard form accepts a star only when it stands alone.
		assertEquals(1, m_bionet.isValidNameComponent("Node-7"));
		assertEquals(0, m_bionet.isValidNameComponent("a.b"));
		assertEquals(0, m_bionet.isValidNameComponent(""));
		assertEquals(0, m_bionet.isValidNameComponent(null));
		assertEquals(0, m_bionet.isValidNameComponent("*"));
		assertEquals(1, m_bionet.isValidNameComponentOrWildcard("*"));
		assertEquals(0, m_bionet.isValidNameComponentOrWildcard("a*"));
	}

	@Test
	public void withoutTheNagTheClientAndHabAreRefused() {
		JBionetClient client = new JBionetClient(m_settings) {};
		// The client's connectToNag returns 0 on failure and 1 on success, while the HAB's returns
		// -1 and 0. The error text names the host that failed.
		client.setNagHostname("nag.example");
		assertEquals(0, client.connectToNag());
		assertTrue(client.getNagError().contains("nag.example"));
		assertEquals(0, client.isConnected());
		// Calls that need a connection return -1 and leave "not connected" in the error text.
		assertEquals(-1, client.subscribeHabListByNamePattern("*.*"));
		assertEquals(-1, client.setResourceByNamePattern("*.*.*:*", "1"));
		assertTrue(client.getNagError().contains("not connected"));
		JBionetHab hab = new JBionetHab(m_settings) {};
		assertEquals(-1, hab.connectToNag());
		assertEquals(-1, hab.reportLostNode("n"));
	}

	@Test
	public void streamsConnectThroughTheirDataPort() throws Exception {
		// The producer listens on the port, the consumer built from strings connects, and the
		// producer accepts on the listening descriptor. Each call returns a non-negative value on
		// success.
		int port = freePort();
		Stream producer = new Stream("mic", Stream.streamDirection.BIONET_STREAM_DIRECTION_PRODUCER,
				"audio", "localhost", port);
		Stream consumer = new Stream("mic", "BIONET_STREAM_DIRECTION_CONSUMER", "audio", "localhost",
				Integer.toString(port));
		int listening = JBionet.listen(producer);
		assertTrue(listening >= 0);
		assertTrue(JBionet.connect(consumer) >= 0);
		assertTrue(JBionet.accept(producer, listening) >= 0);
	}

	@Test
	public void aConnectWhereNothingListensGivesTheError() throws Exception {
		// freePort has already closed its socket, so nothing listens on this port and connect is
		// refused.
		Stream stream = new Stream("mic", "BIONET_STREAM_DIRECTION_CONSUMER", "audio", "localhost",
				Integer.toString(freePort()));
		assertEquals(-1, JBionet.connect(stream));
		// The error number and its text are those left by the failed connect.
		assertEquals(111, m_bionet.getNetworkError());
		assertEquals("Connection refused", m_bionet.getNetworkErrorString());
	}

	@Test
	public void logMessagesPrintWhenTheirLevelPassesTheLimit() {
		// With a limit of 16, level 16 prints tagged WARNING while the more verbose 128 is
		// dropped. With a null context every level prints, 128 tagged DEBUG. Each line reads
		// domain-LEVEL: message.
		LogContext warnings = new LogContext(16);
		String out = printed(() -> {
			JBionet.glibLogHandler("hab", 16, "battery low", warnings);
			JBionet.glibLogHandler("hab", 128, "polled", warnings);
			JBionet.glibLogHandler("hab", 128, "any level", null);
		});
		assertArrayEquals(new String[] { "hab-WARNING: battery low", "hab-DEBUG: any level" },
				out.split("\\R"));
	}

	@Test
	public void hexDumpsPrintSixteenBytesALine() {
		// Only 18 of the 19 characters are dumped. The first line shows offset 00000000 and
		// sixteen bytes in hex; the second shows offset 00000010, that is 16, and the remaining X
		// and Y as 58 59.
		String out = printed(() -> JBionet.logHexDump("hab", 128, "0123456789abcdefXYZ", 18));
		assertArrayEquals(new String[] {
				"hab: 00000000  30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66",
				"hab: 00000010  58 59" }, out.split("\\R"));
	}
}
