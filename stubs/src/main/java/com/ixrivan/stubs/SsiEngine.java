/*
 * Stand-in for a Motorola SSI scan engine (SE955, SE4710; a device, not rebuilt here). It keeps
 * the parameters set, answers REQUEST_REVISION with the revision it was made with, and on
 * START_DECODE sends the label presented to it as DECODE_DATA packets (status 2 for all but the
 * last), or the no-read message when none is presented and that message is turned on.
 */
package com.ixrivan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SsiEngine extends SerialEngine {
	private static final int ACK = 0xD0;
	private static final int NAK = 0xD1;
	private static final int PARAM_SEND = 0xC6;
	private static final int PARAM_REQUEST = 0xC7;
	private static final int PARAM_DEFAULTS = 0xC8;
	private static final int REQUEST_REVISION = 0xA3;
	private static final int REPLY_REVISION = 0xA4;
	private static final int START_DECODE = 0xE4;
	private static final int DECODE_DATA = 0xF3;
	private static final int HOST = 0x04;
	private static final int NO_READ_MESSAGE = 0x5E;
	private static final int CODE39 = 0x01;
	/** Label bytes carried by one DECODE_DATA packet. */
	private static final int CHUNK = 200;

	/** Faults the engine can be told to make in its next answer. */
	public enum Fault {
		BAD_CHECKSUM, WRONG_SOURCE, NAK
	}

	private final byte[] revision;
	private final Map<String, Integer> params = new LinkedHashMap<String, Integer>();
	/** Opcode and status of every packet received from the host. */
	private final List<int[]> received = new ArrayList<int[]>();
	private Fault fault;
	private int labelType;
	private byte[] labelPrefix;
	private byte[] labelData;

	/**
	 * @param revision the REPLY_REVISION data, as the module parses it
	 */
	public SsiEngine(String root, String port, byte[] revision) throws IOException {
		super(root, port);
		this.revision = revision;
	}

	/**
	 * Puts a label in front of the engine: its SSI code type, its code ID and its text.
	 */
	public synchronized void present(int type, String codeId, String text, Charset charset) {
		labelType = type;
		labelPrefix = codeId.getBytes(charset);
		labelData = text.getBytes(charset);
	}

	/**
	 * Sends the label presented at once, as when the engine's own trigger is pulled.
	 */
	public synchronized void pullTrigger() throws IOException {
		decode();
	}

	public synchronized void presentNothing() {
		labelData = null;
	}

	public synchronized void failNext(Fault fault) {
		this.fault = fault;
	}

	public synchronized List<int[]> getReceived() {
		return new ArrayList<int[]>(received);
	}

	@Override
	protected void receive() throws IOException {
		byte[] buf = pending.toByteArray();
		if (buf.length == 0) {
			return;
		}
		int length = buf[0] & 0xFF;
		if (length < 4) {
			// wake-up byte or noise
			consume(1);
			receive();
			return;
		}
		if (buf.length < length + 2) {
			return;
		}
		consume(length + 2);
		int opcode = buf[1] & 0xFF;
		received.add(new int[] { opcode, buf[3] & 0xFF });
		answer(opcode, Arrays.copyOfRange(buf, 4, length));
		receive();
	}

	private void answer(int opcode, byte[] data) throws IOException {
		if (fault != null && opcode != ACK && opcode != NAK) {
			Fault f = fault;
			fault = null;
			if (f == Fault.NAK) {
				sendPacket(NAK, 0, new byte[] { 0x01 }, null);
			} else {
				sendPacket(ACK, 0, new byte[0], f);
			}
			return;
		}
		switch (opcode) {
		case ACK:
		case NAK:
			break;
		case REQUEST_REVISION:
			sendPacket(REPLY_REVISION, 0, revision, null);
			break;
		case PARAM_SEND:
			for (int pos = 1; pos < data.length;) {
				int size = numberSize(data[pos]);
				params.put(key(data, pos, size), data[pos + size] & 0xFF);
				pos += size + 1;
			}
			ack();
			break;
		case PARAM_REQUEST:
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(0xFF);
			for (int pos = 0; pos < data.length;) {
				int size = numberSize(data[pos]);
				Integer value = params.get(key(data, pos, size));
				if (value != null) {
					reply.write(data, pos, size);
					reply.write(value);
				}
				pos += size;
			}
			sendPacket(PARAM_SEND, 0, reply.toByteArray(), null);
			break;
		case PARAM_DEFAULTS:
			// Clearing the table makes every parameter read back as absent after a reset, whereas
			// a real SSI engine restores its default values and reports them.
			params.clear();
			ack();
			break;
		case START_DECODE:
			ack();
			decode();
			break;
		default:
			ack();
			break;
		}
	}

	private void decode() throws IOException {
		if (labelData == null) {
			Integer noRead = params.get(key(new byte[] { NO_READ_MESSAGE }, 0, 1));
			if (noRead != null && noRead == 1) {
				sendPacket(DECODE_DATA, 0, new byte[] { CODE39, 'B', 'N', 'R' }, null);
			}
			return;
		}
		for (int pos = 0; pos < labelData.length || pos == 0; pos += CHUNK) {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(labelType);
			// a one-character code ID starts every packet, a longer one only the first
			if (pos == 0 || labelPrefix.length == 1) {
				packet.write(labelPrefix, 0, labelPrefix.length);
			}
			int end = Math.min(labelData.length, pos + CHUNK);
			packet.write(labelData, pos, end - pos);
			sendPacket(DECODE_DATA, end < labelData.length ? 2 : 0, packet.toByteArray(), null);
			if (end == labelData.length) {
				break;
			}
		}
	}

	private void ack() throws IOException {
		sendPacket(ACK, 0, new byte[0], null);
	}

	private void sendPacket(int opcode, int status, byte[] data, Fault f) throws IOException {
		byte[] packet = new byte[data.length + 6];
		packet[0] = (byte) (data.length + 4);
		packet[1] = (byte) opcode;
		packet[2] = (byte) (f == Fault.WRONG_SOURCE ? HOST : 0);
		packet[3] = (byte) status;
		System.arraycopy(data, 0, packet, 4, data.length);
		int sum = 0;
		for (int i = 0; i < data.length + 4; i++) {
			sum += packet[i] & 0xFF;
		}
		int checksum = (-sum + (f == Fault.BAD_CHECKSUM ? 1 : 0)) & 0xFFFF;
		packet[packet.length - 2] = (byte) (checksum >> 8);
		packet[packet.length - 1] = (byte) checksum;
		send(packet);
	}

	/** A parameter number takes 1 byte, 2 after 0xF0-0xF7, 3 after 0xF8. */
	private static int numberSize(byte first) {
		int b = first & 0xFF;
		return b < 0xF0 ? 1 : (b == 0xF8 ? 3 : 2);
	}

	private static String key(byte[] data, int pos, int size) {
		return Arrays.toString(Arrays.copyOfRange(data, pos, pos + size));
	}
}
