/*
 * Abstract base for the per-model scanner wrappers that Scanner drives. Subclasses implement
 * connect, decode and character-set operations and report results through the listener given at
 * construction. It also reads the build display string to tell whether software decoding is
 * offered.
 */
package com.ixrivan.lib.dev;

import android.content.Context;
import android.os.Build;

import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;

/**
 * {@link ScanParameter}는 각각의 타입의 barcode scanner 디바이스에 대한 
 * Wrapper 클래스의 역할을 수행하고 객체화 하기 위한 추상클래스 이다.
 */
public abstract class ScanParameter {
	protected String TAG = ScanParameter.class.getSimpleName();

	/**
	 * Subclasses report decode results and state changes here; Scanner passes in its internal
	 * listener, which forwards them to its own registered listeners.
	 */
	protected BarcodeEventListener listener;

	protected ScanParameter(final BarcodeEventListener listener) {
		this.listener = listener;
	}

	protected ScanParameter(final BarcodeEventListener listener, final Context context) {
		this.listener = listener;
	}

	protected ScanParameter(final BarcodeEventListener listener, final boolean swDecoder, final Context context) {
		this.listener = listener;
	}

	protected abstract void destroy();

	protected abstract boolean connect();

	protected abstract void disconnect();

	protected abstract boolean isConnected();

	protected abstract boolean startDecode();

	protected abstract void stopDecode();

	protected abstract boolean isDecoding();

	protected abstract String getVersion();

	protected abstract String getCharSetName();

	protected abstract boolean setCharSetName(String name);

	/**
	 * Looks only at the second-to-last character of Build.DISPLAY: a string ending in "S1" gives
	 * true, one ending in "1S" false. A string shorter than two characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	protected boolean isSupportSWDecoder() {
		final String buildNumber = Build.DISPLAY;
		final String barcodeOption = buildNumber.substring(buildNumber.length() - 2);
		IxrivanLog.i(TAG, "INFO. Build Number : " + buildNumber);
		return (barcodeOption.charAt(0) == 'S');
	}

}
