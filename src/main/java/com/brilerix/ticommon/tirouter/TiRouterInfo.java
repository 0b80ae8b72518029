/*
 * Describes one endpoint of a service route; the TiFieldAnnotation ids let TiObjectConverter
 * decode it from a Notify header value.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiRouterInfo {
	@TiFieldAnnotation(id = 1)
	public String ServiceName;
	@TiFieldAnnotation(id = 2)
	public int RouteType;
	@TiFieldAnnotation(id = 3)
	public int Id;
	@TiFieldAnnotation(id = 4)
	public String IpAddress;

	public TiRouterInfo() {
	}

	public TiRouterInfo(String serviceName, int routeType, int id, String ipAddr) {
		this.ServiceName = serviceName;
		this.RouteType = routeType;
		this.Id = id;
		this.IpAddress = ipAddr;
	}

	/**
	 * Stores the name for a TiRouteService id; Local falls to the default case and is stored as 0,
	 * the Default number.
	 */
	public TiRouterInfo(byte serviceName, TiRouteType routeType, int id, String ipAddr) {
		this.ServiceName = TiRouteService.get(serviceName);
		switch (routeType) {
		case From:
			this.RouteType = 1;
			break;
		case To:
			this.RouteType = 2;
			break;
		case Random:
			this.RouteType = 3;
			break;
		default:
			this.RouteType = 0;
			break;
		}
		this.Id = id;
		this.IpAddress = ipAddr;
	}
}
