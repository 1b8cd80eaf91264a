/*
 * Checks that polling runs the callbacks without the test calling read. The settings give a poll
 * interval of 20 ms. The client's first poll stops its own polling from inside readFromNag, and
 * the test then starts polling again. After that, a reported value reaches the client's callback
 * and a set reaches the HAB's callback.
 */
package com.pellano.bionet.client;

import static org.junit.Assert.assertTrue;

import com.pellano.bionet.client.ClientTest.TestClient;
import com.pellano.bionet.client.ClientTest.TestHab;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PollingTest {

	/**
	 * Checks every 50 ms, up to 100 times, that is five seconds. On failure it lists the events
	 * gathered so far.
	 */
	private static void await(String event) throws InterruptedException {
		for (int i = 0; i < 100 && !ClientTest.events.contains(event); i++) {
			Thread.sleep(50);
		}
		assertTrue(ClientTest.events.toString(), ClientTest.events.contains(event));
	}

	@Test
	public void pollingHandsMessagesToTheCallbacks() throws Exception {
		File settings = File.createTempFile("bionet", ".properties");
		settings.deleteOnExit();
		Files.write(settings.toPath(), "POLL_INTERVAL=20\n".getBytes());
		// Replaces the HAB shared with ClientTest; its static set callback adds to the same events
		// list.
		ClientTest.hab = new TestHab(settings.getPath());
		CountDownLatch stopped = new CountDownLatch(1);
		TestClient client = new TestClient(settings.getPath()) {
			@Override
			public void readFromNag() {
				super.readFromNag();
				if (stopped.getCount() > 0) {
					// as another thread may, between the polling thread's read and its handling
					stopPolling(this);
					stopped.countDown();
				}
			}
		};
		client.startPolling(client);
		// Waits until the first poll has stopped polling, then starts it again on the same client.
		stopped.await();
		client.startPolling(client);
		ClientTest.hab.startPolling(ClientTest.hab);

		client.subscribeResourceByNamePattern("t.h.p:r1");
		ClientTest.report("p");
		await("p:r1=5");
		client.setResourceByNamePattern("t.h.p:r1", "4");
		await("set p:r1=4");
	}
}
