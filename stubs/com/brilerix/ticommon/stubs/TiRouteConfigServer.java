package com.brilerix.ticommon.stubs;

import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tirouter.TiRouterInfo;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the route configuration server, another program that cannot be had here. It serves
 * the route table it is given, the way TiRouter.initialize reads it: on a Register request it
 * sends, for each service, one Notify request whose headers each carry one TiRouterInfo (Ids
 * 0..n-1 in list order), then one Register request that ends the table.
 */
public class TiRouteConfigServer {
	private final List<List<TiRouterInfo>> _services = new ArrayList<List<TiRouterInfo>>();
	private TiSocketListener _listener;

	public TiRouteConfigServer(List<TiRouterInfo> routes) {
		LinkedHashMap<String, List<TiRouterInfo>> services = new LinkedHashMap<String, List<TiRouterInfo>>();
		for (TiRouterInfo info : routes) {
			List<TiRouterInfo> service = services.get(info.ServiceName);
			if (service == null) {
				service = new ArrayList<TiRouterInfo>();
				services.put(info.ServiceName, service);
			}
			service.add(new TiRouterInfo(info.ServiceName, info.RouteType, service.size(), info.IpAddress));
		}
		_services.addAll(services.values());
	}

	public void listen(String address, int port) {
		TiProcessInterface[] processers = new TiProcessInterface[TiRequestMethod.Register + 1];
		processers[TiRequestMethod.Register] = (conn, trans) -> {
			for (List<TiRouterInfo> service : _services) {
				TiRequest req = new TiRequest(TiRequestMethod.Notify);
				for (TiRouterInfo info : service) {
					req.addHeader(info, TiHeaderType.Index);
				}
				conn.createTransaction(req).sendRequest();
			}
			conn.createTransaction(new TiRequest(TiRequestMethod.Register)).sendRequest();
		};
		_listener = new TiSocketListener(2, 32 * 1024, 300);
		_listener.listen(address, port, 50, new TiProcessMethod(processers));
	}

	public void dispose() {
		_listener.dispose();
	}
}
