/*
 * Base for Robolectric engine tests. Before each test it points the library at a temporary root
 * for device nodes and sets a test display and a None barcode module, and a rule starts a thread
 * that advances the emulated clock. Listener callbacks land in one queue as EventType values or
 * "type:data" strings, which next and expect poll while idling the main looper. Engines registered
 * through engine are closed after ScanManager.finish. whileWaiting lets a test act on a fake
 * device while a blocking command waits for its reply.
 */
package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.system.device.DeviceConfigManager;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Points the library's device nodes at a temporary folder, collects a listener's events, and
 * closes the engines a test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Moves Robolectric's frozen clock on with real time, so that the protocols' timeouts fire.
	 */
	@Rule
	public final ExternalResource clock = new ExternalResource() {
		private Thread ticker;

		@Override
		protected void before() {
			// Every 5 ms it advances the clock by the real time elapsed since the last tick, so
			// emulated time follows the wall clock rather than the sleep length.
			ticker = new Thread(() -> {
				long last = System.nanoTime();
				while (true) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						// Interruption from after ends the loop; as a daemon, the thread also
						// never keeps the JVM alive.
						return;
					}
					long now = System.nanoTime();
					ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
					last = now;
				}
			});
			ticker.setDaemon(true);
			ticker.start();
		}

		@Override
		protected void after() {
			ticker.interrupt();
		}
	};

	protected String root;
	/**
	 * Filled from whatever thread calls the listener and drained by the test thread, hence a
	 * blocking queue.
	 */
	protected final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private final List<Closeable> engines = new ArrayList<Closeable>();

	protected final BarcodeEventListener listener = new BarcodeEventListener() {
		@Override
		public void onStateChanged(EventType state) {
			events.add(state);
		}

		@Override
		public void onDecodeEvent(BarcodeType type, String barCode) {
			// Stored as the type's toString, a colon and the data: the form scan compares against.
			events.add(type + ":" + barCode);
		}
	};

	@Before
	public void setUpNodes() throws IOException {
		root = folder.getRoot().getPath();
		// Set before anything is opened, so the library's device paths resolve under the temporary
		// folder.
		System.setProperty("ixrivan.dev.root", root);
		new File(root, "sys/class/barcode").mkdirs();
		new File(root, "sys/power").mkdirs();
		setDisplay("TEST.H1");
		// Resets the configured module, so one test's choice does not carry into the next.
		DeviceConfigManager.getInstance().setBarcodeType(BarcodeModuleType.None);
	}

	@After
	public void tearDownEngines() throws IOException {
		// The manager is finished first, then each registered engine is closed in registration
		// order.
		ScanManager.finish();
		for (Closeable engine : engines) {
			engine.close();
		}
	}

	protected static void setDisplay(String display) {
		// Build.DISPLAY is a static final field, so it is set by reflection.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
	}

	protected void useModel(String model) {
		ShadowBuild.setModel(model);
	}

	protected <T extends Closeable> T engine(T engine) {
		engines.add(engine);
		return engine;
	}

	protected String node(String path) throws IOException {
		// Reads a node's whole content as text in the platform charset; a missing file throws.
		return new String(Files.readAllBytes(new File(root, path).toPath()));
	}

	/**
	 * Opens the scanner of the given type and waits until it reports the connection.
	 */
	protected Scanner open(BarcodeModuleType type) throws InterruptedException {
		Scanner scanner = ScanManager.getInstance(type);
		assertNotNull(scanner);
		scanner.setEventListener(listener);
		// Blocks until DeviceConnect arrives, skipping earlier events; fails if ten seconds pass
		// with no event at all.
		expect(EventType.DeviceConnect);
		return scanner;
	}

	/**
	 * Waits for the next event, letting the main looper deliver what the scanner posted.
	 */
	protected Object next() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs what is queued on the main looper, then waits up to 20 ms, so the
			// ten-second limit is checked about every 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			Object event = events.poll(20, TimeUnit.MILLISECONDS);
			if (event != null) {
				return event;
			}
		}
		fail("no event");
		// fail throws, so this return is never reached; the method merely needs one.
		return null;
	}

	/**
	 * Waits for the given event, skipping others before it.
	 */
	protected void expect(Object expected) throws InterruptedException {
		// Each call to next has its own ten-second limit, so this keeps waiting as long as
		// unrelated events keep arriving.
		while (!expected.equals(next())) {
			// skip the events before it
		}
	}

	/** What a test does while a command waits for its reply. */
	protected interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs a command on another thread, does the given action while it waits for its reply, and
	 * gives the command's result.
	 */
	protected <T> T whileWaiting(Callable<T> command, Action meanwhile) throws Exception {
		FutureTask<T> task = new FutureTask<T>(command);
		Thread thread = new Thread(task);
		thread.start();
		// Gives the command 300 ms to send its request and begin waiting before the action
		// supplies the reply.
		Thread.sleep(300);
		meanwhile.run();
		try {
			// Throws TimeoutException if the command has not finished within 2 s after the action;
			// the thread is interrupted either way.
			return task.get(2, TimeUnit.SECONDS);
		} finally {
			thread.interrupt();
		}
	}

	protected void scan(Scanner scanner, String expected) throws InterruptedException {
		// Clears old events, so the first non-state event after startDecode is the one compared.
		events.clear();
		scanner.startDecode();
		Object event = next();
		// State changes such as the decode start are skipped; the first other event must equal
		// expected.
		while (event instanceof EventType) {
			event = next();
		}
		assertEquals(expected, event);
	}
}
