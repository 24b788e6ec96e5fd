/*
 * Unpacks a Pack200 stream into a jar file in four steps, called in this order: preTransferInput,
 * preTransferOutput, startTransfer and endTransfer. Each step first runs its state check.
 * preTransferOutput opens the target jar, and startTransfer unpacks on the caller's thread. Any
 * read after abort is set marks the transfer aborted and fails with InterruptedIOException, and
 * endTransfer then closes the streams and deletes the partial target.
 */
package com.cisco.ctc.core.download;

import org.apache.commons.compress.java.util.jar.Pack200;

import sellatix.util.KDebug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;

/**
 * Unpacks a Pack200 stream into the target jar (Commons Compress); the unpacker's
 * pack.progress events reach propertyChange.
 */
public class FilePack200Unpacker extends AbstractPack200Transferer {
	private static final KDebug db = new KDebug("FilePack200Unpacker");

	private InputStream in;
	private File target;
	private OutputStream out;

	public FilePack200Unpacker(InputStream in, File target) {
		super(db);
		this.in = in;
		this.target = target;
	}

	public float getEstimatedCompressionRatio() {
		// Passes false because this stream is not GZIP-compressed; the subclass passes true.
		return getEstimatedCompressionRatio(false);
	}

	public InputStream preTransferInput(Object preXferInput) throws IOException {
		checkPreTransferInputState();
		// A null argument keeps the stream given to the constructor.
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
		// Opening the FileOutputStream creates or truncates the target at this step, not when
		// unpacking starts.
		out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
		return out;
	}

	public void startTransfer(InputStream is, OutputStream os) throws IOException {
		checkStartTransferState();
		Pack200.Unpacker unpacker = Pack200.newUnpacker();
		unpacker.addPropertyChangeListener(this);
		// Under the holder's lock, this records which thread is unpacking; the finally block
		// clears it even when unpack fails.
		ThreadHolder th = getThreadHolder();
		synchronized (th) {
			th.unsynchronizedSetThread(Thread.currentThread());
		}
		try {
			unpacker.unpack(new AbortableInput(is), (JarOutputStream) os);
		} finally {
			synchronized (th) {
				th.unsynchronizedSetThread(null);
			}
			unpacker.removePropertyChangeListener(this);
			is.close();
		}
	}

	/** Closes the streams; an aborted transfer leaves no target. */
	public void endTransfer(Object endXferInput) throws IOException {
		checkEndTransferState();
		try {
			in.close();
		} finally {
			if (out != null) {
				out.close();
			}
			// The target is deleted only after an abort, and the debug line is printed only if the
			// delete succeeded.
			if (aborted && target.delete() && db.on()) {
				db.println("deleted aborted " + target);
			}
		}
	}

	public String toString() {
		return getClass().getSimpleName() + " to " + target;
	}

	/**
	 * Stops the unpacker on abort. A plain InputStream on purpose: Commons Compress
	 * unwraps FilterInputStreams by reflection, which Java 17 refuses.
	 */
	private class AbortableInput extends InputStream {
		private final InputStream is;

		AbortableInput(InputStream is) {
			this.is = is;
		}

		/**
		 * Abort is polled before each read, so it takes effect at the next read, not during one
		 * already blocked.
		 */
		private void check() throws InterruptedIOException {
			if (abort) {
				aborted = true;
				throw new InterruptedIOException("transfer aborted: " + target);
			}
		}

		public int read() throws IOException {
			check();
			return is.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			check();
			return is.read(b, off, len);
		}
	}
}
