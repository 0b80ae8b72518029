/*
 * Gives the tests shared setup. The static initializer configures the library once per JVM with
 * Info tracing and a two-second session timeout, and test classes call initialize() only to force
 * that class load before they open sockets. freePort finds an unused TCP port, and echo builds a
 * method table that answers Message requests. Connect and Answer turn library callbacks into
 * blocking queues. The test thread polls those queues with a ten-second bound, so a callback that
 * never comes shows up as null instead of a hang.
 */
package com.brilerix.ticommon;

import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared pieces of the tests: free ports, an echo service, and events that hand results to the
 * test thread with bounded waits.
 */
public class TiTestSupport {
	/** Session timeout of every transaction in the test JVM, in seconds. */
	public static final int SESSION_TIMEOUT = 2;
	/**
	 * Bound in seconds for every poll on the helper queues; a null result means nothing arrived
	 * within it.
	 */
	public static final long WAIT_SECONDS = 10;
	/**
	 * Queued by Answer in place of a body when a transaction times out, so tests can compare it
	 * with the expected strings.
	 */
	public static final String TIMEOUT = "timeout";

	static {
		// Runs on the first touch of this class, which gives the library its trace level and
		// session timeout before any connection is made.
		TiCommon.initialize(TiTraceLevel.Info, SESSION_TIMEOUT);
	}

	/**
	 * Calling this loads the class and so runs the static initializer above; the method body has
	 * nothing else to do.
	 */
	public static void initialize() {
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port, and the socket closes on return, so the port is
		// only free at that moment and is not reserved for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Answers TiRequestMethod.Message with the name and the request's body. */
	public static TiProcessMethod echo(final String name) {
		// The table is indexed by request method code and sized Message + 1 so that slot exists;
		// every other slot stays null, so for example Notify has no handler.
		TiProcessInterface[] processers = new TiProcessInterface[TiRequestMethod.Message + 1];
		// Example: echo("echo:") answers a Message whose body is "m0" with the body "echo:m0".
		processers[TiRequestMethod.Message] = (conn, trans) -> trans.sendResponse(TiResponseCode.OK,
				name + trans.getRequest().getBody().getString());
		return new TiProcessMethod(processers);
	}

	public static TiRequest message(String body) {
		TiRequest req = new TiRequest(TiRequestMethod.Message);
		req.setBody(body);
		return req;
	}

	/** Collects connections, or counts a failure. */
	public static class Connect implements TiEventSocketConnect {
		/**
		 * An unbounded queue, so a connector that reports several connections loses none of them.
		 */
		public final LinkedBlockingQueue<TiConnection> connections = new LinkedBlockingQueue<TiConnection>();
		/**
		 * The count is one, so the first connectFailed releases any await.
		 */
		public final CountDownLatch failed = new CountDownLatch(1);

		@Override
		public void connected(TiConnection connection) {
			connections.add(connection);
		}

		@Override
		public void connectFailed() {
			failed.countDown();
		}

		public TiConnection take() throws InterruptedException {
			// Returns null if no connection came within WAIT_SECONDS.
			return connections.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		}
	}

	/** Collects the response body of a transaction, or TIMEOUT. */
	public static class Answer implements TiEventTransaction {
		private final LinkedBlockingQueue<String> _results = new LinkedBlockingQueue<String>();

		@Override
		public void responseReceived(TiTransaction trans, TiResponse rsp) {
			// A response without a body is queued as an empty string, so it is never mistaken for
			// the null that take() returns when nothing arrived.
			_results.add(rsp.getBody() == null ? "" : rsp.getBody().getString());
		}

		@Override
		public void timeOut(TiTransaction trans) {
			_results.add(TIMEOUT);
		}

		public String take() throws InterruptedException {
			return _results.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		}
	}

	public static Answer send(TiTransaction trans) {
		Answer answer = new Answer();
		// The request goes out with this Answer as its event, and the caller later blocks on
		// take() for the body or TIMEOUT.
		trans.sendRequestOnEvent(answer);
		return answer;
	}
}
