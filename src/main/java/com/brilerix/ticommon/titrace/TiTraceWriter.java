/*
 * File sink that appends each message to an hourly log file named yyyy-MM-dd_HH.log, in a
 * yyyy-MM-dd/ folder under _logFileURL + _serviceName. When the hour changes, write closes the
 * previous streams and opens the new file. If that first open fails, it creates the missing
 * folders and the file. It then writes and flushes the message. close releases the stream.
 */
package com.brilerix.ticommon.titrace;

import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

class TiTraceWriter implements TiTracerInterface {
	private static final SimpleDateFormat DIRECTORY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd/");
	private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH");
	private static final long ONE_HOUR_MILLS = 1000 * 60 * 60;

	private String fileName = "";
	/**
	 * -1 never equals an hour bucket, so the first write always opens a file.
	 */
	private long lastCreateFile = -1;

	private BufferedOutputStream bufferedStream;
	private FileOutputStream stream;

	public synchronized void write(TiTraceLevel level, String buffer) {
		long currentTimeMillis = System.currentTimeMillis();
		// start a new log file every hour
		currentTimeMillis = currentTimeMillis - (currentTimeMillis % ONE_HOUR_MILLS);
		if (currentTimeMillis != lastCreateFile) {
			lastCreateFile = currentTimeMillis;
			fileName = FILE_DATE_FORMAT.format(currentTimeMillis);
			
			if (bufferedStream != null && stream.getChannel().isOpen()) {
				try {
					bufferedStream.close();
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			String directoryName = DIRECTORY_DATE_FORMAT.format(currentTimeMillis);
			// _logFileURL is joined without a separator, so it must end with one itself.
			String path = TiTracer._logFileURL + TiTracer._serviceName + "/" + directoryName;
			File traceFile = new File(path + fileName + ".log");
			File directory = new File(path);
			
			try {
				System.out.println(traceFile);
				stream = new FileOutputStream(traceFile, true);
				bufferedStream = new BufferedOutputStream(stream);
			} catch (FileNotFoundException fileNotFoundEx) {
				if (!directory.exists() && !directory.isDirectory()) {
					try {
						directory.mkdirs();
					} catch (Exception ex) {
						if (directory != null) {
							System.out.println(directory.toString());
						}
						ex.printStackTrace();
						return;
					}
				}

				if (!traceFile.exists()) {
					try {
						traceFile.createNewFile();
						stream = new FileOutputStream(traceFile, true);
						bufferedStream = new BufferedOutputStream(stream);
					} catch (IOException ex) {
						if (traceFile != null) {
							System.out.println(traceFile.toString());
						}
						ex.printStackTrace();
						return;
					}
				}
			}

			
		}

		try {
			// This is null when no file has been opened or after close, and then the message is
			// dropped.
			if (bufferedStream != null) {
				// Flushed after each write, so no text is lost when the process exits or dies.
				bufferedStream.write(TiUtil.getBytes(buffer));
				bufferedStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized void close() {
		try {
			if (bufferedStream != null) {
				bufferedStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Later writes in the same hour are skipped; a new file opens only when the hour changes.
		bufferedStream = null;
	}

}
