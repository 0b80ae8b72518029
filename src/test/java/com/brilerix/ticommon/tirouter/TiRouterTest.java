/*
 * Starts three echo listeners, each prefixing its answer with its index, and a TiRouteConfigServer
 * stub that serves routes to them, then initializes TiRouter from that server once per class. The
 * tests check that routes load and pick their instance from a header value, that Random routes
 * spread over their instances, that a router reconnects after the server side closes, that
 * disposing a separately built router leaves the shared ones working, that initialize reports
 * false when no config server listens, and that a Local route runs the handler in the same
 * process. stop disposes the config server and all three listeners.
 */
package com.brilerix.ticommon.tirouter;

import static com.brilerix.ticommon.TiTestSupport.TIMEOUT;
import static com.brilerix.ticommon.TiTestSupport.WAIT_SECONDS;
import static com.brilerix.ticommon.TiTestSupport.echo;
import static com.brilerix.ticommon.TiTestSupport.freePort;
import static com.brilerix.ticommon.TiTestSupport.message;
import static com.brilerix.ticommon.TiTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.TiTestSupport;
import com.brilerix.ticommon.TiTestSupport.Answer;
import com.brilerix.ticommon.stubs.TiRouteConfigServer;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TiRouterTest {
	/**
	 * Kept so stop can dispose every listener.
	 */
	private static final List<TiSocketListener> _instances = new ArrayList<TiSocketListener>();
	private static final String[] _addresses = new String[3];
	@SuppressWarnings("unchecked")
	private static final LinkedBlockingQueue<TiConnection>[] _accepted = new LinkedBlockingQueue[3];
	private static TiRouteConfigServer _config;

	@BeforeClass
	public static void start() throws Exception {
		TiTestSupport.initialize();
		for (int i = 0; i < _addresses.length; i++) {
			int port = freePort();
			final TiProcessMethod method = echo("e" + i + ":");
			final LinkedBlockingQueue<TiConnection> accepted = _accepted[i] = new LinkedBlockingQueue<TiConnection>();
			// A 300-second idle timeout, so the listener does not close connections during the
			// tests.
			TiSocketListener listener = new TiSocketListener(2, 32 * 1024, 300);
			// Each accepted connection is recorded and then handed to the echo table.
			listener.listen("127.0.0.1", port, 50, conn -> {
				accepted.add(conn);
				method.accept(conn);
			});
			_instances.add(listener);
			_addresses[i] = "127.0.0.1:" + port;
		}
		List<TiRouterInfo> routes = new ArrayList<TiRouterInfo>();
		for (String address : _addresses) {
			// MS routes by the From header and CS by the To header, each over all three instances
			// in order; routesLoadAndPickTheirInstance asserts that MS ids follow this order.
			routes.add(new TiRouterInfo(TiRouteService.MS, TiRouteType.From, 9, address));
			routes.add(new TiRouterInfo(TiRouteService.CS, TiRouteType.To, 9, address));
		}
		// DBA uses Default over instances 0 and 1.
		routes.add(new TiRouterInfo(TiRouteService.DBA, TiRouteType.Default, 9, _addresses[0]));
		routes.add(new TiRouterInfo(TiRouteService.DBA, TiRouteType.Default, 9, _addresses[1]));
		// PAY uses Random over instances 1 and 2.
		routes.add(new TiRouterInfo(TiRouteService.PAY, TiRouteType.Random, 9, _addresses[1]));
		routes.add(new TiRouterInfo(TiRouteService.PAY, TiRouteType.Random, 9, _addresses[2]));
		_config = new TiRouteConfigServer(routes);
		int port = freePort();
		_config.listen("127.0.0.1", port);

		LinkedBlockingQueue<Boolean> loaded = new LinkedBlockingQueue<Boolean>();
		// The callback gets TRUE once the routes have loaded from the config server.
		TiRouter.initialize("127.0.0.1:" + port, loaded::add);
		assertEquals(Boolean.TRUE, loaded.poll(WAIT_SECONDS, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() {
		_config.dispose();
		for (TiSocketListener listener : _instances)
			listener.dispose();
	}

	/**
	 * Sends a Message "x" carrying the header value through the service's router; gives null if
	 * the router makes no transaction, otherwise the response body or TIMEOUT.
	 */
	private static String route(byte service, byte header, long value) throws InterruptedException {
		TiRequest req = message("x");
		req.addHeader(header, value);
		TiTransaction trans = TiRouter.get(service).createTransaction(req);
		return trans == null ? null : send(trans).take();
	}

	@Test(timeout = 60000)
	public void routesLoadAndPickTheirInstance() throws Exception {
		assertEquals(3, TiRouter.get(TiRouteService.MS).getSize());
		assertEquals(2, TiRouter.get(TiRouteService.PAY).getSize());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, TiRouter.getRouterInfo(TiRouteService.MS, i).Id);
			assertEquals(_addresses[i], TiRouter.getRouterInfo(TiRouteService.MS, i).IpAddress);
		}
		// The picks match the value modulo the three instances: From 4 gives 4 % 3 = 1, so e1, and
		// From 0 gives e0.
		assertEquals("e1:x", route(TiRouteService.MS, TiHeaderType.From, 4));
		assertEquals("e0:x", route(TiRouteService.MS, TiHeaderType.From, 0));
		// To 5 gives 5 % 3 = 2, so e2.
		assertEquals("e2:x", route(TiRouteService.CS, TiHeaderType.To, 5));
		// DBA's Default route goes to e0, the first listed address, whatever the header value.
		assertEquals("e0:x", route(TiRouteService.DBA, TiHeaderType.From, 3));
		for (int i = 0; i < 4; i++) {
			// Each PAY request must land on e1 or e2, its only two instances.
			String answer = route(TiRouteService.PAY, TiHeaderType.From, 0);
			assertTrue(answer, "e1:x".equals(answer) || "e2:x".equals(answer));
		}
	}

	@Test(timeout = 60000)
	public void reconnectsAfterTheInstanceCloses() throws Exception {
		assertEquals("e2:x", route(TiRouteService.MS, TiHeaderType.From, 2));
		List<TiConnection> served = new ArrayList<TiConnection>();
		// Takes every connection e2 has accepted so far, including the router's own.
		_accepted[2].drainTo(served);
		assertTrue(served.size() > 0);
		// Closing from the server side forces the router to notice and connect again.
		for (TiConnection conn : served)
			conn.close();

		String answer = TIMEOUT;
		long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
		// the router learns of the close asynchronously; until then a request may fail on it
		while (!"e2:x".equals(answer) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			// Retried every 100 ms until e2 answers or the deadline passes.
			answer = route(TiRouteService.MS, TiHeaderType.From, 2);
		}
		assertEquals("e2:x", answer);
		// A new accepted connection on e2 shows the router made a fresh connection.
		assertNotNull("the router connected again", _accepted[2].poll());
	}

	@Test(timeout = 60000)
	public void disposingOneRouterLeavesTheOthersWorking() throws Exception {
		TiRouter own = new TiRouter("OWN", TiRouteType.Default);
		own.addRouter(new TiRouterInfo("OWN", 0, 0, _addresses[1]));
		// init comes after addRouter and before createTransaction.
		own.init();
		assertEquals("e1:x", send(own.createTransaction(message("x"))).take());
		// After this dispose, the shared MS and CS routers below must still answer.
		own.dispose();
		// From 3 gives 3 % 3 = 0, so e0; To 2 gives e2.
		assertEquals("e0:x", route(TiRouteService.MS, TiHeaderType.From, 3));
		assertEquals("e2:x", route(TiRouteService.CS, TiHeaderType.To, 2));
	}

	@Test(timeout = 60000)
	public void initializeWhereNothingListensCallsBackFalse() throws Exception {
		LinkedBlockingQueue<Boolean> loaded = new LinkedBlockingQueue<Boolean>();
		// The free port is closed again, so nothing listens there and the callback gets FALSE.
		TiRouter.initialize("127.0.0.1:" + freePort(), loaded::add);
		assertEquals(Boolean.FALSE, loaded.poll(WAIT_SECONDS, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void localRouteRunsInProcess() throws Exception {
		TiRouter router = new TiRouter("LOCAL", TiRouteType.Local);
		// The test opens no listener for this route; the echo table given here answers the
		// transactions.
		router.initializeLocal(2, echo("local:"));
		Answer answer = send(router.createTransaction(message("here")));
		assertEquals("local:here", answer.take());
		// A second request is answered as well, so the local route keeps working after its first
		// use.
		assertEquals("local:again", send(router.createTransaction(message("again"))).take());
	}
}
