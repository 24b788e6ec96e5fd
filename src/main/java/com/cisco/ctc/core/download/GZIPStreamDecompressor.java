/*
 * Writes a GZIP stream to the target file decompressed, by wrapping StreamDecompressor's input in
 * a GZIPInputStream; StreamDecompressor does the rest of the transfer.
 */
package com.cisco.ctc.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Writes the GZIP-decompressed stream to the target file.
 */
public class GZIPStreamDecompressor extends StreamDecompressor {
	public GZIPStreamDecompressor(InputStream in, File target) {
		super(in, target);
	}

	public InputStream preTransferInput(Object preXferInput) throws IOException {
		return new GZIPInputStream(super.preTransferInput(preXferInput));
	}
}
