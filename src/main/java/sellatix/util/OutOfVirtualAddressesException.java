package sellatix.util;

/**
 * No virtual address is left for an address: the range of virtual addresses is exhausted.
 */
public class OutOfVirtualAddressesException extends RuntimeException {
	private final String address;
	private final String startAddr;
	private final String endAddr;

	/**
	 * Keeps the requested address and the exhausted range's bounds as given, for handlers to
	 * report. Nothing is checked; any may be null.
	 */
	public OutOfVirtualAddressesException(String msg, String address, String startAddr, String endAddr) {
		super(msg);
		this.address = address;
		this.startAddr = startAddr;
		this.endAddr = endAddr;
	}

	public String getAddress() {
		return address;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public String getEndAddr() {
		return endAddr;
	}
}
