/*
 * Copies an input stream unchanged into a target file. preTransferInput and preTransferOutput may
 * replace the source and the target given to the constructor, and preTransferOutput opens the
 * file. startTransfer copies one stream into the other and always closes the input. endTransfer
 * closes both streams and deletes the target when the transfer was aborted.
 */
package com.cisco.ctc.core.download;

import sellatix.util.KDebug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Copies the stream to the target file as it is.
 */
public class StreamDecompressor extends AbstractTransferer {
	private static final KDebug db = new KDebug("StreamDecompressor");

	private InputStream in;
	private File target;
	private OutputStream out;

	public StreamDecompressor(InputStream in, File target) {
		super(db);
		this.in = in;
		this.target = target;
	}

	public InputStream preTransferInput(Object preXferInput) throws IOException {
		checkPreTransferInputState();
		if (preXferInput != null) {
			in = (InputStream) preXferInput;
		}
		return in;
	}

	public OutputStream preTransferOutput(Object preXferOutput) throws IOException {
		checkPreTransferOutputState();
		if (preXferOutput != null) {
			target = (File) preXferOutput;
		}
		// The stream is kept in a field so that endTransfer can close it; FileOutputStream creates
		// or truncates the target.
		out = new BufferedOutputStream(new FileOutputStream(target));
		return out;
	}

	public void startTransfer(InputStream is, OutputStream os) throws IOException {
		checkStartTransferState();
		try {
			streamCopy(is, os);
		} finally {
			// The input is closed even when the copy fails.
			is.close();
		}
		// An abort stops the copy without an exception, so it is turned into one here.
		if (aborted) {
			throw new InterruptedIOException("transfer aborted: " + target);
		}
	}

	/** Closes the streams; an aborted transfer leaves no target. */
	public void endTransfer(Object endXferInput) throws IOException {
		checkEndTransferState();
		try {
			in.close();
		} finally {
			// out stays null when preTransferOutput was never called.
			if (out != null) {
				out.close();
			}
			// The debug line is printed only when the delete succeeded.
			if (aborted && target.delete() && db.on()) {
				db.println("deleted aborted " + target);
			}
		}
	}

	public String toString() {
		return getClass().getSimpleName() + " to " + target;
	}
}
