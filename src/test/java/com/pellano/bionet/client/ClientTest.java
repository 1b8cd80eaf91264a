/*
 * Runs a client and a HAB of type t and id h against one NAG in one process. The client's static
 * callbacks append one line per hab, node and resource event to the shared events list. Each test
 * reports nodes with ids of its own, subscribes, and calls read, which makes the client read and
 * returns the gathered events. The drain before each test reads on both sides and clears the list,
 * so messages left by an earlier test don't show up.
 */
package com.pellano.bionet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellano.bionet.hab.JBionetHab;
import com.pellano.bionet.util.Hab;
import com.pellano.bionet.util.Node;
import com.pellano.bionet.util.Resource;
import com.pellano.bionet.util.Timeval;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client and a HAB of hab type "t" and id "h" in one process, joined by the NAG of the native
 * stand-in; each test reports nodes of its own.
 */
public class ClientTest {
	/**
	 * Copy-on-write, because in PollingTest the callbacks add to this list from polling threads
	 * while the test reads it.
	 */
	static final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * The last Resource handed to the HAB's set callback, so a test can check which object a set
	 * reached.
	 */
	static Resource m_setResource;
	static TestClient client;
	static TestHab hab;

	/**
	 * Connects in the constructor, where 1 is the client's success value, then registers each
	 * callback by the name of its static method.
	 */
	public static class TestClient extends JBionetClient {
		TestClient(String initString) {
			super(initString);
			assertEquals(1, connectToNag());
			registerCallbackNewHab("newHab");
			registerCallbackLostHab("lostHab");
			registerCallbackNewNode("newNode");
			registerCallbackLostNode("lostNode");
			registerCallbackResourceValue("resourceValue");
		}

		public static void newHab(Hab hab) {
			events.add("newHab " + hab.getHabType() + "." + hab.getHabId());
		}

		public static void lostHab(Hab hab) {
			events.add("lostHab " + hab.getHabType() + "." + hab.getHabId());
		}

		public static void newNode(Node node) {
			events.add("newNode " + node.getNodeId());
		}

		public static void lostNode(Node node) {
			events.add("lostNode " + node.getNodeId());
		}

		public static void resourceValue(Resource resource) {
			// One line per value, as node:resource=value, which the tests compare in order.
			events.add(resource.getNodeId() + ":" + resource.getResourceId() + "=" + resource.valueToString());
		}
	}

	/**
	 * Type and id are set before connecting, and each returns 0 on success.
	 */
	public static class TestHab extends JBionetHab {
		TestHab(String initString) {
			super(initString);
			assertEquals(0, setType("t"));
			assertEquals(0, setId("h"));
			registerCallbackSetResource("setResource");
			assertEquals(0, connectToNag());
		}

		public static void setResource(Resource resource, String value) {
			m_setResource = resource;
			events.add("set " + resource.getNodeId() + ":" + resource.getResourceId() + "=" + value);
		}
	}

	@BeforeClass
	public static void connect() {
		hab = new TestHab("bionet.properties");
		client = new TestClient("bionet.properties");
	}

	/**
	 * Reads on both sides and then clears events, so each test starts with no messages queued by
	 * the tests before it.
	 */
	@Before
	public void drain() {
		client.readFromNag();
		hab.readFromNag();
		events.clear();
	}

	/**
	 * Reports the node with an int32 sensor r1 of 5 and a float actuator r2 of 1.5, both at time
	 * 1.000002, plus a producer stream s1. The HAB must be connected for the 0 result.
	 */
	static Node report(String nodeId) {
		Node node = new Node("t", "h", nodeId);
		node.addResourceValueStrTimeStr("int32", "sensor", "r1", "5", new Timeval(1, 2));
		node.addResourceValueStrTimeStr("float", "actuator", "r2", "1.5", new Timeval(1, 2));
		node.addStreamFromStrings("s1", "BIONET_STREAM_DIRECTION_PRODUCER", "audio", "localhost", "5000");
		assertEquals(0, hab.reportNewNode(node));
		return node;
	}

	/**
	 * Reads once on the client, returns a fixed copy of the events gathered, then clears them. A
	 * message the NAG hasn't delivered yet shows up only in a later read.
	 */
	static List<String> read() {
		client.readFromNag();
		List<String> result = Arrays.asList(events.toArray(new String[0]));
		events.clear();
		return result;
	}

	@Test
	public void nodeSubscriptionsGetTheNodesAndTheirLoss() {
		Node node = report("n1");
		// Subscribing after the report still brings the node, as the NAG sends the nodes it
		// already knows.
		assertEquals(0, client.subscribeNodeListByNamePattern("*.*.n1"));
		assertEquals(Arrays.asList("newNode n1"), read());
		// The cache holds its own copy of the node, not the HAB's object, with the values and the
		// time 1.000002 that report gave.
		Node copy = client.cacheLookupNode("t", "h", "n1");
		assertNotSame(node, copy);
		assertEquals("5", copy.getResourceById("r1").valueToString());
		assertEquals("1.000002", copy.getResourceById("r2").timeToString());
		assertNotNull(copy.getStreamById("s1"));

		// A subscription made before the node exists delivers the node once it is reported; once
		// lost, the node is gone from the cache too.
		assertEquals(0, client.subscribeNodeListByHabTypeHabIdNodeId("t", "h", "n2"));
		report("n2");
		assertEquals(Arrays.asList("newNode n2"), read());
		assertEquals(0, hab.reportLostNode("n1"));
		assertEquals(Arrays.asList("lostNode n1"), read());
		assertNull(client.cacheLookupNode("t", "h", "n1"));
	}

	@Test
	public void resourceSubscriptionsGetTheValuesAndTheDirtyUpdates() {
		Node node = report("v");
		// Each resource subscription brings the current value at once.
		assertEquals(0, client.subscribeResourceByNamePattern("t.*.v:r1"));
		assertEquals(Arrays.asList("v:r1=5"), read());
		assertEquals(0, client.subscribeResourceByHabTypeHabIdNodeIdResourceId("t", "h", "v", "r2"));
		assertEquals(Arrays.asList("v:r2=1.5"), read());

		// Only r2 changes, so only r2 is sent. The second reportResourceUpdate sends nothing, as
		// nothing has changed since the first.
		node.setResourceValueWithString("r2", "2.5", new Timeval());
		assertEquals(0, hab.reportResourceUpdate(node));
		assertEquals(Arrays.asList("v:r2=2.5"), read());
		assertEquals("2.5", client.cacheLookupResource("t", "h", "v", "r2").valueToString());
		assertEquals(0, hab.reportResourceUpdate(node));
		assertEquals(Arrays.asList(), read());
	}

	@Test
	public void habSubscriptionsFollowTheHabConnecting() {
		report("g");
		assertEquals(0, client.subscribeNodeListByNamePattern("t.h.g"));
		assertEquals(0, client.subscribeHabListByHabTypeHabId("t", "h"));
		// contains rather than equals, because subscriptions from other tests may bring more
		// events in the same read.
		assertTrue(read().contains("newHab t.h"));
		assertEquals(1, client.listHabsByNamePattern("t.*").size());

		// Disconnecting makes the client lose the node and the hab; containsAll allows for more.
		// After reconnecting only newHab arrives, as no node is reported again.
		hab.disconnectFromNag();
		assertEquals(0, hab.isConnected());
		List<String> lost = read();
		assertTrue(lost.containsAll(Arrays.asList("lostNode g", "lostHab t.h")));
		assertNull(client.cacheLookupHab("t", "h"));
		assertEquals(0, hab.connectToNag());
		assertEquals(Arrays.asList("newHab t.h"), read());
	}

	@Test
	public void readButDontHandleLeavesTheMessagesQueued() {
		report("q");
		assertEquals(0, client.subscribeNodeListByHabTypeHabIdNodeId("t", "h", "q"));
		assertEquals(0, client.subscribeResourceByNamePattern("t.h.q:*"));
		// Messages are read into the queue without running any callback. nagMessageQueueIsEmpty
		// returns 0 while messages wait and 1 once none do. One handle runs just the first
		// message, the node; the full handle runs the rest in order.
		client.readFromNagButDontHandleMessages();
		assertEquals(0, events.size());
		assertEquals(0, client.nagMessageQueueIsEmpty());
		client.handleOneQueuedNagMessage();
		assertEquals(Arrays.asList("newNode q"), events);
		client.handleQueuedNagMessages();
		assertEquals(Arrays.asList("newNode q", "q:r1=5", "q:r2=1.5"), events);
		assertEquals(1, client.nagMessageQueueIsEmpty());
	}

	@Test
	public void lookupsAndListsAnswerFromTheCache() {
		report("c");
		assertEquals(0, client.subscribeNodeListByNamePattern("t.h.c"));
		read();
		assertEquals("c", client.cacheLookupNode("t", "h", "c").getNodeId());
		assertEquals("5", client.cacheLookupResource("t", "h", "c", "r1").valueToString());
		assertNotNull(client.cacheLookupStream("t", "h", "c", "s1"));
		// Lookups return null for an unknown node or hab id.
		assertNull(client.cacheLookupNode("t", "h", "none"));
		assertNull(client.cacheLookupResource("t", "x", "c", "r1"));
		assertEquals("h", client.cacheLookupHab("t", "h").getHabId());

		// A star component matches any hab type. A pattern with only two parts gives null rather
		// than an empty list.
		assertEquals(1, client.listNodesByNamePattern("t.h.c").size());
		assertEquals(1, client.listNodesByHabTypeHabIdNodeId("*", "h", "c").size());
		assertTrue(client.listAllNodes().contains(client.cacheLookupNode("t", "h", "c")));
		assertEquals(0, client.listNodesByNamePattern("t.other.*").size());
		assertNull(client.listNodesByNamePattern("t.h"));
		assertEquals(1, client.listHabsByTypeAndId("t", "h").size());
		assertEquals(1, client.listAllHabs().size());
	}

	@Test
	public void setResourceReachesTheHabInEachForm() {
		Node node = report("s");
		assertEquals(0, client.subscribeNodeListByNamePattern("t.h.s"));
		read();
		// Sets by the cached Resource, by the four ids, and by a pattern that matches both r1 and
		// r2. Nothing reaches the HAB until it reads; then setResource runs once per resource, in
		// order.
		assertEquals(0, client.setResource(client.cacheLookupResource("t", "h", "s", "r1"), "7"));
		assertEquals(0, client.setResourceByHabTypeHabIdNodeIdResourceId("t", "h", "s", "r2", "8"));
		assertEquals(0, client.setResourceByNamePattern("t.h.s:*", "9"));
		assertEquals(0, events.size());
		hab.readFromNag();
		assertEquals(Arrays.asList("set s:r1=7", "set s:r2=8", "set s:r1=9", "set s:r2=9"), events);
		// The HAB's callback gets the Resource objects of the node the HAB reported, not copies.
		assertSame(node.getResourceById("r2"), m_setResource);
	}

	@Test
	public void badNamesAndPatternsAreRefused() {
		// Bad input returns -1 and leaves the bad name in the error text. The cases: an id with a
		// dot, an empty type, a pattern with too few parts, an underscore, two colons, and losing
		// an unknown node.
		assertEquals(-1, client.setId("a.b"));
		assertTrue(client.getNagError().contains("a.b"));
		assertEquals(-1, hab.setType(""));
		assertEquals(-1, client.subscribeNodeListByNamePattern("t.h"));
		assertTrue(client.getNagError().contains("t.h"));
		assertEquals(-1, client.subscribeResourceByNamePattern("t.h.n"));
		assertEquals(-1, client.subscribeHabListByHabTypeHabId("t", "a_b"));
		assertEquals(-1, client.setResourceByNamePattern("t.h.n:r:s", "1"));
		assertEquals(-1, hab.reportLostNode("none"));
		assertTrue(hab.getNagError().contains("none"));
	}
}
