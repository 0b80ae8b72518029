/*
 * Exercises TiFileUtils in a scratch folder: an object saved to a binary file and to a hex file,
 * then loaded back, the MD5 of a file, reading lines, and deleteFile on a folder tree. The Inner
 * type from TiObjectConverterTest serves as the saved object.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TiFileUtilsTest {
	private static final File DIR = new File("file-utils");

	/**
	 * Creates the scratch folder if needed, writes the text's bytes from TiUtil.getBytes, and
	 * returns the file.
	 */
	private static File write(String name, String text) throws IOException {
		DIR.mkdirs();
		File file = new File(DIR, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(TiUtil.getBytes(text));
		}
		return file;
	}

	@Test
	public void filesOfObjectsAndText() throws IOException {
		DIR.mkdirs();
		TiObjectConverterTest.Inner inner = new TiObjectConverterTest.Inner("saved", 11);
		String path = new File(DIR, "inner.bin").getPath();
		TiFileUtils.saveObjectToFile(inner, path);
		TiObjectConverterTest.Inner loaded = TiFileUtils.loadObjectFromFile(TiObjectConverterTest.Inner.class, path);
		assertEquals("saved", loaded.Name);
		assertEquals(11, loaded.Value);
		// Loading from a path where no file exists gives null instead of throwing.
		assertNull(TiFileUtils.loadObjectFromFile(TiObjectConverterTest.Inner.class, new File(DIR, "missing").getPath()));

		String hexPath = new File(DIR, "inner.hex").getPath();
		TiFileUtils.saveObjectToHexFile(inner, hexPath);
		// The hex file holds the hex string of the converter's bytes plus one trailing newline.
		assertEquals(TiHelperHex.getHexString(TiObjectConverter.getBytes(inner)) + "\n", TiFileUtils.readFile(hexPath));

		// This is the well-known MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", TiFileUtils.md5(write("abc.txt", "abc")));
		// readFile turns CRLF into LF and ends every line with LF, the last one included.
		assertEquals("one\ntwo\n", TiFileUtils.readFile(write("lines.txt", "one\r\ntwo").getPath()));

		File sub = new File(DIR, "sub");
		sub.mkdirs();
		write("sub/deep.txt", "x");
		// As the assertions show, deleteFile removes files at every depth but leaves the folders,
		// DIR and sub included, in place.
		TiFileUtils.deleteFile(DIR);
		assertTrue(sub.isDirectory());
		assertFalse(new File(sub, "deep.txt").exists());
		assertEquals(0, DIR.listFiles((dir, name) -> new File(dir, name).isFile()).length);
	}
}
