package com.pellano.bionet.hab;

import com.pellano.bionet.JBionet;
import com.pellano.bionet.PollingThread;
import com.pellano.bionet.util.Node;

/**
 * BioNet HAB abstract class, extended from JBionet
 *
 */
public abstract class JBionetHab extends JBionet {

	/**
	 * @param initString
	 */
	protected JBionetHab(String initString) {
		super(initString);
	}

	/**
	 * @param new_hab_type
	 *
	 * @return 0 on success, -1 on error
	 */
	public int setType(String new_hab_type) {
		logger.debug("setType " + new_hab_type);

		// Returns -1 for a type that isn't a valid name component, for example "".
		return hab_set_type(new_hab_type);
	}

	/**
	 * @param new_hab_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int setId(String new_hab_id) {
		logger.debug("setId " + new_hab_id);

		return hab_set_id(new_hab_id);
	}

	/**
	 * @param nag_hostname
	 */
	public void setNagHostname(String nag_hostname) {
		logger.debug("setNagHostname " + nag_hostname);

		hab_set_nag_hostname(nag_hostname);
	}

	/**
	 * Connects to the network application gateway.
	 *
	 * @return 0 on success, -1 on error
	 */
	public int connectToNag() {
		logger.debug("connectToNag " + this.getClass().getName());

		// The class name in JNI form, so the native side can look up this class.
		return hab_connect_to_nag(this.getClass().getName().replace(".", "/"));
	}

	public void disconnectFromNag() {
		logger.debug("disconnectFromNag");

		hab_disconnect_from_nag();
	}

	/**
	 * @return 1 if connected, 0 if not
	 */
	public int isConnected() {
		logger.debug("isConnected");

		return hab_is_connected();
	}

	public String getNagError() {
		logger.error("getNagError");

		return hab_get_nag_error();
	}

	/**
	 * @param node
	 *
	 * @return 0 on success, -1 on error
	 */
	public int reportNewNode(Node node) {
		logger.debug("reportNewNode " + node);

		return hab_report_new_node(node);
	}

	/**
	 * Reports the node's dirty resources, then cleans them.
	 *
	 * @param node
	 *
	 * @return 0 on success, -1 on error
	 */
	public int reportResourceUpdate(Node node) {
		logger.debug("reportResourceUpdate " + node);

		return hab_report_resource_update(node);
	}

	/**
	 * @param node_id
	 *
	 * @return 0 on success, -1 on error
	 */
	public int reportLostNode(String node_id) {
		logger.debug("reportLostNode " + node_id);

		// Returns -1 for a node id that was never reported, and getNagError then names that id.
		return hab_report_lost_node(node_id);
	}

	public void readFromNag() {
		logger.debug("readFromNag");

		// Reads from the NAG and handles what it read, so registered callbacks run within this
		// call.
		hab_read_from_nag();
	}

	public void handleQueuedNagMessages() {
		logger.debug("handleQueuedNagMessages");

		// Handles only messages already queued and reads nothing new.
		hab_handle_queued_nag_messages();
	}

	/**
	 * The callback is a static method of that name on this class, taking the Resource and the new
	 * value as a String.
	 */
	public void registerCallbackSetResource(String jCallback) {
		logger.debug("registerCallbackSetResource " + jCallback);

		hab_register_callback_set_resource(jCallback);
	}

	/**
	 * The thread is shared with every JBionet subclass, as in JBionetClient.
	 */
	public void startPolling(JBionetHab jBionetHab) {
		logger.debug("startPolling");

		// Only the first call starts the thread; later calls add this HAB to it.
		if (m_pollingThread == null) {
			m_pollingThread = new PollingThread();
			m_pollingThread.start();
		}

		PollingThread.startPolling(jBionetHab);
	}

	public void stopPolling(JBionetHab jBionetHab) {
		logger.debug("stopPolling");

		// Removes only this HAB from polling; the shared thread keeps running.
		PollingThread.stopPolling(jBionetHab);
	}

}
