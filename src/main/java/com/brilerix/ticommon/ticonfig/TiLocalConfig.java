/*
 * Loads key=value settings from service.config in the parent directory and then the working
 * directory, so a key in the local file replaces the parent's value. Getters read the resulting
 * map, and the int getters fall back to a default instead of throwing.
 */
package com.brilerix.ticommon.ticonfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class TiLocalConfig {

	private HashMap<String, String> _map = new HashMap<String, String>();

	public static TiLocalConfig create(String serviceName) {
		return new TiLocalConfig(serviceName);
	}

	public TiLocalConfig(String serviceName) {
		try {
			File file = new File("../service.config");
			if (file.exists()) {
				readConfig(file);
			}
			File localFile = new File("service.config");
			if (localFile.exists()) {
				readConfig(localFile);
			}
		} catch (FileNotFoundException e) {
			// Read errors are printed and leave whatever keys were loaded so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void readConfig(File file) throws FileNotFoundException,
			IOException {
		FileReader dr = new FileReader(file);
		BufferedReader br = new BufferedReader(dr);

		while (br.ready()) {
			String line = br.readLine();
			// Limit 2 keeps any later '=' in the value, so a=b=c gives key a and value b=c; lines
			// without '=' are skipped.
			String[] pair = line.split("=", 2);
			if (pair.length == 2) {
				String key = pair[0].trim();
				String value = pair[1].trim();
				_map.put(key, value);
				System.out.println("readConfig: " + key + " - " + value);
			}
		}
		br.close();
		dr.close();
	}

	public String getConfig(String key) {
		return _map.get(key);
	}

	public int getInt(String key) {
		try {
			// Missing and non-numeric values both give -1, which cannot be told apart from a
			// stored -1.
			if (_map.get(key) == null) {
				return -1;
			} else {
				return Integer.parseInt(_map.get(key));
			}
		} catch (Exception ex) {
			return -1;
		}
	}

	public int getInt(String key, int def) {
		try {
			if (_map.get(key) == null) {
				return def;
			} else {
				return Integer.parseInt(_map.get(key));
			}
		} catch (Exception ex) {
			return def;
		}
	}

}
