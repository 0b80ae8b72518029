/*
 * Holds one process-wide service name in a public static field.
 */
package com.brilerix.ticommon.ticonfig;

public class TiConfig {
	public static String SERVICENAME;
}
