package com.peltevex.mobilegateway.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying for request bodies. Neither method closes a stream.
 */
public class IOUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies everything up to the end of the input.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Copies exactly size bytes and reads no further. An input that ends sooner throws
	 * EOFException, since the receiver expects size bytes.
	 */
	public static void copy(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = size;
		while (remaining > 0) {
			int read = in.read(buffer, 0, (int)Math.min(buffer.length, remaining));
			if (read == -1) {
				throw new EOFException(String.format("Input ended after %d of %d bytes", size - remaining, size));
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
	}
}
