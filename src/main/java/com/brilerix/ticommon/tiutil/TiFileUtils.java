/*
 * File helpers that read a text file into a string, delete files under a path, write objects
 * through TiObjectConverter as raw or hex bytes and read them back, and hash a file with MD5. Most
 * methods catch their own errors and signal failure with an empty string, null or a printed stack
 * trace instead of throwing.
 */
package com.brilerix.ticommon.tiutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TiFileUtils {
	/**
	 * Shared by every md5 call, which is why md5 is synchronized; Java platforms are required to
	 * provide MD5.
	 */
	static MessageDigest md = null;

	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
		}
	}

	public static String readFile(String fileName) {
		final StringBuilder sb = new StringBuilder("");
		String content = "";

		try (InputStream is = new FileInputStream(fileName)) {
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				// Each line gets a trailing newline, so a file holding lines a and b returns
				// "a\nb\n"; an I/O error returns an empty string.
				while (reader.ready()) {
					sb.append(reader.readLine() + "\n");
				}

				content = sb.toString();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return content;
	}

	public static void deleteFile(File file) {
		if (!file.exists())
			return;

		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			// Directories are descended and each file inside is deleted; the directories
			// themselves are not passed to delete.
			File[] childFile = file.listFiles();

			if ((childFile == null) || (childFile.length == 0))
				return;

			for (File f : childFile) {
				deleteFile(f);
			}
		}
	}

	public static void saveObjectToFile(Object object, String filePath) {
		try {
			try (FileOutputStream fos = new FileOutputStream(filePath)) {
				fos.write(TiObjectConverter.getBytes(object));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveObjectToHexFile(Object object, String filePath) {
		try {
			try (FileOutputStream fos = new FileOutputStream(filePath)) {
				fos.write(TiHelperHex.getHexString(TiObjectConverter.getBytes(object)).getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static <E> E loadObjectFromFile(Class<E> clazz, String filePath) {
		E ret = null;

		try {
			try (FileInputStream fis = new FileInputStream(filePath)) {
				// An empty or unopenable file, or any exception from the converter, ends in null.
				if ((fis != null) && (fis.available() > 0)) {
					byte[] buff = new byte[fis.available()];

					fis.read(buff);
					ret = TiObjectConverter.getObject(clazz, buff);
				}
			}

			if (ret != null) {
				return ret;
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns null when the file is missing or a read fails.
	 */
	public static synchronized String md5(File f) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			// Drops anything a failed earlier read left in the shared digest.
			md.reset();
			// The file is fed to the digest in 100 KB chunks.
			byte[] buffer = new byte[1024 * 100];
			int length;
			while ((length = fis.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}

			return TiHelperHex.getHexString(md.digest());
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
