package com.cisco.sot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SshTest {
	/** A tunnel that writes down each callback. */
	static class Recorder implements Tl1Tunnel {
		/**
		 * One string per callback, so both the order and the arguments compare against a single
		 * list.
		 */
		final List<String> calls = new ArrayList<>();

		public void chnOpenConf(int lch, int rch, int wsize, int psize) { calls.add("conf " + lch + " " + rch + " " + wsize + " " + psize); }
		public void chnOpenFail(int lch, int reason, String desc) { calls.add("fail " + lch + " " + reason + " " + desc); }
		public void chnWndAdjust(int chan, int credit) { calls.add("wnd " + chan + " " + credit); }
		public void chnData(int chan, int n, ByteBuffer buf) {
			byte[] b = new byte[n];
			// Reads exactly n bytes, leaving the buffer at the end of the payload.
			buf.get(b);
			calls.add("data " + chan + " " + new String(b));
		}
		public void chnClose(int chan) { calls.add("close " + chan); }
	}

	/** The requests, encoded one after the other into one buffer, come back out of decode in order. */
	@Test
	public void requestsDecodeIntoTheTunnel() throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(256);
		Ssh.openChannelRs(buf, 7, 9, 4096, 1024);
		byte[] data = "xxRTRV-HDR;yy".getBytes();
		// Offset 2 and length 9 take "RTRV-HDR;" out of "xxRTRV-HDR;yy", dropping both the xx and
		// the yy.
		Ssh.chnDataRq(buf, 7, 9, data, 2, 9);
		// The size includes the header, so DATA_HDR_SIZE + 3 yields three 'e' bytes ("eee").
		Ssh.chnDataEchoRq(buf, 9, (byte) 'e', Ssh.DATA_HDR_SIZE + 3);
		Ssh.chnWndAdjRq(buf, 7, 9, 500);
		Ssh.chnCloseRq(buf, 7, 9);
		// Each encoder advances the buffer by exactly its size constant, so the sizes add up to
		// the position.
		assertEquals(Ssh.OPEN_CHANNEL_RS_SIZE + Ssh.DATA_HDR_SIZE + 9 + Ssh.DATA_HDR_SIZE + 3
				+ Ssh.WINDOW_ADJ_SIZE + Ssh.CLOSE_CHANNEL_SIZE, buf.position());
		buf.flip();
		Recorder tun = new Recorder();
		List<Integer> lengths = new ArrayList<>();
		// Each decode call consumes one message and returns its payload length, or 0 for messages
		// without data.
		while (buf.hasRemaining())
			lengths.add(Ssh.decode(tun, buf));
		// Except for the open response, each message reports the second channel argument given to
		// its encoder (9).
		assertEquals(List.of("conf 7 9 4096 1024", "data 9 RTRV-HDR;", "data 9 eee", "wnd 9 500", "close 9"), tun.calls);
		assertEquals(List.of(0, 9, 3, 0, 0), lengths);
	}

	/** An open failure carries its reason and description; the language tag is skipped. */
	@Test
	public void openFailureDecodes() throws IOException {
		ByteBuffer buf = openFailure("no route", 2, 99);
		buf.flip();
		Recorder tun = new Recorder();
		assertEquals(0, Ssh.decode(tun, buf));
		assertEquals(List.of("fail 5 2 no route"), tun.calls);
		// Decode stops at the end of the message and leaves the following byte unread.
		assertEquals(1, buf.remaining()); // the next message's code byte
	}

	/** Truncated messages of every kind and unknown codes (our own open requests, of their buffer sizes, among them) are IOExceptions. */
	@Test
	public void truncatedAndUnknownMessagesAreRefused() {
		List<ByteBuffer> bad = new ArrayList<>();
		ByteBuffer full = ByteBuffer.allocate(64);
		Ssh.openChannelRs(full, 1, 2, 3, 4);
		bad.add(cut(full, 1));
		full = ByteBuffer.allocate(64);
		Ssh.chnWndAdjRq(full, 1, 2, 3);
		bad.add(cut(full, 1));
		full = ByteBuffer.allocate(64);
		Ssh.chnDataRq(full, 1, 2, new byte[] { 1, 2, 3 }, 0, 3);
		bad.add(cut(full, 1)); // data missing
		// Cutting 4 bytes from a 3-byte payload also removes the last header byte.
		bad.add(cut(full, 4)); // header missing
		full = ByteBuffer.allocate(64);
		Ssh.chnCloseRq(full, 1, 2);
		bad.add(cut(full, 1));
		// The layout is code 1, channel 4, reason 4, description length 4, description 8, tag
		// length 4, tag 2 and trailing byte 1, 28 bytes in all. Each cut below counts from the
		// end.
		ByteBuffer fail = openFailure("no route", 2, 99);
		bad.add(cut(fail, 1 + 1)); // lang tag cut
		bad.add(cut(fail, 1 + 2 + 4)); // lang tag length missing
		bad.add(cut(fail, 1 + 2 + 4 + 3)); // description cut
		bad.add(cut(fail, 1 + 2 + 4 + 8 + 1)); // header cut
		full = ByteBuffer.allocate(64);
		Ssh.openTunnelRq(full, 1);
		// Open requests are only ever sent, so decode refuses them whole as unknown codes.
		assertEquals(Ssh.OPEN_TUNNEL_SIZE, full.position());
		bad.add(cut(full, 0));
		full = ByteBuffer.allocate(64);
		Ssh.openChannelRq(full, 1, 2, 3, "192.100.100.100", 3082);
		assertEquals(Ssh.OPEN_CHANNEL_SIZE, full.position());
		bad.add(cut(full, 0));
		// A code that decode does not know, followed by payload.
		bad.add(ByteBuffer.wrap(new byte[] { (byte) 0xff, 0, 0, 0, 0 }));
		for (int i = 0; i < bad.size(); i++) {
			Recorder tun = new Recorder();
			try {
				Ssh.decode(tun, bad.get(i));
				fail("message " + i + " accepted");
			} catch (IOException expected) {
				// A refused message must not reach the tunnel, not even in part.
				assertEquals("message " + i, List.of(), tun.calls);
			}
		}
	}

	/** MSG_CHANNEL_OPEN_FAILURE for local channel 5, with a language tag, followed by one more byte. */
	private static ByteBuffer openFailure(String desc, int reason, int next) {
		ByteBuffer buf = ByteBuffer.allocate(64);
		// The lengths are 4-byte big-endian, the ByteBuffer default. desc.length() equals the byte
		// count only for single-byte text.
		buf.put((byte) 92).putInt(5).putInt(reason).putInt(desc.length()).put(desc.getBytes());
		buf.putInt(2).put("en".getBytes()).put((byte) next);
		return buf;
	}

	/** The message written to full, less its last n bytes, ready to read. */
	private static ByteBuffer cut(ByteBuffer full, int n) {
		// The duplicate leaves full's position untouched, so the same message can be cut more than
		// once.
		ByteBuffer b = full.duplicate();
		b.flip();
		// flip sets the limit to the end of what was written; n bytes are removed from that end.
		b.limit(b.limit() - n);
		// The slice starts at 0 and cannot read past the cut.
		return b.slice();
	}
}
