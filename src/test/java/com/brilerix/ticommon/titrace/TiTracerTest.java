/*
 * Tests TiTracer in two ways: writing hourly log files under a given folder at Warn level, and
 * passing each formatted line to a tracer interface. Both tests use one static tracer created for
 * this class. After each test the tracer is set back to Info level, so one test's file or
 * interface setup does not carry into the next.
 */
package com.brilerix.ticommon.titrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TiTracerTest {
	private static final TiTracer tracer = TiTracer.create(TiTracerTest.class);

	@After
	public void backToConsole() {
		TiTracer.initialize(TiTraceLevel.Info);
	}

	/**
	 * Builds the path logPath + service + "/yyyy-MM-dd/yyyy-MM-dd_HH.log" for the given time and
	 * returns the file's text, or an empty string when no file exists for that hour, so the
	 * results for two hours can simply be joined.
	 */
	private static String hourFile(String logPath, String service, long time) throws IOException {
		File file = new File(logPath + service + "/" + new SimpleDateFormat("yyyy-MM-dd/").format(time)
				+ new SimpleDateFormat("yyyy-MM-dd_HH").format(time) + ".log");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void writesHourlyFilesAtItsLevel() throws IOException {
		String logPath = "trace-logs/";
		// Removes files from earlier runs so the assertions see only this run's lines.
		TiFileUtils.deleteFile(new File(logPath));
		TiTracer.initialize(TiTraceLevel.Warn, "tracer-test", logPath);
		assertFalse(tracer.DebugAvailable());
		assertFalse(tracer.InfoAvailable());
		assertTrue(tracer.WarnAvailable());

		long before = System.currentTimeMillis();
		StringBuilder line = new StringBuilder();
		// Builds a 1000-character body so each of the ten lines is long; the test then checks that
		// a short final line still reaches the file.
		for (int i = 0; i < 100; i++)
			line.append("0123456789");
		for (int i = 0; i < 10; i++)
			tracer.Warn("line " + i + " " + line);
		tracer.Warn("short last line");
		long after = System.currentTimeMillis();

		// the hour may turn between the two readings
		String content = hourFile(logPath, "tracer-test", before) + hourFile(logPath, "tracer-test", after);
		assertTrue(content.startsWith("["));
		// After the first bracket, the header holds the level, the class's simple name and the
		// thread name, followed by CRLF and the message.
		assertTrue(content.contains("]-[Warn]-[TiTracerTest]-[" + Thread.currentThread().getName()
				+ "]\r\nline 0 0123456789"));
		// nothing waits in a buffer: the last line is in the file at once
		assertTrue(content.contains("]\r\nshort last line\r\n"));
	}

	@Test
	public void tracerInterfaceGetsEachLine() {
		final List<String> lines = new ArrayList<String>();
		// The interface receives the level and the whole formatted text, header included.
		TiTracer.setTracerInterface((level, message) -> lines.add(level + " " + message));
		tracer.Error("broken", new IllegalStateException("cause"));
		tracer.Info("fine");
		assertEquals(2, lines.size());
		String thread = "]-[" + Thread.currentThread().getName() + "]\r\n";
		assertTrue(lines.get(0), lines.get(0).startsWith("Error ["));
		// For an error with a throwable, the message line is followed by the exception's string
		// form.
		assertTrue(lines.get(0), lines.get(0).contains("]-[Error]-[TiTracerTest" + thread + "broken\r\n"
				+ "java.lang.IllegalStateException: cause"));
		assertTrue(lines.get(1), lines.get(1).contains("]-[Info]-[TiTracerTest" + thread + "fine\r\n"));
	}
}
