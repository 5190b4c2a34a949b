package com.ixrivan.lib.dev.barcode.params;

import com.ixrivan.lib.dev.ScanParameter;
import com.ixrivan.lib.dev.barcode.ModuleN3600;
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

/**
 * Class to represent ScanN3600. <br>
 * Interact between upper layer (application) and lower layer (engine). <br>
 * This class listens for the result of scanning and can be used to change
 * parameters.
 */
public class ScanN3600Parameter extends ScanParameter implements
		Scan2dEventListener {

	/**
	 * This represents ScanN3600
	 */
	private ModuleN3600 device;

	/**
	 * Initialize scanner and Initialize scanner properties
	 * 
	 * @param listener
	 *            Listener EventListener
	 */
	public ScanN3600Parameter(BarcodeEventListener listener) {
		super(listener);
		TAG = ScanN3600Parameter.class.getSimpleName();
		// The module reports decodes back through this object's onDecodeEvent.
		device = new ModuleN3600(this);
	}

	/**
	 * This is for Scan2dEventListener. This will be fired when obtains
	 * ScanningResult.
	 */
	@Override
	public void onDecodeEvent(final Barcode2dType type, final String barcode) {
		// The engine's 2D type is translated to the shared BarcodeType before the application sees
		// it.
		listener.onDecodeEvent(getBarcodeType(type), barcode);
	}

	/**
	 * Destroy this object.
	 */
	@Override
	protected void destroy() {
		if (device != null) {
			if (device.isConnected()) {
				device.disconnect();
			}
			// Clearing the field makes a second destroy a no-op, so SystemPowerDown is sent at
			// most once. Every other method dereferences device without a check, so none of them
			// may be called after destroy.
			device = null;
			listener.onStateChanged(EventType.SystemPowerDown);
		}
	}

	/**
	 * Power on and open the scanner device. When the device is open, it must
	 * be closed with #disconnect in order to release the device resource for
	 * other applications.
	 * 
	 * @return true: if successfully connect. false: Fail to connect
	 */
	@Override
	protected boolean connect() {

		// Check already connected
		if (device.isConnected()) {
			// Being already connected counts as success, with no second powerOn and no repeated
			// DeviceConnect event.
			IxrivanLog.i(TAG, "INFO. aready connected.");
			return true;
		}

		// Check OS
		if (isSupportSWDecoder()) {
			// On an OS set up for the software decoder this hardware path always refuses, before
			// the device is touched.
			IxrivanLog.e(TAG, "ERROR. This OS is for the S/W Decoder");
			return false;
		}

		// Check that no other barcode app holds the device
		if (!device.isAvailable()) {
			// Returns before powerOn, so the device is never powered while another app holds it.
			IxrivanLog.e(TAG, "ERROR. another barcode app is running.");
			return false;
		}

		// Power ON and Connect
		device.powerOn();
		if (!device.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to connect device");
			// A failed connect still runs the full disconnect so the powerOn above is undone. The
			// listener then receives DeviceDisconnect even though DeviceConnect was never sent.
			disconnect();
			return false;
		} else {
			IxrivanLog.i(TAG, "INFO. Connected scanner device");
			listener.onStateChanged(EventType.DeviceConnect);
		}

		return true;
	}

	/**
	 * Close the device and power it off. This frees the device for other
	 * applications and notifies the listener of the disconnection.
	 */
	@Override
	protected void disconnect() {
		// Closes the connection first and only then cuts power, the reverse of connect's powerOn
		// followed by connect.
		device.disconnect();
		device.powerOff();
		// This is sent on every call, including when nothing was connected.
		listener.onStateChanged(EventType.DeviceDisconnect);
		IxrivanLog.i(TAG, "INFO. Disconnected scanner device");
	}

	/**
	 * Check the device state,that is, open or closed. <br>
	 * 
	 * @return true: if the device is open. false: if the device is not open.
	 */
	@Override
	protected boolean isConnected() {
		return device.isConnected();
	}

	/**
	 * Make the device activate and decodable. <br>
	 * 
	 * @return true: if the device was activated. false: if failed.
	 */
	@Override
	protected boolean startDecode() {
		return device.triggerActivate();
	}

	/**
	 * Make the device inactivate and disable decoding. <br>
	 */
	@Override
	protected void stopDecode() {
		device.triggerDeactivate();
	}

	/**
	 * It represents the device state as inactivate or activate. <br>
	 * 
	 * @return true: if the device is activate. false: if the device is
	 *         inactivate.
	 */
	@Override
	protected boolean isDecoding() {
		return device.isDecode();
	}

	/**
	 * This method returns the firmware or revision ID of the device. <br>
	 * 
	 * @return the firmware or revision ID.
	 */
	@Override
	protected String getVersion() {
		return device.getRevision();
	}

	/**
	 * This method returns the Character Set as String.
	 * 
	 * @return Character Set supported this device
	 */
	@Override
	protected String getCharSetName() {
		return device.getCharSetName();
	}

	/**
	 * This method sets the Character Set designated by String
	 * 
	 * @param charsetName
	 *            Character Set name
	 * 
	 * @return true: success to set the character code. false: if failed
	 */
	@Override
	protected boolean setCharSetName(final String charsetName) {
		return device.setCharSetName(charsetName);
	}

	/**
	 * Get system parameter.
	 * 
	 * @param name
	 *            Target parameter
	 * 
	 * @return The value of the parameter.
	 */
	public Object getParam(final HoneywellParamName name) {
		HoneywellParamValueList paramList = device
				.getMenu(new HoneywellParamName[] { name });
		// Queries a one-element list and takes the value for that name back out of it.
		return paramList.getValueAt(name);
	}

	/**
	 * Get system parameters.
	 * 
	 * @param names
	 *            Target parameters
	 * 
	 * @return A HoneywellParamValueList object contains parameter values.
	 */
	public HoneywellParamValueList getParams(final HoneywellParamName[] names) {
		return device.getMenu(names);
	}

	/**
	 * Get system parameter range.
	 * 
	 * @param name
	 *            Target parameter
	 * 
	 * @return A RangeIntValue object contains the parameter range.
	 */
	public RangeIntValue getParamRange(final HoneywellParamName name) {
		HoneywellParamValueList paramList = device
				.getMenuRange(new HoneywellParamName[] { name });
		// The cast assumes the range list holds a RangeIntValue for this name. Any other value
		// type throws ClassCastException.
		return (RangeIntValue) paramList.getValueAt(name);
	}

	/**
	 * Get system parameters range.
	 * 
	 * @param names
	 *            Target parameters
	 * 
	 * @return A HoneywellParamValueList object contains parameters range.
	 */
	public HoneywellParamValueList getParamRanges(final HoneywellParamName[] names) {
		return device.getMenuRange(names);
	}

	/**
	 * Change system parameter.
	 * 
	 * @param param
	 *            Target parameter
	 * 
	 * @return true: if the parameter value change successfully. false: if
	 *         failed.
	 */
	public boolean setParam(final HoneywellParamValue param) {
		// A single value is wrapped in a one-element list so it goes through the same setMenu call
		// as setParams.
		return device.setMenu(new HoneywellParamValueList(param));
	}

	/**
	 * Change system parameter.
	 * 
	 * @param name
	 *            Target parameter
	 * 
	 * @param value
	 *            Target value
	 * 
	 * @return true: if the parameter value change successfully. false: if
	 *         failed.
	 */
	public boolean setParam(final HoneywellParamName name, Object value) {
		return device.setMenu(new HoneywellParamValueList(
				new HoneywellParamValue(name, value)));
	}

	/**
	 * Change system parameters.
	 * 
	 * @param param
	 *            Target parameters
	 * 
	 * @return true: if the parameter values change successfully. false: if
	 *         failed.
	 */
	public boolean setParams(final HoneywellParamValueList param) {
		return device.setMenu(param);
	}

	/**
	 * Restore the default system parameters.
	 * 
	 * @return true: if successful. false: if failed.
	 */
	public boolean defaultParams() {
		return device.menuDefault();
	}

	/**
	 * The mapping is many-to-one in places: RSS and RSSExpanded both give RSS. Some names differ
	 * between the two enums, such as ChineseSensible giving HanXin and MicroPDF417 giving
	 * MicroPDF.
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
		case RSSLimited:
			return BarcodeType.RSS;
		case RSSExpanded:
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
		case NEC2of5:
			return BarcodeType.NEC2of5;
		case ChineseSensible:
			return BarcodeType.HanXin;
		case CodablockA:
			return BarcodeType.CodablockA;
		case InfoMail:
			return BarcodeType.InfoMail;
		case IntelligentMailBarCode:
			return BarcodeType.IntelligentMailBarCode;
		case Postal4i:
			return BarcodeType.Postal4i;
		case VeriCode:
			return BarcodeType.VeriCode;
		// Any engine type not listed here reaches the application as NoRead instead of failing. A
		// null type throws NullPointerException at the switch.
		default:
			return BarcodeType.NoRead;
		}
	}
}
