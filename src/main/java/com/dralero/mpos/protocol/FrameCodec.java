package com.dralero.mpos.protocol;

/**
 * The reader's frame: 55 AA, packet type, sequence number, content length (2 bytes, low byte
 * first), content, LRC (XOR of type through content), CC 33. The phone sends type 01 with content
 * = command code + data; the reader answers type 02 with the same sequence number and content =
 * code + status + data, and reports results of long operations unasked as type 03 with content =
 * report code + status + data.
 */
public class FrameCodec {

	public static final byte TYPE_REQUEST = 0x01;
	public static final byte TYPE_REPLY = 0x02;
	public static final byte TYPE_REPORT = 0x03;

	private byte lastSeq;
	private byte[] reply;

	/**
	 * A request frame; it also starts a new exchange, so the reply of the last one is dropped.
	 */
	public byte[] encode(byte seq, byte[] code, byte[] data) {
		lastSeq = seq;
		reply = null;
		int dataLen = data == null ? 0 : data.length;
		int len = code.length + dataLen;
		byte[] frame = new byte[len + 9];
		frame[0] = 0x55;
		frame[1] = (byte) 0xAA;
		frame[2] = TYPE_REQUEST;
		frame[3] = seq;
		frame[4] = (byte) len;
		frame[5] = (byte) (len >> 8);
		System.arraycopy(code, 0, frame, 6, code.length);
		if (dataLen > 0) {
			System.arraycopy(data, 0, frame, 6 + code.length, dataLen);
		}
		frame[6 + len] = lrc(frame, 2, 4 + len);
		frame[7 + len] = (byte) 0xCC;
		frame[8 + len] = 0x33;
		return frame;
	}

	/**
	 * Checks the reply to the last encoded request. 0: done, the reply is the data after the
	 * status; 1: the reader reports an error, the reply is code + status + data; 2: no valid
	 * frame; 3: a valid frame answering another request. Other than 0 and 1 the reply is null.
	 */
	public int verify(byte[] frame, byte[] code) {
		reply = null;
		byte[] content = content(frame, TYPE_REPLY);
		if (content == null) {
			return 2;
		}
		if (frame[3] != lastSeq || content.length < 3 || content[0] != code[0]
				|| content[1] != code[1]) {
			return 3;
		}
		if (content[2] != 0) {
			reply = content;
			return 1;
		}
		reply = new byte[content.length - 3];
		System.arraycopy(content, 3, reply, 0, reply.length);
		return 0;
	}

	/**
	 * Checks a report with the given code and sequence number. 0: the reply is its whole content
	 * (code + status + data); 2: no valid frame; 3: a valid frame with another code or sequence
	 * number, the reply is null.
	 */
	public int verify(byte[] frame, byte[] code, byte seq) {
		reply = null;
		byte[] content = content(frame, TYPE_REPORT);
		if (content == null) {
			return 2;
		}
		if (frame[3] != seq || content.length < 3 || content[0] != code[0]
				|| content[1] != code[1]) {
			return 3;
		}
		reply = content;
		return 0;
	}

	public byte[] getReply() {
		return reply;
	}

	private static byte[] content(byte[] frame, byte type) {
		if (frame == null || frame.length < 9 || frame[0] != 0x55 || frame[1] != (byte) 0xAA
				|| frame[2] != type) {
			return null;
		}
		int len = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
		if (frame.length != len + 9 || frame[6 + len] != lrc(frame, 2, 4 + len)) {
			return null;
		}
		byte[] content = new byte[len];
		System.arraycopy(frame, 6, content, 0, len);
		return content;
	}

	private static byte lrc(byte[] b, int off, int len) {
		byte x = 0;
		for (int i = off; i < off + len; i++) {
			x ^= b[i];
		}
		return x;
	}
}
