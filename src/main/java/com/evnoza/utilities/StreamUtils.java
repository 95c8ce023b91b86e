package com.evnoza.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for reading and copying streams
 *
 */
public final class StreamUtils {

	private static final int BUFFER_SIZE = 8192;

	// Prevent instantiation
	private StreamUtils() {
	}

	/**
	 * Reads a stream to its end as UTF-8 text and closes it
	 * 
	 * @param is Stream to read
	 * @return The text read
	 * @throws IOException If reading fails
	 */
	public static String asString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Copies everything from one stream to another and closes both
	 * 
	 * @param is Stream to read
	 * @param os Stream to write
	 * @return True if everything was copied
	 */
	public static boolean copyStream(InputStream is, OutputStream os) {
		boolean blnCopied = false;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.flush();
			blnCopied = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			try {
				os.close();
			} catch (IOException e) {
				// Buffered bytes that could not be written make the copy a failure
				blnCopied = false;
			}
		}
		return blnCopied;
	}

	private static void closeQuietly(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			// Nothing left to do with it
		}
	}
}
