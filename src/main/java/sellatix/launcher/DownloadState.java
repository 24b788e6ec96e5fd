package sellatix.launcher;

import java.util.Observable;
import java.util.Observer;

/**
 * Progress of one download: the expected size and the bytes written so far,
 * fed by the transferer's notifications (Long.MAX_VALUE = done).
 */
public class DownloadState implements Observer {
	/**
	 * Volatile, so values written by the notifying thread are visible to readers on other threads.
	 */
	private volatile long maximum;
	private volatile long current;
	private volatile boolean done;

	/** @return the expected size in bytes, 0 or less when unknown */
	public long getMaximum() {
		return maximum;
	}

	public void setMaximum(long maximum) {
		this.maximum = maximum;
	}

	public long getCurrent() {
		return current;
	}

	public boolean isDone() {
		return done;
	}

	public void update(Observable o, Object arg) {
		// Notifications that are not a Long are ignored; Long.MAX_VALUE marks the end without
		// changing current.
		if (arg instanceof Long) {
			long n = (Long) arg;
			if (n == Long.MAX_VALUE) {
				done = true;
			} else {
				current = n;
			}
		}
	}
}
