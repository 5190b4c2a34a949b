/*
 * Stand-in for the vendor's software barcode decoder (camera plus decoding library), which cannot
 * be had here. It keeps the parameters set, and on startDecode reports from another thread the
 * label that the run put in front of its camera: the system property "barcodereader.label",
 * "<symbology>:<text>" with the SSI symbology number in decimal, or for a composite (153)
 * "153:<symbology>:<part>|<part>...". No label is a no-read (length -1).
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {
	public static final String LABEL_PROPERTY = "barcodereader.label";
	public static final String REVISION = "SWDECODER STAND-IN 1.0";

	private static final int PARAM_CODE_ID = 45;
	private static final int COMPOSITE = 0x99;
	private static final long DECODE_TIME = 50;

	public interface DecodeCallback {
		void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

		void onEvent(int event, int info, byte[] data, BarCodeReader reader);
	}

	private final Map<Integer, Integer> params = new HashMap<Integer, Integer>();
	private DecodeCallback callback;
	private Thread decoder;

	private BarCodeReader() {
	}

	/**
	 * Both open methods ignore their arguments and open no camera, unlike the vendor reader, which
	 * opens the camera it is given.
	 */
	public static BarCodeReader open(int cameraId) {
		return new BarCodeReader();
	}

	public static BarCodeReader open(int cameraId, Context context) {
		return new BarCodeReader();
	}

	public void setDecodeCallback(DecodeCallback callback) {
		this.callback = callback;
	}

	/**
	 * release here only stops a pending decode, since no camera is held, unlike the vendor reader,
	 * which frees its camera.
	 */
	public void release() {
		stopDecode();
	}

	public String getStrProperty(int property) {
		return property == 7 ? " " + REVISION + " " : "";
	}

	public synchronized int getNumParameter(int param) {
		Integer value = params.get(param);
		return value == null ? -1 : value;
	}

	/**
	 * Refuses a value that does not fit in a byte.
	 */
	public synchronized int setParameter(int param, int value) {
		if (value < 0 || value > 0xFF) {
			return -1;
		}
		params.put(param, value);
		return 0;
	}

	public synchronized void setDefaultParameters() {
		params.clear();
	}

	public synchronized void startDecode() {
		final String label = System.getProperty(LABEL_PROPERTY, "");
		decoder = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(DECODE_TIME);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (BarCodeReader.this) {
					if (decoder != this) {
						return;
					}
					decoder = null;
				}
				if (label.isEmpty()) {
					callback.onDecodeComplete(0, -1, new byte[0], BarCodeReader.this);
					return;
				}
				String[] fields = label.split(":", 2);
				int symbology = Integer.parseInt(fields[0]);
				byte[] data = symbology == COMPOSITE ? composite(fields[1]) : withCodeId(symbology, fields[1]);
				callback.onDecodeComplete(symbology, data.length, data, BarCodeReader.this);
			}
		};
		decoder.start();
	}

	public synchronized void stopDecode() {
		decoder = null;
	}

	/**
	 * The text, after the symbology's code ID character when that parameter asks for it.
	 */
	private byte[] withCodeId(int symbology, String text) {
		String codeId = getNumParameter(PARAM_CODE_ID) == 1 ? codeId(symbology) : "";
		return (codeId + text).getBytes(StandardCharsets.UTF_8);
	}

	private static String codeId(int symbology) {
		switch (symbology) {
		case 0x01:
			return "B";
		case 0x03:
			return "D";
		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
			return "A";
		case 0x1B:
			return "P00";
		case 0x1C:
			return "P01";
		default:
			return "X";
		}
	}

	/**
	 * [symbology][packet count], then per packet two bytes, a length byte, a code ID byte and the
	 * part's text.
	 */
	private static byte[] composite(String label) {
		String[] fields = label.split(":", 2);
		String[] parts = fields[1].split("\\|");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(fields[0]));
		out.write(parts.length);
		for (int i = 0; i < parts.length; i++) {
			byte[] text = parts[i].getBytes(StandardCharsets.UTF_8);
			out.write(i);
			out.write(parts.length);
			out.write(text.length + 1);
			out.write('X');
			out.write(text, 0, text.length);
		}
		return out.toByteArray();
	}
}
