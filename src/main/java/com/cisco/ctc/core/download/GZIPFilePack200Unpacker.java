/*
 * Follows the same steps as FilePack200Unpacker, but wraps the input in a GZIPInputStream first.
 */
package com.cisco.ctc.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a GZIP-compressed Pack200 stream into the target jar.
 */
public class GZIPFilePack200Unpacker extends FilePack200Unpacker {
	public GZIPFilePack200Unpacker(InputStream in, File target) {
		super(in, target);
	}

	public float getEstimatedCompressionRatio() {
		return getEstimatedCompressionRatio(true);
	}

	public InputStream preTransferInput(Object preXferInput) throws IOException {
		// The GZIPInputStream constructor reads the GZIP header at once, so a bad header fails
		// here.
		return new GZIPInputStream(super.preTransferInput(preXferInput));
	}
}
