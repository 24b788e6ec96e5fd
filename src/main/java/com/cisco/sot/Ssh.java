package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.nio.ByteBuffer;

/***
Coding and tracing of SSH TCP messages.
Note that there is no real SSH content here.
 */

public class Ssh {

	private static KDebug dbg = new KDebug("Ssh");

	// ---------------- Byte Constants
	private static final int SSH_CODE_LEN    = 1; // message code is one byte
	private static final int SSH_INT_LEN     = 4; // SSH ints are 4 octets bigendian
	private static final int SSH_STR_HDR_LEN = 4; // SSH strings have a length header

	// ---------------- Msg builders
	
	private static final String CHANNEL_DIRECT_TCP  = "direct-tcp";
	private static final String CHANNEL_SOTL1_TUNNEL = "sotl1-tunnel";

	/**
	 * 1 + 4 + 12 + 4 + 4 + 4 = 29 bytes.
	 */
	static final int OPEN_TUNNEL_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_STR_HDR_LEN + CHANNEL_SOTL1_TUNNEL.length() + // type
			SSH_INT_LEN + // sender id
			SSH_INT_LEN + // window size
			SSH_INT_LEN;  // packet size
	
	/**
	 * 1 + (4+10) + 12 + (4+15) + 4 + 8 = 58 bytes. It is sized for a dest of at most 15 chars.
	 */
	static final int OPEN_CHANNEL_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_STR_HDR_LEN + CHANNEL_DIRECT_TCP.length() + // type
			SSH_INT_LEN + // sender id
			SSH_INT_LEN + // window size
			SSH_INT_LEN + // packet size
			SSH_STR_HDR_LEN + "192.100.100.100".length() + // address
			SSH_INT_LEN + // port
			SSH_INT_LEN + // source address
			SSH_INT_LEN; // source port

	/**
	 * 1 + 4*4 = 17 bytes.
	 */
	static final int OPEN_CHANNEL_RS_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_INT_LEN + // sender id
			SSH_INT_LEN + // recipient id
			SSH_INT_LEN + // window size
			SSH_INT_LEN;  // packet size

	/**
	 * 1 + 4 = 5 bytes.
	 */
	static final int CLOSE_CHANNEL_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_INT_LEN;   // recipient id

	/**
	 * 1 + 4 + 4 = 9 bytes.
	 */
	static final int WINDOW_ADJ_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_INT_LEN + // recipient id
			SSH_INT_LEN;  // credit

	/**
	 * 1 + 4 + 4 = 9 bytes. The data follows this header.
	 */
	static final int DATA_HDR_SIZE =
			SSH_CODE_LEN + // msg code
			SSH_INT_LEN + // recipient id
			SSH_INT_LEN;  // data length

	// ------------- Message codes 
	// see RFC 4254 The Secure Shell (SSH) Connection Protocol

	private static final byte MSG_CHANNEL_OPEN              = 90;
	private static final byte MSG_CHANNEL_OPEN_CONFIRMATION = 91;
	private static final byte MSG_CHANNEL_OPEN_FAILURE      = 92;
	private static final byte MSG_CHANNEL_WINDOW_ADJUST     = 93;
	private static final byte MSG_CHANNEL_DATA              = 94;
	/**
	 * Codes 90, 95 and 96 are not decoded. They reach decode's default case and throw.
	 */
	private static final byte MSG_CHANNEL_CLOSE             = 97;

	// ------------- Error Codes 
	// see RFC 4254 The Secure Shell (SSH) Connection Protocol

	private static final byte OPEN_CONNECT_FAILED              = 2;
	private static final byte OPEN_UNKNOWN_CHANNEL_TYPE        = 3;
	private static final byte OPEN_RESOURCE_SHORTAGE           = 4;

	private Ssh() {}

	// ---------------------------- put string *just* puts it on the channel,
	//                              does not check space
	private static void putString(ByteBuffer buf, String s) {
		// The header counts chars, so it matches the bytes written only when each char encodes to
		// one byte, as ASCII does.
		buf.putInt(s.length());
		// A buffer that is too small throws BufferOverflowException.
		buf.put(s.getBytes());
	}

	// ------------------- Open Tunnel Request  (29 bytes total)
	//    - message code               0      1
	//    - Header:
	//        - tag length             1      4
	//        - tag                    5      'sotl1-tunnel'
	//    - sender channel             17
	//    - initial window size        21
	//    - maximum packet size        25
	/**
	 * Open Tunnel for tl1 data.
	 */
	public static void openTunnelRq(ByteBuffer buf, int sendChnId) {
		// The tunnel open asks for window size 0 and packet size 0.
		buf.put(MSG_CHANNEL_OPEN);
		putString(buf, CHANNEL_SOTL1_TUNNEL);
		buf.putInt(sendChnId); // sender channel
		buf.putInt(0); // window size
		buf.putInt(0); // packet size
		if (dbg.on())
			dbg.println("Open Tunnel Rq");
	}

	// ------------------- Open New Channel
	/**
	 * Open New Channel for port I/O.
	 */
	public static void openChannelRq(ByteBuffer buf, int sendChnId, int wsize, int psize, String dest, int dport)
	{
		buf.put(MSG_CHANNEL_OPEN);
		putString(buf, CHANNEL_DIRECT_TCP);
		buf.putInt(sendChnId);  // sender channel
		buf.putInt(wsize);      // window size
		buf.putInt(psize);      // packet size
		putString(buf, dest);
		buf.putInt(dport);      // destination port
		// An int 0 is the same bytes as an empty SSH string, so the source address goes out empty.
		buf.putInt(0);          // source addr
		buf.putInt(0);          // source port
		if (dbg.on())
			dbg.println("Chn-Open-Req id="+Integer.toHexString(sendChnId)+"/0"+" dest="+dest+":"+dport);
	}

	//------------------- Channel data (from southbound)
	/**
	 * Send counted data. We send a message header, but also specify how many
	 * of the bytes that follow are counted and meant to be gathered.
	 *  [MSG] send message header
	 * @param n data length
	 */
	public static void chnDataRq(ByteBuffer buf, int sendChnId, int recipChnId, byte[] data, int from, int n) {
		// The message carries only recipChnId. sendChnId is used for the trace alone.
		buf.put(MSG_CHANNEL_DATA);
		buf.putInt(recipChnId);
		buf.putInt(n); // just length, data follows
		buf.put(data,from,n);
		if (dbg.on()) {
			dbg.println("Chn-Data-Req id="+Integer.toHexString(sendChnId)+"/"+Integer.toHexString(recipChnId)+" L="+n);
			if (dbg.isFinestEnabled()) {
				// position()-n is where the data just written starts.
				NioBufferHelper.dump(buf, dbg, buf.position()-n, n, 256);
			}
		}
	}

	//--- Channel data (from northbound/echo)
	/** Echo raw channel data; n is the total message length including the header. */
	public static void chnDataEchoRq(ByteBuffer buf, int sendChnId, byte data, int n) {
		buf.put(MSG_CHANNEL_DATA);
		buf.putInt(sendChnId);
		// n must be at least DATA_HDR_SIZE. Example: n=20 gives 11 payload bytes, all equal to
		// data.
		int len = n - DATA_HDR_SIZE;
		buf.putInt(len); // length is always post-header length 
		if (dbg.on()) {
			dbg.println("Chn-Data-Echo-Req remid="+Integer.toHexString(sendChnId)+ " L="+n);
		}
		for (int i = 0; i < len; i++)
			buf.put(data);
		if (dbg.isFinestEnabled()) {
			// Dumps the whole message, header included.
			NioBufferHelper.dump(buf, dbg,buf.position()-n, n, 256);
		}
	}

	//-------------------- Channel Window Adjust (from northbound)
	public static void chnWndAdjRq(ByteBuffer buf, int sendChnId, int recipChnId, int credit){
		buf.put(MSG_CHANNEL_WINDOW_ADJUST);
		// sendChnId appears only in the trace.
		buf.putInt(recipChnId);
		buf.putInt(credit);
		if (dbg.on())
			dbg.println("Chn-Wndw-Req id="+Integer.toHexString(sendChnId)+"/"+Integer.toHexString(recipChnId)+" credit="+credit);
	}

	//-------------------- Channel data ... close 
	public static void chnCloseRq(ByteBuffer buf, int sendChnId, int recipChnId) {
		buf.put(MSG_CHANNEL_CLOSE);
		buf.putInt(recipChnId);
		if (dbg.on())
			dbg.println("Chn-Clos-Req id="+Integer.toHexString(sendChnId)+"/"+Integer.toHexString(recipChnId));
	}

	//-------------------- Open Channel Confirmation -- north bound
	public static void openChannelRs(ByteBuffer buf, int recipChnId, int sendChnId, int wsize, int psize) {
		buf.put(MSG_CHANNEL_OPEN_CONFIRMATION);
		// Recipient comes before sender in this message.
		buf.putInt(recipChnId);
		buf.putInt(sendChnId);
		buf.putInt(wsize);
		buf.putInt(psize);
	}

	// =======================================================================
	
    // ------------------------------ bad incoming packet ---------------------------------
    // Rewind, trace & throw, so this simply aborts processing.
    private static void decodeError(ByteBuffer buf, String msg) throws IOException {
   		// Rewinds to position 0, not to the mark, so the dump starts at the buffer's start and
   		// shows at most 64 bytes. This method always throws, so no case continues on short data.
   		buf.rewind();
		NioBufferHelper.dump(buf, dbg, 64);
		throw new IOException(msg);
    }

    // ----------------------------- main decoder: input buffer ----------------------------- 
    // Decodes one message from the buffer and passes it on to the tunnel.
    // Returns: length of channel data handed to the tunnel, 0 for other messages.
    public static int decode(Tl1Tunnel tun, ByteBuffer buf) throws IOException {
    	byte code;
    	int n = 0;  // channel data length

        buf.mark();
        // <MSGCODE> & read
		code = buf.get();
		switch(code) {
		case MSG_CHANNEL_OPEN_CONFIRMATION:
			// [MSG] Channel Open confirmation
	        if (buf.remaining() < 16) // 4 ints after code
				decodeError(buf, "SSH_MSG_CHANNEL_OPEN_CONFIRMATION truncated header");
	        int lch = buf.getInt();
	        int rch = buf.getInt();
	        int wsize = buf.getInt();
	        int psize = buf.getInt();
	        if (dbg.on())
	        	dbg.println("Chn Open Cnf id="+Integer.toHexString(lch)+"/"+Integer.toHexString(rch)+" wsize="+wsize+" psize="+psize);
			// lch is the recipient channel (ours), rch the peer's sender channel.
			tun.chnOpenConf(lch, rch, wsize, psize);
			break;
		case MSG_CHANNEL_OPEN_FAILURE:
			// [MSG] Channel Open failure
	        if (buf.remaining() < 12) // 3 ints after code
				decodeError(buf, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated header");
	        lch = buf.getInt();
	        int code2 = buf.getInt(); // reason 
	        int descLen = buf.getInt(); // length of description
	        if (buf.remaining() < descLen) // enough for desc?
				decodeError(buf, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated desc in header");
			byte[] descdata = new byte[descLen];
			buf.get(descdata);
	        if (buf.remaining() < 4) // enough for lang?
				decodeError(buf, "SSH_MSG_CHANNEL_OPEN_FAILURE lang tag missing in header");
	        int langLen = buf.getInt(); // length of language tag
	        if (langLen > buf.remaining())
				decodeError(buf, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated lang tag in header");
	        // The language tag is skipped, not read.
	        buf.position(buf.position()+langLen);
			// Decoded with the platform default charset.
			String desc = new String(descdata);
	        if (dbg.on())
	        	dbg.println("Chn Open Fail id="+Integer.toHexString(lch)+" reason="+code2+" desc="+desc);
			tun.chnOpenFail(lch, code2, desc);
			break;
		case MSG_CHANNEL_WINDOW_ADJUST:
			// [MSG] Channel Window Adjust (AKA flow control)
	        if (buf.remaining() < 8) // channel, credit
				decodeError(buf, "SSH_MSG_CHANNEL_WINDOW_ADJUST truncated header");
        	int chan = buf.getInt(); 
			int credit = buf.getInt(); 
	        if (dbg.on())
	        	dbg.println("Chn-Wndw-Ind id="+Integer.toHexString(chan)+" credit="+credit);
	        tun.chnWndAdjust(chan, credit); 
			break;
		case MSG_CHANNEL_DATA:
			// [MSG] Channel Data
	        if (buf.remaining() < 8) // channel, datalen
				decodeError(buf, "SSH_MSG_CHANNEL_DATA truncated header");
        	// decode does not skip the n data bytes. chnData has to consume them before the next
        	// decode.
        	chan = buf.getInt(); 
			n = buf.getInt(); // length of data
	        if (n > buf.remaining())
				decodeError(buf, "SSH_MSG_CHANNEL_DATA truncated data");
	        if (dbg.on()) {
	        	dbg.println("Chn-Data-Ind id="+Integer.toHexString(chan)+" L="+n);
	        	if (dbg.isFinestEnabled()) {
	        		// Absolute reads leave the position at the data for the tunnel.
	        		NioBufferHelper.dump(buf, dbg, buf.position(), n, 256);
	        	}
	        }
			tun.chnData(chan, n, buf);
			break;
		case MSG_CHANNEL_CLOSE:
			// [MSG] Channel Close
	        if (buf.remaining() < 4) // 1 int after message code
				decodeError(buf, "SSH_MSG_CHANNEL_CLOSE truncated header");
        	chan = buf.getInt();
	        if (dbg.on())
	        	dbg.println("Chn-Clos-Ind id="+Integer.toHexString(chan));
			tun.chnClose(chan);
			break;
		default:
			decodeError(buf, "Invalid SSH code:"+(code&0xff)+
					" 0x"+Integer.toHexString(code&0xff));
			break;
		}
		return n;
    }
 }
