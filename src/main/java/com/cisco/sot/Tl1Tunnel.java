package com.cisco.sot;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Receives the channel messages that {@link Ssh#decode(Tl1Tunnel, ByteBuffer)} decodes.
 */
public interface Tl1Tunnel {
	/** Channel open confirmed: local and remote channel, window and packet size. */
	void chnOpenConf(int lch, int rch, int wsize, int psize) throws IOException;

	/** Channel open failed, with the reason code and its description. */
	void chnOpenFail(int lch, int reason, String desc) throws IOException;

	/** The peer grants credit more bytes on the channel. */
	void chnWndAdjust(int chan, int credit) throws IOException;

	/** n bytes of channel data, starting at the buffer's position. */
	void chnData(int chan, int n, ByteBuffer buf) throws IOException;

	/**
	 * Peer closed chan. The close message carries no other field.
	 */
	void chnClose(int chan) throws IOException;
}
