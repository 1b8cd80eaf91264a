/*
 * Runs a background loop that, every BionetConfig.POLL_INTERVAL milliseconds, reads from the NAG
 * and handles queued messages for at most one registered JBionetClient and one JBionetHab. The
 * static startPolling and stopPolling set or clear these targets, which the running thread sees
 * through volatile static fields. The constructor resets both flags, so JBionetClient.startPolling
 * creates and starts the thread first and only then registers itself.
 */
package com.pellano.bionet;

import com.pellano.bionet.client.JBionetClient;
import com.pellano.bionet.configuration.BionetConfig;
import com.pellano.bionet.hab.JBionetHab;

import org.apache.log4j.Logger;

public class PollingThread extends Thread {
	protected static Logger m_logger = Logger.getLogger("JBionet");

	private static volatile JBionetClient m_bionetClient;

	private static volatile JBionetHab m_bionetHab;

	private static volatile boolean m_clientWantsPolling;

	private static volatile boolean m_habWantsPolling;

	/**
	 * Both flags are static, so creating a new instance switches polling off for anything already
	 * registered.
	 */
	public PollingThread() {
		m_clientWantsPolling = false;
		m_habWantsPolling = false;
	}

	/**
	 * Find out if we're configured for polling. If so poll forever
	 */
	@Override
	public void run() {
		// With an interval of zero or less, the loop is skipped and run returns after logging.
		if (BionetConfig.POLL_INTERVAL > 0) {
			m_logger.debug("Client will poll for queued messages every "
					+ BionetConfig.POLL_INTERVAL + " milliseconds");

			while (true) {
				try {
					Thread.sleep(BionetConfig.POLL_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The references are read once, as stopPolling on another thread may clear them
				// between the two calls.
				JBionetClient bionetClient = m_bionetClient;
				if (m_clientWantsPolling && bionetClient != null) {
					bionetClient.readFromNag();
					bionetClient.handleQueuedNagMessages();
				}

				JBionetHab bionetHab = m_bionetHab;
				if (m_habWantsPolling && bionetHab != null) {
					bionetHab.readFromNag();
					bionetHab.handleQueuedNagMessages();
				}
			}
		}

		m_logger.debug("Not configured for polling");
	}

	/**
	 * A later call of the same kind replaces the earlier target, and any other JBionet subtype is
	 * ignored.
	 */
	public static void startPolling(JBionet jBionet) {
		m_logger.debug("Starting Poll thread");

		if (jBionet instanceof JBionetClient) {
			m_bionetClient = (JBionetClient) jBionet;
			m_clientWantsPolling = true;
		} else if (jBionet instanceof JBionetHab) {
			m_bionetHab = (JBionetHab) jBionet;
			m_habWantsPolling = true;
		}
	}

	/**
	 * The slot is cleared by the argument's type alone, even when it is not the instance that was
	 * registered.
	 */
	public static void stopPolling(JBionet jBionet) {
		m_logger.debug("Stopping Poll thread");

		if (jBionet instanceof JBionetClient) {
			m_bionetClient = null;
			m_clientWantsPolling = false;
		} else if (jBionet instanceof JBionetHab) {
			m_bionetHab = null;
			m_habWantsPolling = false;
		}
	}

}
