/*
 * Stand-in for an Opticon scan engine (MDI3x00; a device, not rebuilt here). Commands arrive as
 * ESC + code + CR and are answered with ACK or NAK. "Z1" is answered with the software version it
 * was made with, "?" + a setting's code with the code in force, both as a CR-terminated line and
 * ACK. "Z" sends the label presented to it: STX, six-digit length, data, code ID, ETX.
 */
package com.ixrivan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class OpticonEngine extends SerialEngine {
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final byte CR = 0x0d;
	private static final byte ESC = 0x1b;

	/** The engine's settings, each a group of codes of which one is in force (the first at start). */
	private static final List<List<String>> SETTINGS = Arrays.asList(Arrays.asList("DP", "DQ"),
			Arrays.asList("6Q", "6P"), Arrays.asList("E3", "E5", "E2", "E4"), Arrays.asList("KP", "KQ"),
			Arrays.asList("E7", "E9", "E6", "E8"));

	private final String version;
	private final String[] inForce = new String[SETTINGS.size()];
	private byte labelCodeId;
	private byte[] labelData;
	private boolean failNext;

	public OpticonEngine(String root, String port, String version) throws IOException {
		super(root, port);
		this.version = version;
		for (int i = 0; i < inForce.length; i++) {
			inForce[i] = SETTINGS.get(i).get(0);
		}
	}

	/**
	 * Puts a label in front of the engine: its code ID and its data as the engine sends it.
	 */
	public synchronized void present(char codeId, byte[] data) {
		labelCodeId = (byte) codeId;
		labelData = data;
	}

	/**
	 * Makes the engine refuse (NAK) the next command.
	 */
	public synchronized void failNext() {
		failNext = true;
	}

	@Override
	protected void receive() throws IOException {
		byte[] buf = pending.toByteArray();
		int end = indexOf(buf, CR);
		if (end < 0) {
			return;
		}
		consume(end + 1);
		int start = indexOf(buf, ESC);
		if (start >= 0 && start < end) {
			answer(new String(buf, start + 1, end - start - 1, "ISO-8859-1"));
		}
		receive();
	}

	private void answer(String code) throws IOException {
		if (failNext) {
			failNext = false;
			send(new byte[] { NAK });
		} else if (code.equals("Z1")) {
			line(version);
		} else if (code.equals("Z")) {
			send(new byte[] { ACK });
			decode();
		} else if (code.equals("Y")) {
			send(new byte[] { ACK });
		} else if (code.startsWith("?") && setting(code.substring(1)) >= 0) {
			line(inForce[setting(code.substring(1))]);
		} else if (setting(code) >= 0) {
			inForce[setting(code)] = code;
			send(new byte[] { ACK });
		} else {
			send(new byte[] { NAK });
		}
	}

	private void line(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = text.getBytes("ISO-8859-1");
		out.write(data, 0, data.length);
		out.write(CR);
		out.write(ACK);
		send(out.toByteArray());
	}

	private void decode() throws IOException {
		if (labelData == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		byte[] length = String.format("%06d", labelData.length).getBytes("ISO-8859-1");
		out.write(length, 0, length.length);
		out.write(labelData, 0, labelData.length);
		out.write(labelCodeId);
		out.write(ETX);
		send(out.toByteArray());
	}

	private static int setting(String code) {
		for (int i = 0; i < SETTINGS.size(); i++) {
			if (SETTINGS.get(i).contains(code)) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(byte[] buf, byte b) {
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == b) {
				return i;
			}
		}
		return -1;
	}
}
