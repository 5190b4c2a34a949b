/*
 * Stand-in for a scanner engine on a serial port (a device, not rebuilt here): the common part of
 * the protocol stand-ins. socat makes a pty pair linked at <root><port> (what the library opens)
 * and <root>/engine-<port name> (this engine's end); the subclass answers what arrives.
 */
package com.ixrivan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialEngine implements Closeable {
	/** How long the engine takes to answer, in ms. */
	private static final long ANSWER_TIME = 20;

	private final Process socat;
	private final InputStream in;
	private final OutputStream out;
	private final Thread reader;
	/** The bytes received and not yet taken by the subclass. */
	protected final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/** A silent engine, like a busy one, takes what arrives and answers nothing. */
	private volatile boolean silent;

	protected SerialEngine(String root, String port) throws IOException {
		File host = new File(root + port);
		File engine = new File(root, "engine-" + host.getName());
		host.getParentFile().mkdirs();
		host.delete();
		engine.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + engine)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 200 && !(host.exists() && engine.exists()); i++) {
			sleep(10);
		}
		if (!engine.exists()) {
			socat.destroy();
			throw new IOException("socat made no link at " + engine);
		}
		in = new FileInputStream(engine);
		out = new FileOutputStream(engine);
		reader = new Thread("engine-" + host.getName()) {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (SerialEngine.this) {
							pending.write(buf, 0, n);
							receive();
						}
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Takes what it can of the pending bytes and answers.
	 */
	protected abstract void receive() throws IOException;

	/**
	 * Removes the first n pending bytes.
	 */
	protected void consume(int n) {
		byte[] rest = pending.toByteArray();
		pending.reset();
		pending.write(rest, n, rest.length - n);
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	protected void send(byte[] data) throws IOException {
		sleep(ANSWER_TIME);
		if (silent) {
			return;
		}
		out.write(data);
		out.flush();
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() throws IOException {
		socat.destroy();
		try {
			socat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		in.close();
		out.close();
	}
}
