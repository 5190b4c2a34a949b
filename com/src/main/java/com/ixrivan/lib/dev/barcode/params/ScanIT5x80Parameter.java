/*
 * Adapts a ModuleIT5X80 scanner to the ScanParameter base class. Connect, decode and disconnect
 * calls go to the module and are reported to the listener as state events. The Honeywell menu
 * getters and setters pass parameter names and values straight through to the module. Decoded
 * barcodes come back through onDecodeEvent, where their type is translated into the generic
 * BarcodeType before being forwarded. Because destroy clears the module reference, it must be the
 * last call made on the object.
 */
package com.ixrivan.lib.dev.barcode.params;

import com.ixrivan.lib.dev.ScanParameter;
import com.ixrivan.lib.dev.barcode.ModuleIT5X80;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamName;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValue;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValueList;
import com.ixrivan.lib.dev.barcode.honeywell.type.Barcode2dType;
import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.barcode.type.RangeIntValue;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.dev.event.Scan2dEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;

public class ScanIT5x80Parameter extends ScanParameter implements
		Scan2dEventListener {
	private ModuleIT5X80 device;

	public ScanIT5x80Parameter(BarcodeEventListener listener) {
		super(listener);

		// TAG is an inherited field; it is reset here so that log lines carry this class's name.
		TAG = ScanIT5x80Parameter.class.getSimpleName();
		// The module is given this object, which implements Scan2dEventListener, as the target for
		// its decode events.
		device = new ModuleIT5X80(this);
	}

	@Override
	protected void destroy() {
		// The null guard makes a second destroy do nothing. SystemPowerDown is reported whenever a
		// module was still held, whether or not it was connected.
		if (device != null) {
			if (device.isConnected()) {
				device.disconnect();
			}
			device = null;
			listener.onStateChanged(EventType.SystemPowerDown);
		}
	}

	@Override
	protected boolean connect() {
		// The checks run in order: an existing connection returns true at once, then two refusal
		// checks run before powerOn, so a refused connect never powers the module.
		if (device.isConnected()) {
			IxrivanLog.i(TAG, "INFO. aready connected.");
			return true;
		}

		// isSupportSWDecoder comes from the base class; when it is true, this hardware path
		// refuses to connect.
		if (isSupportSWDecoder()) {
			IxrivanLog.e(TAG, "ERROR. This OS is for the S/W Decoder");
			return false;
		}

		if (!device.isAvailable()) {
			IxrivanLog.e(TAG, "ERROR. another barcode app is running.");
			return false;
		}

		device.powerOn();
		if (!device.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to connect device");
			// A failed connect is routed through disconnect so the module is powered off again.
			// This also sends DeviceDisconnect to the listener, although DeviceConnect was never
			// sent.
			disconnect();
			return false;
		}

		IxrivanLog.i(TAG, "INFO. Connected scanner device");
		listener.onStateChanged(EventType.DeviceConnect);
		return true;
	}

	@Override
	protected void disconnect() {
		// The link is closed before the power is cut. DeviceDisconnect is reported every time,
		// including when this runs after a failed connect.
		device.disconnect();
		device.powerOff();
		listener.onStateChanged(EventType.DeviceDisconnect);
		IxrivanLog.i(TAG, "INFO. Disconnected scanner device");
	}

	@Override
	protected boolean isConnected() {
		return device.isConnected();
	}

	@Override
	protected boolean startDecode() {
		return device.triggerActivate();
	}

	@Override
	protected void stopDecode() {
		device.triggerDeactivate();
	}

	@Override
	protected boolean isDecoding() {
		return device.isDecode();
	}

	@Override
	protected String getVersion() {
		return device.getRevision();
	}

	@Override
	protected String getCharSetName() {
		return device.getCharSetName();
	}

	@Override
	protected boolean setCharSetName(String charsetName) {
		return device.setCharSetName(charsetName);
	}

	/**
	 * Wraps the single name in a one-element array for the batch getMenu call, then picks that
	 * name's value out of the returned list.
	 */
	public Object getParam(HoneywellParamName name) {
		HoneywellParamValueList paramList = device
				.getMenu(new HoneywellParamName[] { name });
		return paramList.getValueAt(name);
	}

	public HoneywellParamValueList getParams(HoneywellParamName[] names) {
		return device.getMenu(names);
	}

	public RangeIntValue getParamRange(HoneywellParamName name) {
		HoneywellParamValueList paramList = device
				.getMenuRange(new HoneywellParamName[] { name });
		// If the value found is not a RangeIntValue, this cast throws ClassCastException.
		return (RangeIntValue) paramList.getValueAt(name);
	}

	public HoneywellParamValueList getParamRanges(HoneywellParamName[] names) {
		return device.getMenuRange(names);
	}

	public boolean setParam(HoneywellParamValue value) {
		// Both setParam forms wrap one value in a one-entry list, so every write goes through the
		// same setMenu call.
		return device.setMenu(new HoneywellParamValueList(value));
	}

	public boolean setParam(HoneywellParamName name, Object value) {
		return device.setMenu(new HoneywellParamValueList(new HoneywellParamValue(name, value)));
	}

	public boolean setParams(HoneywellParamValueList params) {
		return device.setMenu(params);
	}

	public boolean defaultParams() {
		return device.menuDefault();
	}

    @Override
	public void onDecodeEvent(Barcode2dType type, String barcode) {
		// Only the type is translated; the decoded text is forwarded unchanged.
		listener.onDecodeEvent(getBarcodeType(type), barcode);
	}

	/**
	 * Each listed Barcode2dType maps to the BarcodeType of the same name, except MicroPDF417,
	 * which maps to MicroPDF. For example, a QRCode event reaches the listener as
	 * BarcodeType.QRCode. Any constant not listed here yields NoRead, and a null type makes the
	 * switch throw NullPointerException.
	 */
	private BarcodeType getBarcodeType(Barcode2dType type) {
		switch (type) {
		case AustralianPost:
			return BarcodeType.AustralianPost;
		case AztecCode:
			return BarcodeType.AztecCode;
		case BritishPost:
			return BarcodeType.BritishPost;
		case CanadianPost:
			return BarcodeType.CanadianPost;
		case ChinaPost:
			return BarcodeType.ChinaPost;
		case Codabar:
			return BarcodeType.Codabar;
		case CodablockF:
			return BarcodeType.CodablockF;
		case Code11:
			return BarcodeType.Code11;
		case Code128:
			return BarcodeType.Code128;
		case Code16K:
			return BarcodeType.Code16K;
		case Code32:
			return BarcodeType.Code32;
		case Code39:
			return BarcodeType.Code39;
		case Code49:
			return BarcodeType.Code49;
		case Code93:
			return BarcodeType.Code93;
		case DataMatrix:
			return BarcodeType.DataMatrix;
		case EAN13:
			return BarcodeType.EAN13;
		case EAN8:
			return BarcodeType.EAN8;
		case ComCode:
			return BarcodeType.ComCode;
		case EAN13CouponCode:
			return BarcodeType.EAN13CouponCode;
		case I2of5:
			return BarcodeType.I2of5;
		case JapanesePost:
			return BarcodeType.JapanesePost;
		case KixPost:
			return BarcodeType.KixPost;
		case KoreaPost:
			return BarcodeType.KoreaPost;
		case X2of5:
			return BarcodeType.X2of5;
		case MaxiCode:
			return BarcodeType.MaxiCode;
		case MicroPDF417:
			return BarcodeType.MicroPDF;
		case MSI:
			return BarcodeType.MSI;
		case OCR:
			return BarcodeType.OCR;
		case PDF417:
			return BarcodeType.PDF417;
		case PlanetCode:
			return BarcodeType.PlanetCode;
		case PlesseyCode:
			return BarcodeType.PlesseyCode;
		case PosiCode:
			return BarcodeType.PosiCode;
		case Postnet:
			return BarcodeType.Postnet;
		case QRCode:
			return BarcodeType.QRCode;
		case RSS:
			return BarcodeType.RSS;
		case R2of5:
			return BarcodeType.R2of5;
		case TLC39:
			return BarcodeType.TLC39;
		case Telepen:
			return BarcodeType.Telepen;
		case TriopticCode:
			return BarcodeType.TriopticCode;
		case EAN128:
			return BarcodeType.EAN128;
		case UPCA:
			return BarcodeType.UPCA;
		case UPCE:
			return BarcodeType.UPCE;
		case VeriCode:
			return BarcodeType.VeriCode;
		default:
			return BarcodeType.NoRead;
		}
	}
}
