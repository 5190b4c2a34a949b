/*
 * Stand-in for a Honeywell scan engine (IT5x00, N3600; a device, not rebuilt here) speaking the
 * menu protocol: SYN M CR + commands joined by ';' + '.', each echoed with ACK, ENQ (unknown tag)
 * or NAK (bad value). It keeps the values set, answers "TAG?" with the value and "TAG*" with the
 * range, REVINF with the revision it was made with, and on SYN T CR sends the label presented to
 * it framed with the prefix and suffix set (hex pairs after the two-digit symbology; 5C80 is the
 * code ID).
 */
package com.ixrivan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class HoneywellEngine extends SerialEngine {
	private static final char ACK = 0x06;
	private static final char ENQ = 0x05;
	private static final char NAK = 0x15;
	private static final String MENU = "\u0016M\r";
	private static final String TRIGGER = "\u0016T\r";
	private static final String UNTRIGGER = "\u0016U\r";

	private final String revision;
	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String> ranges = new HashMap<String, String>();
	private char labelCodeId;
	private String[] labelParts;
	private Charset labelCharset;

	/**
	 * @param revision the REVINF answer, lines separated by CR LF; the last gets one too
	 */
	public HoneywellEngine(String root, String port, String revision) throws IOException {
		super(root, port);
		this.revision = revision;
		defaults();
		ranges.put("SHWNRD", "0-1");
	}

	/**
	 * Puts a label in front of the engine: its code ID and its text; several parts make a
	 * composite label.
	 */
	public synchronized void present(char codeId, Charset charset, String... parts) {
		labelCodeId = codeId;
		labelCharset = charset;
		labelParts = parts;
	}

	private void defaults() {
		values.clear();
		values.put("PREBK2", "");
		values.put("SUFBK2", "");
		values.put("SHWNRD", "0");
		values.put("DFMBK3", "");
	}

	@Override
	protected void receive() throws IOException {
		String text = pending.toString("ISO-8859-1");
		if (text.startsWith(TRIGGER)) {
			consume(TRIGGER.length());
			decode();
		} else if (text.startsWith(UNTRIGGER)) {
			consume(UNTRIGGER.length());
		} else if (text.startsWith(MENU)) {
			int end = text.indexOf('.');
			if (end < 0) {
				return;
			}
			consume(end + 1);
			send(menu(text.substring(MENU.length(), end)).getBytes("ISO-8859-1"));
		} else if (text.length() >= 3 || (!text.isEmpty() && text.charAt(0) != 0x16)) {
			consume(1);
		} else {
			return;
		}
		receive();
	}

	private String menu(String commands) {
		StringBuilder reply = new StringBuilder();
		for (String command : commands.split(";")) {
			if (reply.length() > 0) {
				reply.append(';');
			}
			String tag = command.length() < 6 ? command : command.substring(0, 6);
			String arg = command.substring(tag.length());
			reply.append(tag);
			if (tag.equals("REVINF")) {
				reply.append(revision).append("\r\n").append(ACK);
			} else if (tag.equals("DEFALT")) {
				defaults();
				reply.append(ACK);
			} else if (tag.equals("DFMCA3")) {
				values.put("DFMBK3", "");
				reply.append(ACK);
			} else if (!values.containsKey(tag)) {
				reply.append(arg).append(ENQ);
			} else if (arg.equals("?")) {
				reply.append(values.get(tag)).append(ACK);
			} else if (arg.equals("*")) {
				reply.append(ranges.containsKey(tag) ? ranges.get(tag) : "").append(ACK);
			} else if (valid(tag, arg)) {
				values.put(tag, arg);
				reply.append(arg).append(ACK);
			} else {
				reply.append(arg).append(NAK);
			}
		}
		return reply.append('.').toString();
	}

	private boolean valid(String tag, String arg) {
		if (ranges.containsKey(tag)) {
			String[] range = ranges.get(tag).split("-");
			return arg.matches("\\d+") && Integer.parseInt(arg) >= Integer.parseInt(range[0])
					&& Integer.parseInt(arg) <= Integer.parseInt(range[1]);
		}
		return !tag.endsWith("BK2") || arg.matches("([0-9A-Fa-f]{2}){2,}");
	}

	private void decode() throws IOException {
		if (labelParts == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String part : labelParts) {
			frame(out, values.get("PREBK2"));
			byte[] data = part.getBytes(labelCharset);
			out.write(data, 0, data.length);
			frame(out, values.get("SUFBK2"));
		}
		send(out.toByteArray());
	}

	private void frame(ByteArrayOutputStream out, String format) {
		for (int i = 2; i + 1 < format.length(); i += 2) {
			if (format.startsWith("5C80", i)) {
				out.write(labelCodeId);
				i += 2;
			} else {
				out.write(Integer.parseInt(format.substring(i, i + 2), 16));
			}
		}
	}
}
