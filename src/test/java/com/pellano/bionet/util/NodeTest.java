/*
 * Checks Node lookups by id, setting values by resource id, and building streams from strings.
 * node() builds t.h.n with an int16 sensor level, a double parameter gain, a producer stream built
 * from strings, a consumer stream built from values, and a command reset.
 */
package com.pellano.bionet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NodeTest {

	private static Node node() {
		Node node = new Node("t", "h", "n");
		// The time may be given as a sec.usec string, here 5 seconds and 1 microsecond, or as a
		// Timeval.
		node.addResourceValueStrTimeStr("int16", "sensor", "level", "-3", "5.000001");
		node.addResourceValueStrTimeStr("double", "parameter", "gain", "0.5", new Timeval(6, 0));
		node.addStreamFromStrings("mic", "BIONET_STREAM_DIRECTION_PRODUCER", "audio", "localhost", "5001");
		node.addStreamNative("out", Stream.streamDirection.BIONET_STREAM_DIRECTION_CONSUMER, "audio", "localhost", 5002);
		node.addCommand(new Command("reset"));
		return node;
	}

	@Test
	public void resourcesStreamsAndCommandsAreFoundByTheirIds() {
		Node node = node();
		Resource level = node.getResourceById("level");
		assertEquals("-3", level.valueToString());
		assertEquals("t", level.getHabType());
		assertEquals("n", level.getNodeId());
		assertEquals(Resource.resourceFlavor.BIONET_RESOURCE_FLAVOR_PARAMETER, node.getResourceById("gain").getFlavor());
		assertNotNull(node.getStreamById("mic"));
		assertNotNull(node.getStreamById("out"));
		assertNotNull(node.getCommandById("reset"));
		// Each lookup returns null for an unknown id, and the id match is case-sensitive, so N
		// against n gives 0.
		assertNull(node.getResourceById("none"));
		assertNull(node.getStreamById("none"));
		assertNull(node.getCommandById("none"));
		assertEquals(1, node.nodeMatchesHabTyepHabIdNodeId("t", "h", "n"));
		assertEquals(0, node.nodeMatchesHabTyepHabIdNodeId("t", "h", "N"));
	}

	@Test
	public void valuesAreSetOnTheResourceOfThatId() {
		Node node = node();
		// Setting by string parses the value by the resource's type and stores the time 7.000008.
		// Setting by object takes a Long for the int16 level. An unknown id returns -1.
		assertEquals(0, node.setResourceValueWithString("gain", "1.25", new Timeval(7, 8)));
		assertEquals("1.25", node.getResourceById("gain").valueToString());
		assertEquals("7.000008", node.getResourceById("gain").timeToString());
		assertEquals(0, node.setResourceValue("level", Long.valueOf(9), new Timeval(7, 9)));
		assertEquals("9", node.getResourceById("level").valueToString());
		assertEquals(-1, node.setResourceValueWithString("none", "1", new Timeval()));
	}

	@Test
	public void streamsFromStringsNeedADirectionAndAPort() {
		Node node = node();
		// The direction must be a streamDirection name, or valueOf throws
		// IllegalArgumentException; the port must parse as an int, or NumberFormatException is
		// thrown.
		assertThrows(IllegalArgumentException.class,
				() -> node.addStreamFromStrings("s", "sideways", "audio", "localhost", "1"));
		assertThrows(NumberFormatException.class,
				() -> node.addStreamFromStrings("s", "BIONET_STREAM_DIRECTION_PRODUCER", "audio", "localhost", "port"));
	}
}
