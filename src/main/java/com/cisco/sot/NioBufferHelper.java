package com.cisco.sot;

import sellatix.util.KDebug;

import java.nio.ByteBuffer;

/**
 * Tracing of NIO buffers.
 */
public class NioBufferHelper {
	private static final int BYTES_PER_LINE = 16;

	private NioBufferHelper() {}

	/**
	 * Hex dump of the bytes from index offset on, at most max of them, to db.
	 * The buffer's position is unchanged.
	 */
	public static void dump(ByteBuffer buf, KDebug db, int offset, int length, int max) {
		// Bytes past max are only counted in the last line.
		int n = Math.min(length, max);
		StringBuilder hex = new StringBuilder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Absolute get, so the position is not moved. The & 0xff gives 0..255.
			int b = buf.get(offset + i) & 0xff;
			hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16)).append(' ');
			// Printable ASCII is shown as is. Everything else is shown as '.'.
			text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			if ((i + 1) % BYTES_PER_LINE == 0 || i == n - 1) {
				// Pads a short last line so the text column lines up, at 3 chars per byte.
				while (hex.length() < 3 * BYTES_PER_LINE) {
					hex.append(' ');
				}
				// Address of the line's first byte. Example: offset 0x10, i=15, 16 bytes gives
				// 0x10.
				db.println(String.format("%04x  ", offset + i - text.length() + 1) + hex + " " + text);
				hex.setLength(0);
				text.setLength(0);
			}
		}
		if (n < length) {
			db.println("... " + (length - n) + " more bytes");
		}
	}

	/** Hex dump of the remaining bytes, at most max of them. */
	public static void dump(ByteBuffer buf, KDebug db, int max) {
		dump(buf, db, buf.position(), buf.remaining(), max);
	}
}
