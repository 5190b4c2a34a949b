/*
 * Runs the README walkthrough end to end under Robolectric. It sets the device model, starts an
 * SSI engine on a serial port and gets the shared scanner from ScanManager. It then presents a
 * label to the engine, starts a decode and waits for the decoded text. Finally it sends Android's
 * shutdown broadcast and prints how many holders ScanManager still counts.
 */
package com.ixrivan.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixrivan.lib.dev.EngineTestSupport;
import com.ixrivan.lib.dev.ScanManager;
import com.ixrivan.lib.dev.Scanner;
import com.ixrivan.stubs.SsiEngine;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: a device (model XCRF1003) whose SE955 engine is the SSI stand-in. The
 * library finds and opens the scanner, decodes one label, and Android's shutdown broadcast
 * releases it.
 */
public class ScannerExample extends EngineTestSupport {

	@Test
	public void scanOneLabel() throws Exception {
		useModel("XCRF1003 (IXRIVAN)");
		SsiEngine engine = engine(new SsiEngine(root, "/dev/ttySAC1", new byte[] { 'S', '1', ' ', 'B', ' ', (byte) 0x98, ' ' }));
		Context context = RuntimeEnvironment.getApplication();

		Scanner scanner = ScanManager.getInstance(context);
		System.out.println("Opened " + scanner.getScannerType() + ", engine " + scanner.getVersion());
		scanner.setEventListener(listener);

		engine.present(0x03, "D", "ABC-123", StandardCharsets.US_ASCII);
		scanner.startDecode();
		// Events that are not a String are skipped; the loop ends only on the first String, which
		// is taken as the decoded label.
		for (Object event = next(); ; event = next()) {
			if (event instanceof String) {
				System.out.println("Decoded " + event);
				break;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// idle() runs the work queued on the main looper, which is where Robolectric delivers the
		// broadcast to registered receivers, so the release has happened before the count is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Shutdown: scanner released, holders " + ScanManager.getRefCount());
	}
}
