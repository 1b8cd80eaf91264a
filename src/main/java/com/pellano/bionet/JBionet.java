package com.pellano.bionet;

import com.pellano.bionet.configuration.BionetConfig;
import com.pellano.bionet.util.Hab;
import com.pellano.bionet.util.LogContext;
import com.pellano.bionet.util.Node;
import com.pellano.bionet.util.Resource;
import com.pellano.bionet.util.Stream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * BioNet abstract class containing common methods to facilitate
 * loading the native library and initializing logging
 *
 */
public abstract class JBionet {

	/**
	 * Shared logger.
	 */
	protected static Logger logger = Logger.getLogger("JBionet");

	/**
	 * The C Bionet Polling Thread
	 */
	protected static PollingThread m_pollingThread;

	/**
	 * Each construction re-runs the config init and reloads the native library; the log appenders
	 * are attached by the first instance only.
	 */
	public JBionet(String initString) {
		BionetConfig.initialize(initString);
		// The native library has to be loaded before any of the native methods declared below are
		// called, or those calls throw UnsatisfiedLinkError.
		System.loadLibrary(BionetConfig.JNIBIONET);
		// Logging is set up only after the config is initialized, because the thresholds come from
		// BionetConfig.LOG_LEVEL and CONSOLE_LEVEL.
		setUpLogger();
	}

	/**
	 * Attaches a file appender and a console appender to the shared logger, each with its own
	 * threshold taken from the config.
	 */
	private void setUpLogger() {
		// The logger is shared, so a later instance keeps the appenders already attached.
		if (logger.getAllAppenders().hasMoreElements()) {
			return;
		}
		/* Specify the layout for the messages */
		PatternLayout PL = new PatternLayout(
				"%d %5p (%F:%L) - %m%n");

		// log file is named after the current date, with ':' made file-safe
		Date now = new Date();
		// Date.toString gives a string like "Tue Mar 04 10:15:30 UTC 2008", which contains spaces
		// and colons.
		String fileName = now.toString();
		// Replacing the colons gives "Tue Mar 04 10_15_30 UTC 2008.log", because ':' is not
		// allowed in file names on some platforms.
		fileName = fileName.replace(":", "_");
		fileName = fileName.concat(".log");

		FileAppender FA = null;
		try {
			// The path is relative to the working directory under "logs". The final false argument
			// truncates the file instead of appending to it.
			FA = new FileAppender(PL, "logs" + File.separator + fileName, false);
			FA.setThreshold(Level.toLevel(BionetConfig.LOG_LEVEL));
		} catch (IOException e) {
			// If the file cannot be opened, FA stays null and the stack trace is only printed, so
			// the constructor does not fail.
			e.printStackTrace();
		}
		// When the file appender failed, FA is null here and is still passed to addAppender.
		logger.addAppender(FA);

		ConsoleAppender CA = new ConsoleAppender(PL);
		// Level.toLevel falls back to DEBUG when the configured string is not a known level name.
		CA.setThreshold(Level.toLevel(BionetConfig.CONSOLE_LEVEL));
		logger.addAppender(CA);

		logger.debug("file log level " + BionetConfig.LOG_LEVEL);
		logger.debug("console log level " + BionetConfig.CONSOLE_LEVEL);
		logger.debug("Logging initiated.");
	}

	/**
	 * Forwards a log message to the native log handler.
	 *
	 * @param logDomain
	 * @param logLevel
	 * @param message
	 * @param context
	 */
	public static void glibLogHandler(String logDomain, int logLevel,
									  String message, LogContext context) {

		// The message is also logged on the Java side before it is handed to the native handler.
		logger.debug("glibLogHandler " + message);

		// Goes through a static synchronized native method, so it waits for any other native call
		// on JBionet that holds the class lock.
		bionet_glib_log_handler(logDomain, logLevel, message, context);
	}

	/**
	 * @param logDomain
	 * @param logLevel
	 * @param data
	 * @param count
	 */
	public static void logHexDump(String logDomain, int logLevel, String data,
								  int count) {
		logger.debug("logHexDump " + data);

		// count is passed to the native side unchanged; the Java side does not check it against
		// data.length().
		log_hexdump(logDomain, logLevel, data, count);
	}

	/**
	 * @param stream
	 *
	 * @return 0 on success
	 */
	public static int listen(Stream stream) {
		logger.debug("listen");

		// The stream's listen result is returned unchanged; by the doc above, 0 means success.
		return bionet_stream_listen(stream);
	}

	/**
	 * Accepts a connection from a remote node.
	 *
	 * @param stream
	 * @param listeningSocket
	 *
	 * @return 0 on success
	 */
	public static int accept(Stream stream, int listeningSocket) {
		logger.debug("accept " + listeningSocket);

		// listeningSocket is the socket number from an earlier listen and is passed to the native
		// side as is.
		return bionet_stream_accept(stream, listeningSocket);
	}

	/**
	 * Opens a connection to a remote node.
	 *
	 * @param stream
	 *
	 * @return Return value socket
	 */
	public static int connect(Stream stream) {
		logger.info("connect");

		// The native return value is the connected socket, not a 0/-1 status.
		return bionet_stream_connect(stream);
	}

	/**
	 * @param name
	 *
	 * @return 1 if true, 0 if false
	 */
	public int isValidNameComponent(String name) {

		// The result is an int 1/0 instead of a boolean, to match the native API's convention.
		int result = 1;

		// A null name or an empty name both count as invalid.
		if (null == name) {
			result = 0;
			return result;
		}

		if (0 == name.length()) {
			result = 0;
			return result;
		}

		// Only ASCII letters, digits and '-' are allowed. A single character outside that set,
		// such as '.', '_' or '*', makes the whole name invalid.
		for (char c : name.toCharArray()) {
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
					&& (c < '0' || c > '9') && c != '-') {

				result = 0;
				break;
			}
		}

		return result;
	}

	/**
	 * @param name
	 *
	 * @return 1 if true, 0 if false
	 */
	public int isValidNameComponentOrWildcard(String name) {
		// Same rule as isValidNameComponent, except that a lone "*" is also accepted.
		int result = 1;

		if (null == name) {
			result = 0;
			return result;
		}

		if (0 == name.length()) {
			result = 0;
			return result;
		}

		// Only the exact string "*" is accepted as a wildcard; something like "a*" fails the
		// character check below.
		if (0 == name.compareTo("*")) {
			return result;
		}

		for (char c : name.toCharArray()) {
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
					&& (c < '0' || c > '9') && c != '-') {

				result = 0;
				break;
			}
		}

		return result;
	}

	/**
	 * @return API Error Strings
	 */
	public String getNetworkErrorString() {
		// This is logged at error level because it is usually called after a failure.
		logger.error("getNetworkErrorString");

		return bionet_get_network_error_string();
	}

	/**
	 * @return API Errors
	 */
	public int getNetworkError() {
		logger.error("getNetworkError()");

		return bionet_get_network_error();
	}

	/**
	 * @param nag_hostname
	 */
	protected static synchronized native void bionet_set_nag_hostname(
			String nag_hostname);

	/**
	 * Sets the id.
	 *
	 * @param new_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_set_id(String new_id);

	/**
	 * Connects to the network application gateway.
	 *
	 * @param threadName
	 *
	 * @return B_TRUE on success, B_FALSE on error
	 */
	protected static synchronized native int bionet_connect_to_nag(
			String threadName);

	/**
	 * All native methods are static synchronized on JBionet.class, so calls from the polling
	 * thread and from user threads never run inside the native library at the same time.
	 */
	protected static synchronized native int bionet_is_connected();

	protected static synchronized native String bionet_get_nag_error();

	/**
	 * @param hab_type
	 * @param hab_id
	 */
	protected static synchronized native Hab bionet_cache_lookup_hab(
			String hab_type, String hab_id);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 *
	 * @return a Node from the cache by habType, habId, nodeId
	 */
	protected static synchronized native Node bionet_cache_lookup_node(
			String hab_type, String hab_id, String node_id);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 * @return Resource class
	 */
	protected static synchronized native Resource bionet_cache_lookup_resource(
			String hab_type, String hab_id, String node_id, String resource_id);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param stream_id
	 * @return Stream class
	 */
	protected static synchronized native Stream bionet_cache_lookup_stream(
			String hab_type, String hab_id, String node_id, String stream_id);

	/**
	 * @param hab_name_pattern
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_hab_list_by_name_pattern(
			String hab_name_pattern);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_hab_list_by_habtype_habid(
			String hab_type, String hab_id);

	/**
	 * @param node_name_pattern
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_node_list_by_name_pattern(
			String node_name_pattern);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_node_list_by_habtype_habid_nodeid(
			String hab_type, String hab_id, String node_id);

	/**
	 * @param resource_name_pattern
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_resource_by_name_pattern(
			String resource_name_pattern);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_subscribe_resource_by_habtype_habid_nodeid_resourceid(
			String hab_type, String hab_id, String node_id, String resource_id);

	/**
	 * Reads whatever is pending from the NAG and then dispatches it to the registered callbacks.
	 */
	protected static synchronized native void bionet_read_from_nag();

	/**
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_nag_message_queue_is_empty();

	/**
	 * Queues the incoming messages without dispatching them. They are handled later with the
	 * handle_* methods below.
	 */
	protected static synchronized native void bionet_read_from_nag_but_dont_handle_messages();

	protected static synchronized native void bionet_handle_one_queued_nag_message();

	protected static synchronized native void bionet_handle_queued_nag_messages();

	protected static synchronized native ArrayList<Node> bionet_list_nodes_by_name_pattern(
			String node_name_pattern);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @return Nodes
	 */
	protected static synchronized native ArrayList<Node> bionet_list_nodes_by_habtype_habid_nodeid(
			String hab_type, String hab_id, String node_id);

	/**
	 * @return Nodes
	 */
	protected static synchronized native ArrayList<Node> bionet_list_all_nodes();

	/**
	 * @param hab_name_pattern
	 * @return Habs
	 */
	protected static synchronized native ArrayList<Hab> bionet_list_habs_by_name_pattern(
			String hab_name_pattern);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @return Habs
	 */
	protected static synchronized native ArrayList<Hab> bionet_list_habs_by_type_and_id(
			String hab_type, String hab_id);

	/**
	 * @return Habs
	 */
	protected static synchronized native ArrayList<Hab> bionet_list_all_habs();

	/**
	 * @param resource
	 * @param new_value
	 */
	protected static synchronized native int bionet_set_resource(
			Resource resource, String new_value);

	/**
	 * @param hab_type
	 * @param hab_id
	 * @param node_id
	 * @param resource_id
	 * @param new_value
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_set_resource_by_habtype_habid_nodeid_resourceid(
			String hab_type, String hab_id, String node_id,
			String resource_id, String new_value);

	/**
	 * @param resource_name_pattern
	 * @param new_value
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_set_resource_by_name_pattern(
			String resource_name_pattern, String new_value);

	/**
	 * @param jCallback
	 */
	protected static synchronized native void bionet_register_callback_new_hab(
			String jCallback);

	/**
	 * @param jCallback
	 */
	protected static synchronized native void bionet_register_callback_lost_hab(
			String jCallback);

	/**
	 * @param jCallback
	 */
	protected static synchronized native void bionet_register_callback_new_node(
			String jCallback);

	/**
	 * @param jCallback
	 */
	protected static synchronized native void bionet_register_callback_lost_node(
			String jCallback);

	/**
	 * @param jCallback
	 */
	protected static synchronized native void bionet_register_callback_resource_value(
			String jCallback);

	/**
	 * @param new_hab_type
	 */
	protected static synchronized native int hab_set_type(String new_hab_type);

	/**
	 * @param new_hab_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int hab_set_id(String new_hab_id);

	/**
	 * @param nag_hostname
	 */
	protected static synchronized native void hab_set_nag_hostname(
			String nag_hostname);

	/**
	 * @param jhab
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int hab_connect_to_nag(String jhab);

	protected static synchronized native void hab_disconnect_from_nag();

	protected static synchronized native int hab_is_connected();

	protected static synchronized native String hab_get_nag_error();

	/**
	 * @param node
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int hab_report_new_node(Node node);

	/**
	 * @param node
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int hab_report_resource_update(
			Node node);

	/**
	 * @param node_id
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int hab_report_lost_node(String node_id);

	protected static synchronized native void hab_read_from_nag();

	protected static synchronized native void hab_handle_queued_nag_messages();

	/**
	 * @param jCallback
	 */
	protected static synchronized native void hab_register_callback_set_resource(
			String jCallback);

	/**
	 * @return API Error Strings
	 */
	protected static synchronized native String bionet_get_network_error_string();

	/**
	 * @return API Errors
	 */
	protected static synchronized native int bionet_get_network_error();

	protected static synchronized native void bionet_glib_log_handler(
			String logDomain, int logLevel, String message,
			LogContext logContext);

	protected static synchronized native void log_hexdump(String logDomain,
														  int logLevel, String data, int count);

	/**
	 * @param stream
	 * @return 0 on success
	 */
	protected static synchronized native int bionet_stream_listen(Stream stream);

	/**
	 * Accepts a connection from a remote node.
	 *
	 * @param stream
	 * @param listening_socket
	 * @return 0 on success, -1 on error
	 */
	protected static synchronized native int bionet_stream_accept(
			Stream stream, int listening_socket);

	/**
	 * Opens a connection to a remote node.
	 *
	 * @param stream
	 * @return Return value socket
	 */
	protected static synchronized native int bionet_stream_connect(Stream stream);
}
