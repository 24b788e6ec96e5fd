/*
 * An IOException that names the file that could not be written and adds the cause's message to its
 * own.
 */
package com.cisco.ctc.core;

import java.io.File;
import java.io.IOException;

/**
 * A file could not be written.
 */
public class FileNotWriteableException extends IOException {
	private final File file;

	public FileNotWriteableException(IOException cause, File file) {
		super("Cannot write " + file + ": " + cause.getMessage(), cause);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
