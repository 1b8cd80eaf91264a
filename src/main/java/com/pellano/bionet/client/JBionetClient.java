package com.pellano.bionet.client;

import com.pellano.bionet.JBionet;
import com.pellano.bionet.PollingThread;
import com.pellano.bionet.util.Hab;
import com.pellano.bionet.util.Node;
import com.pellano.bionet.util.Resource;
import com.pellano.bionet.util.Stream;

import java.util.ArrayList;

/**
 * BioNet client abstract class, extended from JBionet
 *
 */
public abstract class JBionetClient extends JBionet {

	/**
	 * @param initString
	 */
	protected JBionetClient(String initString) {
		// The JBionet constructor loads the native library; only the first instance adds the log
		// appenders.
		super(initString);
	}

	/**
	 * Sets the id.
	 *
	 * @param new_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int setId(String new_id) {
		logger.debug("setId " + new_id);

		return bionet_set_id(new_id);
	}

	/**
	 * @param nag_hostname
	 */
	public void setNagHostname(String nag_hostname) {
		logger.debug("setNagHostname " + nag_hostname);

		bionet_set_nag_hostname(nag_hostname);
	}

	/**
	 * Connects to the network application gateway.
	 *
	 * @return B_TRUE on success, B_FALSE on error
	 */
	public int connectToNag() {
		logger.debug("connectToNag " + this.getClass().getName());

		// Passes the class name in JNI form, for example "com.x.MyClient" becomes
		// "com/x/MyClient", so the native side can look up this class.
		return bionet_connect_to_nag(this.getClass().getName()
				.replace(".", "/"));
	}

	/**
	 * By the connect doc above, the result is B_TRUE or B_FALSE, not 0/-1.
	 */
	public int isConnected() {
		logger.debug("isConnected");

		return bionet_is_connected();
	}

	public String getNagError() {
		logger.error("getNagError");

		return bionet_get_nag_error();
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 */
	public Hab cacheLookupHab(String hab_type, String hab_id) {
		logger.debug("cacheLookupHab " + hab_type + " " + hab_id);

		return bionet_cache_lookup_hab(hab_type, hab_id);
	}

	/**
	 * Call this when you don't already have a pointer to the actual node struct
	 *
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 *
	 * @return a Node from the cache by habType, habId, nodeId
	 */
	public Node cacheLookupNode(String hab_type, String hab_id, String node_id) {
		logger.debug("cacheLookupNode " + hab_type + " " + hab_id + " "
				+ node_id);

		return bionet_cache_lookup_node(hab_type, hab_id, node_id);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 *
	 * @return Resource class
	 */
	public Resource cacheLookupResource(String hab_type, String hab_id,
			String node_id, String resource_id) {
		logger.debug("cacheLookupResource " + hab_type + " " + hab_id + " "
				+ node_id + " " + resource_id);

		return bionet_cache_lookup_resource(hab_type, hab_id, node_id,
				resource_id);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param stream_id
	 *
	 * @return Stream class
	 */
	public Stream cacheLookupStream(String hab_type, String hab_id,
			String node_id, String stream_id) {
		logger.debug("cacheLookupStream " + hab_type + " " + hab_id + " "
				+ node_id + " " + stream_id);

		return bionet_cache_lookup_stream(hab_type, hab_id, node_id, stream_id);
	}

	/**
	 * @param hab_name_pattern
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeHabListByNamePattern(String hab_name_pattern) {
		logger.debug("subscribeHabListByNamePattern " + hab_name_pattern);
		return bionet_subscribe_hab_list_by_name_pattern(hab_name_pattern);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeHabListByHabTypeHabId(String hab_type, String hab_id) {
		logger
				.debug("subscribeHabListByHabTypeHabId " + hab_type + " "
						+ hab_id);
		return bionet_subscribe_hab_list_by_habtype_habid(hab_type, hab_id);
	}

	/**
	 * @param node_name_pattern
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeNodeListByNamePattern(String node_name_pattern) {
		logger.debug("subscribeNodeListByNamePattern " + node_name_pattern);
		return bionet_subscribe_node_list_by_name_pattern(node_name_pattern);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeNodeListByHabTypeHabIdNodeId(String hab_type,
			String hab_id, String node_id) {
		logger.debug("subscribeNodeListByHabTypeHabIdNodeId " + hab_type + " "
				+ hab_id + " " + node_id);
		return bionet_subscribe_node_list_by_habtype_habid_nodeid(hab_type,
				hab_id, node_id);
	}

	/**
	 * @param resource_name_pattern
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeResourceByNamePattern(String resource_name_pattern) {
		logger.debug("subscribeResourceByNamePattern " + resource_name_pattern);
		return bionet_subscribe_resource_by_name_pattern(resource_name_pattern);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int subscribeResourceByHabTypeHabIdNodeIdResourceId(String hab_type,
			String hab_id, String node_id, String resource_id) {
		logger.debug("subscribeResourceByHabTypeHabIdNodeIdResourceId "
				+ hab_type + " " + hab_id + " " + node_id + " "
				+ resource_id);

		return bionet_subscribe_resource_by_habtype_habid_nodeid_resourceid(
				hab_type, hab_id, node_id, resource_id);
	}

	public void readFromNag() {
		logger.debug("readFromNag");

		bionet_read_from_nag();
	}

	/**
	 * @return 0 on success, -1 on error
	 */
	public int nagMessageQueueIsEmpty() {
		logger.debug("nagMessageQueueIsEmpty");

		// The int comes straight from the native call; the Java side does not turn it into a
		// boolean.
		return bionet_nag_message_queue_is_empty();
	}

	/**
	 * Use this together with handleOneQueuedNagMessage or handleQueuedNagMessages to control when
	 * callbacks run.
	 */
	public void readFromNagButDontHandleMessages() {
		logger.debug("readFromNagButDontHandleMessages");

		bionet_read_from_nag_but_dont_handle_messages();
	}

	public void handleOneQueuedNagMessage() {
		logger.debug("handleOneQueuedNagMessage");

		bionet_handle_one_queued_nag_message();
	}

	public void handleQueuedNagMessages() {
		logger.debug("handleQueuedNagMessages");

		bionet_handle_queued_nag_messages();
	}

	public ArrayList<Node> listAllNodes() {
		logger.debug("listAllNodes");

		return bionet_list_all_nodes();
	}

	public ArrayList<Node> listNodesByNamePattern(String node_name_pattern) {
		logger.debug("listNodesByNamePattern " + node_name_pattern);

		return bionet_list_nodes_by_name_pattern(node_name_pattern);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 *
	 * @return Nodes
	 */
	public ArrayList<Node> listNodesByHabTypeHabIdNodeId(String hab_type,
			String hab_id, String node_id) {
		logger.debug("listNodesByHabTypeHabIdNodeId " + hab_type + " " + hab_id
				+ " " + node_id);

		return bionet_list_nodes_by_habtype_habid_nodeid(hab_type, hab_id,
				node_id);
	}

	public ArrayList<Hab> listAllHabs() {
		logger.debug("listAllHabs");

		return bionet_list_all_habs();
	}

	public ArrayList<Hab> listHabsByNamePattern(String hab_name_pattern) {
		logger.debug("listHabsByNamePattern " + hab_name_pattern);

		return bionet_list_habs_by_name_pattern(hab_name_pattern);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 *
	 * @return Habs
	 */
	public ArrayList<Hab> listHabsByTypeAndId(String hab_type, String hab_id) {
		logger.debug("listHabsByTypeAndId " + hab_type + " " + hab_id);

		return bionet_list_habs_by_type_and_id(hab_type, hab_id);
	}

	/**
	 * @param resource
	 * @param new_value
	 *
	 * @return 0 if successful, -1 if there was an error
	 */
	public int setResource(Resource resource, String new_value) {
		logger.debug("setResource " + resource + " " + new_value);

		// The Resource is handed to native code unchanged; the Java side does not check it for
		// null.
		return bionet_set_resource(resource, new_value);
	}

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 * @param new_value
	 *
	 * @return 0 on success, -1 on error
	 */
	public int setResourceByHabTypeHabIdNodeIdResourceId(String hab_type,
			String hab_id, String node_id, String resource_id, String new_value) {
		logger.debug("setResourceByHabTypeHabIdNodeIdResourceId " + hab_type
				+ " " + hab_id + " " + node_id + " " + resource_id + " "
				+ new_value);

		return bionet_set_resource_by_habtype_habid_nodeid_resourceid(hab_type,
				hab_id, node_id, resource_id, new_value);
	}

	/**
	 * @param resource_name_pattern
	 * @param new_value
	 *
	 * @return 0 on success, -1 on error
	 */
	public int setResourceByNamePattern(String resource_name_pattern,
			String new_value) {
		logger.info("setResourceByNamePattern " + resource_name_pattern + " "
				+ new_value);

		// new_value is applied to every resource that matches the pattern.
		return bionet_set_resource_by_name_pattern(resource_name_pattern,
				new_value);
	}

	/**
	 * jCallback is a string that the native side uses to find the callback.
	 */
	public void registerCallbackNewHab(String jCallback) {
		logger.debug("registerCallbackNewHab " + jCallback);

		bionet_register_callback_new_hab(jCallback);
	}

	/**
	 * @param jCallback
	 */
	public void registerCallbackLostHab(String jCallback) {
		logger.debug("registerCallbackLostHab " + jCallback);

		bionet_register_callback_lost_hab(jCallback);
	}

	/**
	 * @param jCallback
	 */
	public void registerCallbackNewNode(String jCallback) {
		logger.debug("registerCallbackNewNode " + jCallback);

		bionet_register_callback_new_node(jCallback);
	}

	/**
	 * @param jCallback
	 */
	public void registerCallbackLostNode(String jCallback) {
		logger.debug("registerCallbackLostNode " + jCallback);

		bionet_register_callback_lost_node(jCallback);
	}

	public void registerCallbackResourceValue(String jCallback) {
		logger.debug("registerCallbackResourceValue " + jCallback);

		bionet_register_callback_resource_value(jCallback);
	}

	/**
	 * The thread is created only once and kept in the static field shared with every JBionet
	 * subclass, so a HAB and a client share a single thread.
	 */
	public void startPolling(JBionetClient jBionetClient) {
		logger.debug("startPolling");

		// This null check is not synchronized, so two threads calling startPolling at the same
		// time could each start a thread.
		if (m_pollingThread == null) {
			m_pollingThread = new PollingThread();
			m_pollingThread.start();
		}

		// The argument, not this, is what gets registered for polling.
		PollingThread.startPolling(jBionetClient);
	}

	public void stopPolling(JBionetClient jBionetClient) {
		logger.debug("stopPolling");

		// The thread keeps running and sleeping after this; only this client's polling stops.
		PollingThread.stopPolling(jBionetClient);
	}

}
