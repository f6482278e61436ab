/*
 * Builds and parses the frames of the setup link: getBytes lays out the command byte, a two-byte
 * length and the payload, and createBFMessage checks a received frame against that layout before
 * turning its first byte back into a Commands value. getLogHexString renders bytes for log lines,
 * such as the unknown-command message.
 */
package com.samsung.android.easysetup.esmanager.message;

/**
 * One frame on the setup link: the command byte, the payload length in two bytes (high byte
 * first), then the payload.
 */
public class ByteFormatMessage {
	private static final int HEADER_SIZE = 3;

	public enum Commands {
		EKE_INITIAL_SETUP_0X11(0x11),
		EKE_SERVER_HELLO_0X12(0x12),
		EKE_CLIENT_HELLO_0X13(0x13),
		EKE_SERVER_ACK_0X14(0x14),
		EKE_CLIENT_ACK_0X15(0x15),
		EKE_SEVER_SEND_0X1B(0x1B),
		EKE_CLIENT_SEND_0X1C(0x1C);

		public final byte value;

		Commands(int value) {
			this.value = (byte) value;
		}

		/**
		 * Throws IllegalArgumentException for a byte that names no command.
		 */
		public static Commands valueOf(byte value) {
			// A linear scan of the seven values; this overloads the enum's generated
			// valueOf(String), which still exists beside it.
			for (Commands c : values()) {
				if (c.value == value)
					return c;
			}
			throw new IllegalArgumentException("unknown command " + getLogHexString(new byte[] {value}, 0, 1));
		}
	}

	public final Commands command;
	private final byte[] payload;

	public ByteFormatMessage(Commands command, byte[] payload) {
		this.command = command;
		// The array is kept, not copied, so a change made to it by the caller or through
		// getPayload shows in later getBytes calls.
		this.payload = payload == null ? new byte[0] : payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] getBytes() {
		byte[] frame = new byte[HEADER_SIZE + payload.length];
		frame[0] = command.value;
		// The length takes two bytes, so it runs up to 65535; a 300-byte payload gives 0x01 then
		// 0x2C.
		frame[1] = (byte) (payload.length >> 8);
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
		return frame;
	}

	/**
	 * Reads back one whole frame. A frame that is too short, names no command, or whose length
	 * field disagrees with its size throws IllegalArgumentException.
	 */
	public static ByteFormatMessage createBFMessage(byte[] frame) {
		if (frame == null || frame.length < HEADER_SIZE)
			throw new IllegalArgumentException("frame too short");
		// Masking with 0xff undoes Java's sign extension: a length of 200 arrives as 0x00, 0xC8,
		// and without the mask 0xC8 would read as -56.
		int length = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
		// Checking before the copy keeps arraycopy in bounds; a frame with trailing bytes or a
		// short payload is rejected rather than trimmed.
		if (length != frame.length - HEADER_SIZE)
			throw new IllegalArgumentException("frame length " + length + " but " + (frame.length - HEADER_SIZE) + " bytes");
		byte[] payload = new byte[length];
		System.arraycopy(frame, HEADER_SIZE, payload, 0, length);
		// The command is decoded last, so a frame whose length and command are both bad reports
		// the length.
		return new ByteFormatMessage(Commands.valueOf(frame[0]), payload);
	}

	/**
	 * For example {0x12, 0x00, 0x0a} gives "12 00 0A".
	 */
	public static String getLogHexString(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (sb.length() > 0)
				sb.append(' ');
			// %02X prints a Byte as its unsigned two-digit value, so 0xC8 shows as C8; an offset
			// plus length past the array's end throws.
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}
