package com.brilerix.ticommon.stubs;

import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tirouter.TiRouteService;
import com.brilerix.ticommon.tirouter.TiRouteType;
import com.brilerix.ticommon.tirouter.TiRouter;
import com.brilerix.ticommon.tirouter.TiRouterInfo;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: two instances of an echo service, the route configuration stand-in with
 * a From route for service MS over both, and TiRouter sending each command-line word to the
 * instance its From header (the word's index) picks.
 */
public class TiRouterExample {
	private static final String HOST = "127.0.0.1";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: TiRouterExample WORD...  (each word is sent through the router to an echo instance)");
			System.exit(2);
		}
		TiCommon.initialize(TiTraceLevel.Warn, 5);

		String[] instances = new String[2];
		for (int i = 0; i < instances.length; i++) {
			int port = freePort();
			startEcho("instance-" + i, port);
			instances[i] = HOST + ":" + port;
		}
		TiRouteConfigServer config = new TiRouteConfigServer(Arrays.asList(
				new TiRouterInfo(TiRouteService.MS, TiRouteType.From, 0, instances[0]),
				new TiRouterInfo(TiRouteService.MS, TiRouteType.From, 1, instances[1])));
		int configPort = freePort();
		config.listen(HOST, configPort);

		LinkedBlockingQueue<Boolean> loaded = new LinkedBlockingQueue<Boolean>();
		TiRouter.initialize(HOST + ":" + configPort, loaded::add);
		if (!Boolean.TRUE.equals(loaded.poll(20, TimeUnit.SECONDS))) {
			System.out.println("routes did not load");
			System.exit(1);
		}

		for (int i = 0; i < args.length; i++) {
			TiRequest req = new TiRequest(TiRequestMethod.Message);
			req.addHeader(TiHeaderType.From, (long) i);
			req.setBody(args[i]);
			LinkedBlockingQueue<String> answer = new LinkedBlockingQueue<String>();
			TiTransaction trans = TiRouter.get(TiRouteService.MS).createTransaction(req);
			if (trans != null) {
				trans.sendRequestOnEvent(new TiEventTransaction() {
					@Override
					public void responseReceived(TiTransaction trans, TiResponse rsp) {
						answer.add(rsp.getBody().getString());
					}

					@Override
					public void timeOut(TiTransaction trans) {
					}
				});
			}
			String body = answer.poll(10, TimeUnit.SECONDS);
			if (body == null) {
				System.out.println(args[i] + ": no answer");
				System.exit(1);
			}
			System.out.println(args[i] + " -> " + body);
		}
		System.exit(0);
	}

	/** An echo service: answers Message with its own name and the request's body. */
	static TiSocketListener startEcho(final String name, int port) {
		TiProcessInterface[] processers = new TiProcessInterface[TiRequestMethod.Message + 1];
		processers[TiRequestMethod.Message] = (conn, trans) -> trans.sendResponse(TiResponseCode.OK,
				name + ": " + trans.getRequest().getBody().getString());
		TiSocketListener listener = new TiSocketListener(2, 32 * 1024, 300);
		listener.listen(HOST, port, 50, new TiProcessMethod(processers));
		return listener;
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
