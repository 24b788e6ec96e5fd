package com.cisco.ctc.core.cache;

import com.cisco.ctc.core.CtcBootstrapJar;

import java.io.File;

/**
 * A jar file in the cache: a bootstrap jar of a layer (with its state) or an external jar.
 */
public class CtcCachedFile {
	/**
	 * VALID, INVALID and ECLIPSED go with a bootstrap jar; the one-argument constructor gives
	 * EXTERNAL.
	 */
	public enum State { VALID, INVALID, EXTERNAL, ECLIPSED }

	public final File file;
	/**
	 * Not final, unlike file and bootstrapJar, so the state can change after construction.
	 */
	public State state;
	/** the layer jar this file holds, null for an external jar */
	public final CtcBootstrapJar bootstrapJar;

	/** an external (non-bootstrap) jar */
	public CtcCachedFile(File file) {
		this(file, State.EXTERNAL, null);
	}

	/**
	 * Nothing here checks that state and bootstrapJar agree; an EXTERNAL state with a non-null jar
	 * is accepted.
	 */
	public CtcCachedFile(File file, State state, CtcBootstrapJar bootstrapJar) {
		this.file = file;
		this.state = state;
		this.bootstrapJar = bootstrapJar;
	}

	public String getPath() {
		return file.getPath();
	}

	public String toString() {
		return file + " " + state + (bootstrapJar == null ? "" : " " + bootstrapJar);
	}
}
