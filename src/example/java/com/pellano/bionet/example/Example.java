/*
 * Runs a HAB and a client against the same NAG in one process. main connects the HAB and reports a
 * node with a float sensor and a uint8 actuator. It then connects a client, registers the client's
 * static callbacks by name, subscribes and reads. The client asks to set the fan; the HAB's
 * setResource callback stores the value and reports the node again. Finally the HAB reports the
 * node lost and disconnects, and each later client read prints what arrives.
 */
package com.pellano.bionet.example;

import com.pellano.bionet.client.JBionetClient;
import com.pellano.bionet.hab.JBionetHab;
import com.pellano.bionet.util.Hab;
import com.pellano.bionet.util.Node;
import com.pellano.bionet.util.Resource;
import com.pellano.bionet.util.Timeval;

/**
 * A HAB that reports a thermometer node, and a client that watches it and turns its fan on, in
 * one process.
 */
public class Example {

	public static class ExampleHab extends JBionetHab {
		/**
		 * Static because the callback setResource is static. main must fill both fields before the
		 * HAB's first read brings a set request, or setResource fails on a null.
		 */
		static ExampleHab m_hab;
		static Node m_node;

		ExampleHab(String initString) {
			super(initString);
		}

		/** A client asked to set one of the node's resources. */
		public static void setResource(Resource resource, String value) {
			System.out.println("HAB: set " + resource.getResourceId() + " to " + value);
			// Stores the new value, stamps it with the current time, then reports the whole node
			// held in m_node.
			resource.valueFromString(value);
			resource.timeNow();
			m_hab.reportResourceUpdate(m_node);
		}
	}

	public static class ExampleClient extends JBionetClient {
		ExampleClient(String initString) {
			super(initString);
		}

		/**
		 * These callbacks are found by their names, which main passes as strings; renaming a
		 * method means changing its string in main as well.
		 */
		public static void newHab(Hab hab) {
			System.out.println("client: new hab " + hab.getHabType() + "." + hab.getHabId());
		}

		public static void lostHab(Hab hab) {
			System.out.println("client: lost hab " + hab.getHabType() + "." + hab.getHabId());
		}

		public static void newNode(Node node) {
			System.out.println("client: new node " + node.getNodeId() + " with "
					+ node.getResources().size() + " resources");
		}

		public static void lostNode(Node node) {
			System.out.println("client: lost node " + node.getNodeId());
		}

		public static void resourceValue(Resource resource) {
			System.out.println("client: " + resource.getNodeId() + ":" + resource.getResourceId()
					+ " = " + resource.valueToString() + " at "
					+ resource.timeToStringHumanReadable());
		}
	}

	public static void main(String[] args) {
		String settings = args.length > 0 ? args[0] : "bionet.properties";

		ExampleHab hab = new ExampleHab(settings);
		ExampleHab.m_hab = hab;
		hab.setType("thermo");
		hab.setId("lab");
		// The name must match the static setResource of ExampleHab, which takes the Resource and
		// the new value as a String.
		hab.registerCallbackSetResource("setResource");
		System.out.println("HAB: connect " + hab.connectToNag());
		Node node = new Node("thermo", "lab", "probe-1");
		node.addResourceValueStrTimeStr("float", "sensor", "temperature", "21.5", new Timeval());
		node.addResourceValueStrTimeStr("uint8", "actuator", "fan", "0", new Timeval());
		ExampleHab.m_node = node;
		System.out.println("HAB: report node " + hab.reportNewNode(node));

		ExampleClient client = new ExampleClient(settings);
		client.setId("example");
		System.out.println("client: connect " + client.connectToNag());
		client.registerCallbackNewHab("newHab");
		client.registerCallbackLostHab("lostHab");
		client.registerCallbackNewNode("newNode");
		client.registerCallbackLostNode("lostNode");
		client.registerCallbackResourceValue("resourceValue");
		// A pattern gives the dot-separated hab type, hab id and node id, with a colon before a
		// resource id; a lone star matches any component.
		client.subscribeHabListByNamePattern("thermo.*");
		client.subscribeNodeListByNamePattern("thermo.lab.*");
		client.subscribeResourceByNamePattern("thermo.lab.probe-1:*");
		// The callbacks run only inside readFromNag, so nothing is printed by them before this
		// call.
		client.readFromNag();
		System.out.println("client: habs " + client.listAllHabs() + ", nodes "
				+ client.listNodesByNamePattern("*.*.*"));
		// cacheLookupResource returns null for a resource that isn't cached, so this line relies
		// on the read above having brought the node.
		System.out.println("client: fan is "
				+ client.cacheLookupResource("thermo", "lab", "probe-1", "fan").valueToString());

		System.out.println("client: set fan to 3: "
				+ client.setResourceByHabTypeHabIdNodeIdResourceId("thermo", "lab", "probe-1",
						"fan", "3"));
		// The HAB must read to receive the set request and run setResource, which reports the
		// node; only then does the client's read see the new value.
		hab.readFromNag();
		client.readFromNag();

		// Only the node id is passed, as the HAB's type and id are already set.
		System.out.println("HAB: report node lost " + hab.reportLostNode("probe-1"));
		client.readFromNag();
		System.out.println("client: nodes " + client.listAllNodes());
		// With the HAB subscribed by pattern, the last client read brings the loss of the HAB and
		// its nodes.
		hab.disconnectFromNag();
		client.readFromNag();
	}
}
