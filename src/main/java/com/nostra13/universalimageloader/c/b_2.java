package com.nostra13.universalimageloader.c;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class b_2 {

	/**
	 * Copies stream, fires progress events by listener, can be interrupted by listener.
	 * 
	 * @param is
	 *            Input stream
	 * @param os
	 *            Output stream
	 * @param listener
	 *            Null-ok
	 * @param bufferSize
	 *            Bytes for buffer size
	 * @return <b>true</b> - if stream copied successfully; <b>false</b> - if copying was interrupted by listener
	 * @throws IOException
	 */
	public static boolean a(InputStream is, OutputStream os, a_2 listener, int bufferSize) throws IOException {
		int current = 0;
		int total = is.available();
		if (total <= 0) {
			total = 512000; // 500 Kb
		}

		final byte[] bytes = new byte[bufferSize];
		int count;
		if (a(listener, current, total)) {
			return false;
		}
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
			current += count;
			if (a(listener, current, total)) {
				return false;
			}
		}
		os.flush();
		return true;
	}

	/**
	 * Whether copying should stop: the listener asked to interrupt before 75% of the data was loaded.
	 */
	private static boolean a(a_2 listener, int current, int total) {
		return !(listener == null || listener.a(current, total) || current * 100 / total >= 75);
	}

	/**
	 * Reads all data from stream and close it silently
	 * 
	 * @param is
	 *            Input stream
	 */
	public static void a(InputStream is) {
		final byte[] bytes = new byte[32768]; // 32 Kb
		try {
			while (is.read(bytes, 0, 32768) != -1) {
			}
		} catch (IOException ignored) {
		} finally {
			a((Closeable) is);
		}
	}

	/**
	 * Close without exceptions
	 * 
	 * @param closeable
	 *            Object to close
	 */
	public static void a(Closeable closeable) {
		try {
			if (closeable!=null) {
				closeable.close();
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * @see b_2#a(InputStream, OutputStream, a_2, int)
	 */
	public static interface a_2 {
		/**
		 * @param current
		 *            Loaded bytes
		 * @param total
		 *            Total bytes for load
		 * @return <b>true</b> - if loading should be continued; <b>false</b> - if loading should be interrupted
		 */
		boolean a(int current, int total);
	}
}
