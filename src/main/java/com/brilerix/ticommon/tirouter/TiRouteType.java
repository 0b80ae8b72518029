package com.brilerix.ticommon.tirouter;

/**
 * TiRouter maps route type numbers 0 to 4 onto these values in declaration order.
 */
public enum TiRouteType {
	Default, From, To, Random, Local
}
