package com.ixrivan.lib.dev;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixrivan.lib.dev.barcode.except.InvalidScannerTypeException;
import com.ixrivan.lib.dev.barcode.params.ScanIT5x80Parameter;
import com.ixrivan.lib.dev.barcode.params.ScanMDI3x00Parameter;
import com.ixrivan.lib.dev.barcode.params.ScanN3600Parameter;
import com.ixrivan.lib.dev.barcode.params.ScanSE4710Parameter;
import com.ixrivan.lib.dev.barcode.params.ScanSE955Parameter;
import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.dev.event.BarcodeEventManager;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;

/**
 * barcode scanner를 이 SDK에서 사용하기 위해 캡슐화 하기위한 클래스
 * 
 */
public class Scanner implements Handler.Callback {
	protected String TAG = Scanner.class.getSimpleName();

	private static final int EVENT_DECODE_EVENT_LISTENER = 1000;

	private static final int EVENT_STATE_CHANGED_LISTENER = 1001;

	/**
	 * Updated on the callback thread before dispatch, so getState reflects a change even before
	 * the handler delivers it.
	 */
	private EventType mState;

	private BarcodeModuleType mType;

	private BarcodeEventManager mEvent;

	private Handler mEventHandler;

	private ScanParameter mParam;

	/**
	 * Handed to the device wrapper; it forwards every device event to the registered listeners
	 * through mEvent.
	 */
	private BarcodeEventListener listener = new BarcodeEventListener() {

		@Override
		public void onStateChanged(final EventType type) {
			mState = type;

			// Without a handler, listeners run directly on whatever thread the device wrapper
			// calls back on.
			if (mEventHandler == null) {
				mEvent.raiseOnStateChanged(type);
			}
			else {
				// Event Handler 를 이용, Handler 를 생성한 Thread 에서 Event 를 처리한다.
				mEventHandler.sendMessage(mEventHandler.obtainMessage(EVENT_STATE_CHANGED_LISTENER, type));
			}
		}

		@Override
		public void onDecodeEvent(final BarcodeType type, final String code) {
			if (mEventHandler == null) {
				mEvent.raiseOnDecodeEvent(type, code);
			}
			else {
				// Event Handler 를 이용, Handler 를 생성한 Thread 에서 Event 를 처리한다.
				mEventHandler.sendMessage(mEventHandler.obtainMessage(EVENT_DECODE_EVENT_LISTENER, new DecodeEventArgs(type, code)));
			}
		}
	};

	/**
	 * BarcodeScanner 인스턴스 생성
	 * 
	 * @param type
	 * 장치의 Scanner 타입.
	 * @throws InvalidScannerTypeException
	 * 지원하지 않는 Scanner 타입일 때.
	 */
	protected Scanner(final BarcodeModuleType type) throws InvalidScannerTypeException {
		mType = type;
		mEvent = new BarcodeEventManager();
		try {
			// Handler(Callback) binds to the current thread's Looper and throws on a thread
			// without one; events then fall back to direct delivery.
			mEventHandler = new Handler(this);
		}
		catch (final Exception e) {
			mEventHandler = null;
		}
		mState = EventType.Unknown;

		// An unsupported type throws before any device object exists, so callers never get a
		// half-built Scanner.
		switch (mType) {
			case Ixrivan1D955M_1:
				mParam = new ScanSE955Parameter(listener);
				break;
			case Ixrivan2D5X80I_1:
				mParam = new ScanIT5x80Parameter(listener);
				break;
			case Ixrivan2D4710M_1:
				mParam = new ScanSE4710Parameter(listener);
				break;
			case Ixrivan2DMDI3x00:
				mParam = new ScanMDI3x00Parameter(listener);
				break;
			case Ixrivan2DN3600_1:
				mParam = new ScanN3600Parameter(listener);
				break;
			default:
				IxrivanLog.e(TAG, "ERROR. Failed to invalidate scanner type (%s)", type);
				throw new InvalidScannerTypeException();
		}
	}

	/**
	 * BarcodeScanner 인스턴스 생성
	 * 
	 * @param type
	 * 장치의 Scanner 타입.
	 * @param context
	 * 장치의 Context 객체.
	 * @throws InvalidScannerTypeException
	 * 지원하지 않는 Scanner 타입일 때.
	 */
	protected Scanner(final BarcodeModuleType type, final Context context) throws InvalidScannerTypeException {
		mType = type;
		mEvent = new BarcodeEventManager();
		try {
			mEventHandler = new Handler(this);
		}
		catch (final Exception e) {
			mEventHandler = null;
		}
		mState = EventType.Unknown;

		switch (mType) {
			case Ixrivan1D955M_1:
				mParam = new ScanSE955Parameter(listener);
				break;
			case Ixrivan2D5X80I_1:
				mParam = new ScanIT5x80Parameter(listener);
				break;
			case Ixrivan2D4710M_1:
				// Only the 4710M wrapper takes the context; the other modules ignore it.
				mParam = new ScanSE4710Parameter(listener, context);
				break;
			case Ixrivan2DMDI3x00:
				mParam = new ScanMDI3x00Parameter(listener);
				break;
			case Ixrivan2DN3600_1:
				mParam = new ScanN3600Parameter(listener);
				break;
			default:
				IxrivanLog.e(TAG, "ERROR. Failed to invalidate scanner type (%s)", type);
				throw new InvalidScannerTypeException();
		}
	}

	/**
	 * 인스턴스에 소유하고 있던 클래스들을 모두 할당 해제한다. - 인스턴스 내부의 이벤트 핸들러 Object를 clear 한다. -
	 * 각각의 장치 객체를 할당 해제한다.
	 */
	public void destroy() {
		if (mParam != null) {
			// Decoding is stopped before disconnecting, and disconnecting comes before destroy.
			if (mParam.isDecoding()) {
				mParam.stopDecode();
			}
			if (mParam.isConnected()) {
				mParam.disconnect();
			}
			mParam.destroy();
			// With mParam null, every public method below logs and returns a default instead of
			// touching the device.
			mParam = null;
		}
		// Listeners are cleared last, after the shutdown events queued for them.
		if (mEventHandler != null) {
			mEventHandler.post(mEvent::removeAll);
		} else {
			mEvent.removeAll();
		}
	}

	/**
	 * Scanner를 깨운다. 시작상태로 리턴하는 것이 아니라, 디바이스를 이 프로그램의 컨트롤 상태로 변경한다.
	 */
	public void wakeUp() {
		if (mParam != null) {
			if (!mParam.connect()) {
				IxrivanLog.e(TAG, "wakeUp, connect failed!");
			}
		}
	}

	/**
	 * Scanner를 잠재운다. 라이브러리에서 Disable(Disconnect)시킨다.
	 */
	public void sleep() {
		if (mParam != null) {
			mParam.disconnect();
		}
	}

	/**
	 * 장치에 연결한다.
	 * 
	 * @return 성공할 경우 true, 실패 할 경우 false.
	 */
	public boolean connect() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. connect() - Failed to invalid scanner object");
			return false;
		}
		return mParam.connect();
	}

	/**
	 * 장치와의 연결을 해제한다.
	 */
	public void disconnect() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. disconnect() - Failed to invalid scanner object");
			return;
		}
		mParam.disconnect();
	}

	/**
	 * 이 인스턴스가 Decoding 중인지 검사한다.
	 * 
	 * @return Decoding 중일 때 true, 아닐 때는 false.
	 */
	public boolean isDecoding() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. isDecoding() - Failed to invalid scanner object");
			return false;
		}
		return mParam.isDecoding();
	}

	/**
	 * BarcodeScanner 인스턴스의 상태를 얻는다.
	 * 
	 * @return BarcodeScanner 인스턴스의 상태.
	 */
	public EventType getState() {
		return mState;
	}

	/**
	 * Decoding을 시작한다.
	 * 
	 * @return 성공할 경우 true, 실패 할 경우 false.
	 */
	public boolean startDecode() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. startDecode() - Failed to invalid scanner object");
			return false;
		}
		return mParam.startDecode();
	}

	/**
	 * Decoding을 중지한다.
	 */
	public void stopDecode() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. stopDecode() - Failed to invalid scanner object");
			return;
		}
		mParam.stopDecode();
	}

	/**
	 * BarcodeScanner의 인스턴스의 Parameter
	 * 
	 * @return BarcodeScanner 인스턴스의 Parameter.
	 */
	public ScanParameter getParameter() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. getParameter() - Failed to invalid scanner object");
			return null;
		}
		return mParam;
	}

	/**
	 * BarcodeScanner의 인스턴스를 생성할 때 사용된 ScannerType을 얻는다.
	 * 
	 * @return BarcodeScanner 인스턴스의 ScannerType.
	 */
	public BarcodeModuleType getScannerType() {
		// Returns None after destroy even though mType still holds the original type.
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. getScannerType() - Failed to invalid scanner object");
			return BarcodeModuleType.None;
		}
		return mType;
	}

	/**
	 * 장치에서 제공하는 버전 값을 얻는다.
	 * 
	 * @return BarcodeScanner 인스턴스 버전.
	 */
	public String getVersion() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. getVersion() - Failed to invalid scanner object");
			return "";
		}
		return mParam.getVersion();
	}

	public String getCharSetName() {
		if (mParam == null) {
			IxrivanLog.e(TAG, "ERROR. getCharSetName() - Failed to invalid scanner object");
			return "";
		}
		return mParam.getCharSetName();
	}

	public boolean setCharSetName(final String name) {
		if (mParam == null) {
			IxrivanLog.e(TAG, String.format("ERROR. setCharSetName(%s) - Failed to invalid scanner object", name));
			return false;
		}
		return mParam.setCharSetName(name);
	}

	/**
	 * 이벤트 리스너를 추가한다.
	 * 
	 * @param listener
	 * 이벤트 리스너.
	 */
	public void setEventListener(final BarcodeEventListener listener) {
		// Listeners cannot be registered on a destroyed scanner, because mParam is null after
		// destroy.
		if ((mEvent == null) || (mParam == null)) {
			IxrivanLog.e(TAG, "ERROR. setEventListener() - Failed to invalid scanner object");
			return;
		}

		mEvent.addEventListener(listener);
	}

	/**
	 * 이벤트 리스너를 제거한다.
	 * 
	 * @param listener
	 * 이벤트 리스너.
	 */
	public void removeEventListener(final BarcodeEventListener listener) {
		if ((mEvent == null) || (mParam == null)) {
			IxrivanLog.e(TAG, "ERROR. removeEventListener() - Failed to invalid scanner object");
			return;
		}

		mEvent.removeEventListener(listener);
	}

	/**
	 * Runs on the handler's thread; msg.obj holds a DecodeEventArgs or an EventType, matching what
	 * the listener above posted.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
			case EVENT_DECODE_EVENT_LISTENER:
				final DecodeEventArgs args = (DecodeEventArgs) msg.obj;
				mEvent.raiseOnDecodeEvent(args.getType(), args.getBarcode());
				break;
			case EVENT_STATE_CHANGED_LISTENER:
				mEvent.raiseOnStateChanged((EventType) msg.obj);
				break;
			default:
				break;
		}
		// Returning false lets Handler continue to its own handleMessage after this callback.
		return false;
	}

	/**
	 * Bundles barcode type and text into one object so both fit in a single Message.obj.
	 */
	protected class DecodeEventArgs {
		private BarcodeType mType;

		private String mBarcode;

		protected DecodeEventArgs(final BarcodeType type, final String code) {
			mType = type;
			mBarcode = code;
		}

		protected BarcodeType getType() {
			return mType;
		}

		protected String getBarcode() {
			return mBarcode;
		}
	}
}
