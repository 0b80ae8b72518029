/*
 * Checks that TiLocalConfig.create reads key = value lines from service.config in both the parent
 * and the working directory, and that a key set in the local file overrides the parent's. Lines
 * without '=' are ignored, getInt gives -1 or the given default when a value is missing or not a
 * number, and @After deletes both files after each test.
 */
package com.brilerix.ticommon.ticonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class TiLocalConfigTest {
	private static final File PARENT = new File("../service.config");
	private static final File LOCAL = new File("service.config");

	private static void write(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@After
	public void remove() {
		// delete returns false for a file that is absent, which is ignored here, so cleanup also
		// works after a test that failed before writing.
		PARENT.delete();
		LOCAL.delete();
	}

	@Test
	public void localFileOverridesParent() throws IOException {
		// "url=a=b" shows the line splits at the first '=' only, and the spaces around "port" and
		// "7001" are trimmed.
		write(PARENT, "port = 7001\nname=parent\nurl=a=b\n");
		// "bad=12x" is not an integer, so getInt("bad") gives -1 and getInt("bad", 5) gives 5.
		write(LOCAL, "name = local\nno separator here\nbad=12x\n");
		TiLocalConfig config = TiLocalConfig.create("svc");
		assertEquals("local", config.getConfig("name"));
		assertEquals("a=b", config.getConfig("url"));
		assertEquals(7001, config.getInt("port"));
		assertNull(config.getConfig("no separator here"));
		assertEquals(-1, config.getInt("bad"));
		assertEquals(-1, config.getInt("missing"));
		assertEquals(5, config.getInt("bad", 5));
		assertEquals(6, config.getInt("missing", 6));
		assertEquals(7001, config.getInt("port", 6));
	}
}
