/*
 * Formats epoch milliseconds and parses date strings with SimpleDateFormat, caching one formatter
 * per pattern and thread in a shared concurrent map. The one-argument methods use a static default
 * pattern, and a call to initialize replaces it for every later call.
 */
package com.brilerix.ticommon.tiutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class TiDateFormatter {
	private static String _format = "yyyy-MM-dd HH:mm";
	private static ConcurrentHashMap<String, SimpleDateFormat> _map = new ConcurrentHashMap<String, SimpleDateFormat>();
	
	public TiDateFormatter() {
	}
	
	public static void initialize(String format) {
		_format = format;
	}
	
	public static String format(long time) {
		return format(time, _format);
	}
	
	public static String format(long time, String format) {
		SimpleDateFormat sdf;
		// Keying on the thread id confines each cached SimpleDateFormat, which is not thread-safe,
		// to a single thread.
		String key = format + Thread.currentThread().getId();
				
		if (null == (sdf = _map.get(key))) {
			sdf = new SimpleDateFormat(format);
			_map.put(key, sdf);
		}
		
		return sdf.format(time);
	}
	
	public static Date getDate(String time) {
		return getDate(time, _format);
	}
	
	public static Date getDate(String time, String format) {
		SimpleDateFormat sdf;
		String key = format + Thread.currentThread().getId();
				
		if (null == (sdf = _map.get(key))) {
			sdf = new SimpleDateFormat(format);
			_map.put(key, sdf);
		}
		
		// Unparseable input prints the stack trace and yields null.
		try {
			return sdf.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
