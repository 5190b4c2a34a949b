/*
 * Adapts a barcode scanner to the ScanParameter contract through one of two backends: an SE4710
 * hardware module spoken to over SSI, or a software BarCodeReader from the native libraries loaded
 * in the static block. The two-argument constructor takes the software path when
 * isSupportSWDecoder() returns true, and isSWDecoder then steers every method; on the hardware
 * path most calls forward to ModuleSE4710, whose results come back through onDecodeEvent and
 * onScannerEvent. On the software path connect() or wakeUp() opens the reader, registers this
 * object as its decode callback and pushes initDeviceParam(); startDecode() marks STATE_DECODE and
 * onDecodeComplete() turns the raw bytes into text for the listener. sleep(), disconnect() and
 * destroy() release the reader through setIdle(), which first stops a decode still running.
 */
package com.ixrivan.lib.dev.barcode.params;

import android.content.Context;

import com.ixrivan.lib.dev.ScanParameter;
import com.ixrivan.lib.dev.barcode.ModuleSE4710;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIEventType;
import com.ixrivan.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;
import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.dev.event.ScanSSIEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.util.SysUtil;
import com.zebra.adc.decoder.BarCodeReader;
import com.zebra.adc.decoder.SWDecoderParameter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ScanSE4710Parameter extends ScanParameter implements ScanSSIEventListener,BarCodeReader.DecodeCallback {

	/**
	 * Text that, together with Code39 and code ID 'B', onDecodeEvent reports as a no-read instead
	 * of data.
	 */
	private static final String NO_READ = "NR";
	/**
	 * Software-path state: startDecode sets STATE_DECODE, and onDecodeComplete and setIdle return
	 * it to STATE_IDLE; setIdle calls the reader's stopDecode only when leaving STATE_DECODE.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_DECODE = 1;

	/**
	 * The module SE4710
	 */
	private ModuleSE4710 deviceHWDecoder;
	/**
	 * Null until connect() or wakeUp() opens a reader and null again after sleep(), disconnect()
	 * or destroy(), so on the software path isConnected() is just this null check.
	 */
	private BarCodeReader deviceSWDecoder;
	/**
	 * Set only in the constructors, so the backend never changes for the life of the object.
	 */
	private boolean isSWDecoder;
	private String decodeDataString;
	/**
	 * Charset used by onDecodeComplete to build text from software-decoder bytes; it starts as the
	 * platform default and is changed only by setCharSetName after a support check.
	 */
	private String charSetName; 
	/**
	 * Replaced by a new instance in connect, wakeUp, setParams and defaultParams; load reads from
	 * the open reader, save records each value the reader accepted, delete is used after a reset
	 * to defaults.
	 */
	SWDecoderParameter sdp;
	private int state = STATE_IDLE;
	private Context context = null;
	/**
	 * Software-path decoding flag returned by isDecoding(): set by startDecode and cleared by
	 * stopDecode, setIdle and the result paths of onDecodeComplete.
	 */
	private boolean isDecoding;
	static{
		// Runs once when the class loads, before any BarCodeReader call; the reader library is
		// picked by API level, so 19 and up loads barcodereader44, 18 loads barcodereader43 and
		// older loads barcodereader.
		System.loadLibrary("IAL");
		System.loadLibrary("SDL");
		if (android.os.Build.VERSION.SDK_INT >= 19 ) {
			System.loadLibrary("barcodereader44");
		}else if (android.os.Build.VERSION.SDK_INT >= 18 ) {
			System.loadLibrary("barcodereader43");
		}else {
			System.loadLibrary("barcodereader");
		}
	}
	
	/**
	 * Always drives the hardware module. charSetName and context stay null here.
	 */
	public ScanSE4710Parameter(BarcodeEventListener listener) {
		super(listener);
		TAG = ScanSE4710Parameter.class.getSimpleName();
		deviceHWDecoder = new ModuleSE4710(this);
		deviceSWDecoder = null;
		isSWDecoder  = false;
	}
	
	/**
	 * On the software path both decoders stay null until connect() opens the reader; on the
	 * hardware path the module is created here but not powered on.
	 */
	public ScanSE4710Parameter(BarcodeEventListener listener,Context context) {
		super(listener, context);
		TAG = ScanSE4710Parameter.class.getSimpleName();
		charSetName = Charset.defaultCharset().name();
		this.context = context;
		isDecoding = false;
		deviceSWDecoder = null;
		deviceHWDecoder = null;
		if (isSupportSWDecoder())
		{
			isSWDecoder = true;
		}
		else {
			deviceHWDecoder = new ModuleSE4710(this);
			isSWDecoder = false;
		}
	}

	@Override
	protected void destroy() {
		// Hardware: disconnects only if connected, drops the module and reports SystemPowerDown.
		// Software: setIdle stops a running decode before the reader is released.
		if (!isSWDecoder) {
			if (deviceHWDecoder != null) {
				if (deviceHWDecoder.isConnected()) {
					deviceHWDecoder.disconnect();
				}

				deviceHWDecoder = null;
				listener.onStateChanged(EventType.SystemPowerDown);
			}
		}else {
			if (deviceSWDecoder != null)
			{
				setIdle();
				deviceSWDecoder.release();
				deviceSWDecoder = null;
			}
		}
		
	}

	private BarCodeReader createSWDecoder()
	{
		BarCodeReader reader = null;
		// Opens reader id 1, passing the context from API 18 on; a RuntimeException is logged and
		// turned into a null return, which every caller treats as failure.
		try {
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				reader = BarCodeReader.open(1,context);
			}else {
				reader = BarCodeReader.open(1);
			}
		}
		catch (RuntimeException e) {
			IxrivanLog.d(TAG, "DEBUG. Failed to create s/w decoder");
		}
		return reader;
	}
	
	
	@Override
	protected boolean connect() {
		
		IxrivanLog.i(TAG, "+++ INFO. Connected device");
		// Hardware order: an existing connection returns true without a DeviceConnect event, an
		// unavailable module fails at once, and the module is powered on and given 500 ms before
		// connect; a failed connect goes through disconnect(), which powers it off and reports
		// DeviceDisconnect.
		if (!isSWDecoder) {
			if (deviceHWDecoder.isConnected()) {
				IxrivanLog.d(TAG, "INFO. aready connected.");
				return true;
			}
			
			if (!deviceHWDecoder.isAvailable()) {
				IxrivanLog.e(TAG, "ERROR. another barcode app is running.");
				return false;
			}
			
			deviceHWDecoder.powerOn();
			SysUtil.sleep(500L);
			if (!deviceHWDecoder.connect()) {
				IxrivanLog.e(TAG, "ERROR. Failed to connect device");
				disconnect();
				return false;
			}
			
		}else
		{
			// A reader is opened only when none exists; the callback is set and the stored
			// parameters loaded before setParams, which needs deviceSWDecoder to be non-null.
			if (deviceSWDecoder == null) {
				state = STATE_IDLE;
				deviceSWDecoder = createSWDecoder();
				if (deviceSWDecoder == null) {
					IxrivanLog.d(TAG, "DEBUG. deviceSWDecoder is NULL.");
					return false;
				}
				IxrivanLog.i(TAG, "@@@ INFO. BarCodeReader Open!!");
				deviceSWDecoder.setDecodeCallback(this);
				sdp = new SWDecoderParameter();
				sdp.load(deviceSWDecoder);
				setParams(initDeviceParam());
				
			}	
		}
		
		IxrivanLog.i(TAG, "--- INFO. Connected device");
		listener.onStateChanged(EventType.DeviceConnect);
		return true;
	}

	@Override
	protected void disconnect() {
		// DeviceDisconnect is reported on both paths, even when there was nothing to release.
		if (isSWDecoder) {
			if (deviceSWDecoder != null) {
				setIdle();
				IxrivanLog.i(TAG, "INFO. Release S/W decoder resources.");
				deviceSWDecoder.release();
				deviceSWDecoder = null;
			}
		}else{			
			if (deviceHWDecoder != null){
				deviceHWDecoder.disconnect();
				deviceHWDecoder.powerOff();
			}
		}

		listener.onStateChanged(EventType.DeviceDisconnect);
		IxrivanLog.i(TAG,"INFO. Disconnected device successfully");
	}

	@Override
	protected boolean isConnected() {
		if (isSWDecoder) {
			return (deviceSWDecoder != null);
		}else
		{
			return deviceHWDecoder.isConnected();
		}
	}

	@Override
	protected boolean startDecode() {
		IxrivanLog.i(TAG, "@@@ INFO. startDecode() START");
		if (!isSWDecoder) {
			return deviceHWDecoder.startDecode();
		}
		else {
			// Without an open reader the software path returns false and leaves state and
			// isDecoding unchanged.
			if (deviceSWDecoder != null) {
				state = STATE_DECODE;
				deviceSWDecoder.startDecode();
				isDecoding = true;
				IxrivanLog.i(TAG, "@@@ INFO. startDecode() END");
				return true;
			}
		}
		return false;
	}

	@Override
	protected void stopDecode() {
		if (!isSWDecoder) {
			deviceHWDecoder.stopDecode();
		}
		else {
			if (deviceSWDecoder != null) {
				isDecoding = false;
				deviceSWDecoder.stopDecode();
			}
		}
	}

	@Override
	protected boolean isDecoding() {
		if (!isSWDecoder) {
			return deviceHWDecoder.isDecode();
		}
		return isDecoding;
	}

	@Override
	protected String getVersion() {
		if (!isSWDecoder) {
			return deviceHWDecoder.getRevision();
		}
		// Needs an open reader; the reader's numbered string property is trimmed of surrounding
		// whitespace.
		return deviceSWDecoder.getStrProperty(7).trim();
	}

	@Override
	protected String getCharSetName() {
		if (!isSWDecoder) {
			return deviceHWDecoder.getCharSetName();
		}
		return charSetName;
	}

	@Override
	protected boolean setCharSetName(String name) {
		if (!isSWDecoder) {
			return deviceHWDecoder.setCharSetName(name);
		}
		// Only the software path keeps its own charset, and the new name affects decodes that
		// complete after this call; an illegal or null name makes Charset.isSupported throw
		// instead of returning false.
		if (!Charset.isSupported(name)) {
			IxrivanLog.e(TAG, "setCharSetName(%s) - Failed to not supported",name);
			return false;
		}
		charSetName = name;
		return true;
	}

	public boolean wakeUp() {
		if (!isSWDecoder) {
			return deviceHWDecoder.wakeUp();
		}
		// S/W Decoder: the new reader gets the callback and parameters that connect() gives one
		state = STATE_IDLE;
		deviceSWDecoder = createSWDecoder();
		if (deviceSWDecoder != null) {
			deviceSWDecoder.setDecodeCallback(this);
			sdp = new SWDecoderParameter();
			sdp.load(deviceSWDecoder);
			setParams(initDeviceParam());
			return true;
		}
		return false;
	}

	public boolean sleep() {
		if (!isSWDecoder) {
			return deviceHWDecoder.sleep();
		}

		if (deviceSWDecoder != null) {
			setIdle();
			// The released reader is dropped, and wakeUp() opens a new one.
			deviceSWDecoder.release();
			deviceSWDecoder = null;
		}
		return true;
	}

	/**
	 * On the software path this and the next two controls do nothing and report success.
	 */
	public boolean controlAim(boolean isEnabled) {
		if (!isSWDecoder) {
			return isEnabled ? deviceHWDecoder.aimOn() : deviceHWDecoder.aimOff();
		}
		return true;
	}

	public boolean controlLed(boolean isEnabled) {
		if (!isSWDecoder) {
			return isEnabled ? deviceHWDecoder.ledOn() : deviceHWDecoder.ledOff();
		}
		return true;
	}

	public boolean enableScan(boolean isEnabled) {
		if (!isSWDecoder) {
			return isEnabled ? deviceHWDecoder.scanEnable() : deviceHWDecoder.scanDisable();
		}
		return true;
	}

	public SSIParamValueList getParams(SSIParamName[] names) {
		if (!isSWDecoder) {
			return deviceHWDecoder.paramRequest(names);
		}
		// Each name becomes a numeric id through paramConvert and is read with getNumParameter; a
		// -1 result is logged but still parsed and added, so the list always has one entry per
		// name, in the same order.
		SSIParamValueList list = new SSIParamValueList();
		
		for (SSIParamName name : names) {
			
			int getparam = 0;
			int intParam = 0;
			// id変換
			intParam = paramConvert(name.toBytes());
			getparam = deviceSWDecoder.getNumParameter(intParam);
			IxrivanLog.d(TAG,"+++++ATScanSE4710Parameter getParams :%s [%d] [%d]",name.toString(),intParam,getparam);
			if (getparam == -1) {
				IxrivanLog.e(TAG,"+++++ATScanSE4710Parameter getParams error: [%d] %s",intParam,name.toString());
			}
			list.add(new SSIParamValue(name, SSIParamValueList.parseSWParams(name,getparam)));
		}
		return list;
	}
	
	/**
	 * Turns an SSI parameter name's bytes into the software decoder's numeric id; an empty array
	 * reaches hexbyteToInt, where parsing an empty string throws NumberFormatException.
	 */
	public int paramConvert (byte[] bytes){
		StringBuilder sb = new StringBuilder();
		String hex = "";
		int retInt = -1;
		
		// With three or more bytes the first is skipped and the rest are read as one hex number,
		// e.g. {0xF1, 0x02, 0x05} gives "0205", which is 517.
		if (bytes.length > 2) 
		{
			//３バイト以上の場合
			// バイト列を１６進数に
			for (int i = 1; i < bytes.length; i++) {
				sb.append(String.format("%02X", bytes[i]));
			}
			hex = sb.toString();
			retInt = Integer.parseInt(hex, 16);
		}else if (bytes.length == 2) 
		{
			// With two bytes the four hex digits lose their first digit and 0x100 is added, e.g.
			// {0xF0, 0x2A} gives "F02A", then "02A" = 42, then 298.
			for (int i = 0; i<bytes.length; i++) {
				sb.append(String.format("%02X", bytes[i]));
			}
			hex = sb.toString().substring(1, 4);
			retInt = Integer.parseInt(hex, 16);
			retInt += 0x100;			
		}else//if 1バイトの場合
		{
			// A single byte is read as its unsigned value, e.g. 0x85 gives 133.
			retInt = hexbyteToInt(bytes);
		}
		return retInt;
	}

	public boolean setParams(SSIParamValueList params) {
		if (!isSWDecoder) {
			return deviceHWDecoder.paramSend(params);
		}
		
		// The value array is indexed in step with the list, so entry i of params pairs with
		// paramValue[i].
		int[] paramValue = params.toInt();
		
		for (int i=0;i<params.getCount();i++) {
			int getparam = 0;
			int intParam = 0;
			sdp = new SWDecoderParameter();
			// id変換
			intParam = paramConvert(params.get(i).getName().toBytes());
			
			getparam = deviceSWDecoder.setParameter(intParam, paramValue[i]);
			IxrivanLog.d(TAG,"+++++ATScanSE4710Parameter setParams : %s [%d]  set[%d]",params.get(i).getName(),paramConvert(params.get(i).getName().toBytes()),paramValue[i]);
			
			// A rejected value is logged; only a one-entry list reports failure, while longer
			// lists skip the entry and still return true.
			if (getparam == -1) {
				IxrivanLog.e(TAG,"+++++ATScanSE4710Parameter setParams error: %s [%d]  set[%d]",params.get(i).getName(),getparam,paramValue[i]);
				if (params.getCount() == 1) {
					return false;
				}
			}else {
				// flashの作成
				sdp.save(intParam, paramValue[i]);
				
			}
		}
		return true;
	}

	public boolean defaultParams() {
		if (!isSWDecoder) {
			return deviceHWDecoder.paramDefaults();
		}
		
		// Needs an open reader; after the reset, initDeviceParam is applied again so the code ID,
		// no-read and illumination settings hold, and then the stored parameters are deleted.
		deviceSWDecoder.setDefaultParameters();
		setParams(initDeviceParam());
		sdp = new SWDecoderParameter();
		sdp.delete();
		return true;
	}
	
	@Override
	public void onScannerEvent(SSIEventType eventType) {
		IxrivanLog.i("ScannerEvent", "EVENT. onScannerEvent(%s)", eventType);
		// Only SystemPowerUp is forwarded; every other scanner event is just logged.
		switch (eventType)
		{
		case SystemPowerUp:
			listener.onStateChanged(EventType.SystemPowerUp);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDecodeEvent(SSIBarcodeType barcodeType, char codeId, String data) 
	{
		IxrivanLog.d(TAG, "++ type: %s", barcodeType.toString());
		// The inner if is the body of the codeId check, so only Code39 data "NR" with code ID 'B'
		// becomes NoRead with empty text.
		if (barcodeType == SSIBarcodeType.Code39) {
			if (codeId == 'B') 
				if (data.equals(NO_READ)) {
			listener.onDecodeEvent(BarcodeType.NoRead,"");
			return;
			}
		}
		listener.onDecodeEvent(getBarcodeType(barcodeType),data);
	}
	
	/**
	 * Unknown maps to UnKnown, and any type not listed falls through to NoRead; add-on variants of
	 * UPC and EAN, all CC-A and CC-B composites and the three RSS types collapse into one
	 * BarcodeType each.
	 */
	private BarcodeType getBarcodeType(SSIBarcodeType barcodeType){
		BarcodeType bcdType = BarcodeType.NoRead;
		if(barcodeType == SSIBarcodeType.Unknown)
			return BarcodeType.UnKnown;
		if(barcodeType == SSIBarcodeType.Code39 || barcodeType == SSIBarcodeType.Code39FullASCII)
			bcdType = BarcodeType.Code39;
		else if(barcodeType == SSIBarcodeType.Codabar)
			bcdType = BarcodeType.Codabar;
		else if(barcodeType == SSIBarcodeType.Code128)
			bcdType = BarcodeType.Code128;
		else if(barcodeType == SSIBarcodeType.D2of5)
			bcdType = BarcodeType.D2of5;
		else if(barcodeType == SSIBarcodeType.IATA)
			bcdType = BarcodeType.IATA;
		else if(barcodeType == SSIBarcodeType.I2of5)
			bcdType = BarcodeType.I2of5;
		else if(barcodeType == SSIBarcodeType.Code93)
			bcdType = BarcodeType.Code93;
		else if(barcodeType == SSIBarcodeType.UPCA || barcodeType == SSIBarcodeType.UPCA_2 || barcodeType == SSIBarcodeType.UPCA_5)
			bcdType = BarcodeType.UPCA;
		else if(barcodeType == SSIBarcodeType.UPCE || barcodeType == SSIBarcodeType.UPCE1 || barcodeType == SSIBarcodeType.UPCE1_2 
				|| barcodeType == SSIBarcodeType.UPCE_2 || barcodeType == SSIBarcodeType.UPCE_5 || barcodeType == SSIBarcodeType.UPCE1_5)
			bcdType = BarcodeType.UPCE;
		else if(barcodeType == SSIBarcodeType.EAN8 || barcodeType == SSIBarcodeType.EAN8_2 || barcodeType == SSIBarcodeType.EAN8_5)
			bcdType = BarcodeType.EAN8;
		else if(barcodeType == SSIBarcodeType.EAN13 || barcodeType == SSIBarcodeType.EAN13_2 || barcodeType == SSIBarcodeType.EAN13_5)
			bcdType = BarcodeType.EAN13;
		else if(barcodeType == SSIBarcodeType.Code11)
			bcdType = BarcodeType.Code11;
		else if(barcodeType == SSIBarcodeType.MSI)
			bcdType = BarcodeType.MSI;
		else if(barcodeType == SSIBarcodeType.EAN128)
			bcdType = BarcodeType.EAN128;
		else if(barcodeType == SSIBarcodeType.PDF417)// 2D
			bcdType = BarcodeType.PDF417;
		else if(barcodeType == SSIBarcodeType.TriopticCode39)
			bcdType = BarcodeType.TriopticCode;
		else if(barcodeType == SSIBarcodeType.BooklandEAN)
			bcdType = BarcodeType.BooklandEAN;
		else if(barcodeType == SSIBarcodeType.CouponCode)
			bcdType = BarcodeType.EAN13CouponCode;
		else if(barcodeType == SSIBarcodeType.ISBT128)
			bcdType = BarcodeType.ISBT128;
		else if(barcodeType == SSIBarcodeType.MicroPDF)//2D
			bcdType = BarcodeType.MicroPDF;
		else if(barcodeType == SSIBarcodeType.DataMatrix)//2D
			bcdType = BarcodeType.DataMatrix;
		else if(barcodeType == SSIBarcodeType.QRCode)//2D
			bcdType = BarcodeType.QRCode;
		else if(barcodeType == SSIBarcodeType.Postnet)
			bcdType = BarcodeType.Postnet;
		else if(barcodeType == SSIBarcodeType.Planet)
			bcdType = BarcodeType.PlanetCode;
		else if(barcodeType == SSIBarcodeType.Code32)
			bcdType = BarcodeType.Code32;
		else if(barcodeType == SSIBarcodeType.ISBT128Concat)
			bcdType = BarcodeType.ISBT128Concat;
		else if(barcodeType == SSIBarcodeType.PostalJapan)
			bcdType = BarcodeType.JapanesePost;
		else if(barcodeType == SSIBarcodeType.PostalAustralia)
			bcdType = BarcodeType.AustralianPost;
		else if(barcodeType == SSIBarcodeType.PostalDutch)
			bcdType = BarcodeType.KixPost;
		else if(barcodeType == SSIBarcodeType.Maxicode)//2D
			bcdType = BarcodeType.MaxiCode;
		else if(barcodeType == SSIBarcodeType.PostbarCA)
			bcdType = BarcodeType.CanadianPost;
		else if(barcodeType == SSIBarcodeType.PostalUK)
			bcdType = BarcodeType.BritishPost;
		else if(barcodeType == SSIBarcodeType.MacroPDF417)//2D
			bcdType = BarcodeType.PDF417;// a Macro PDF417 symbol is a PDF417 symbol
		else if(barcodeType == SSIBarcodeType.MicroQR)//2D
			bcdType = BarcodeType.MicroQR;
		else if(barcodeType == SSIBarcodeType.AztecCode)//2D
			bcdType = BarcodeType.AztecCode;
		else if(barcodeType == SSIBarcodeType.RSS14 || barcodeType == SSIBarcodeType.RSSLimited || barcodeType == SSIBarcodeType.RSSExpanded)
			bcdType = BarcodeType.RSS;
		else if(barcodeType == SSIBarcodeType.ParameterFNC3)
			bcdType = BarcodeType.ParameterFNC3;
		else if(barcodeType == SSIBarcodeType.USPS4CBOneCodeInteligentMail)
			bcdType = BarcodeType.USPS4CBOneCodeInteligentMail;
		else if(barcodeType == SSIBarcodeType.UPUFICSPostal)
			bcdType = BarcodeType.UPUFICSPostal;
		else if(barcodeType == SSIBarcodeType.ScanletWebcode)
			bcdType = BarcodeType.ScanletWebcode;
		else if(barcodeType == SSIBarcodeType.Matrix2of5)
			bcdType = BarcodeType.X2of5;
		else if(barcodeType == SSIBarcodeType.CCC_EAN128)
			bcdType = BarcodeType.ComCodeCCC;
		else if(barcodeType == SSIBarcodeType.CCA_EAN128 || barcodeType == SSIBarcodeType.CCA_EAN13 || barcodeType == SSIBarcodeType.CCA_EAN8 
				|| barcodeType == SSIBarcodeType.CCA_RSSExpanded || barcodeType == SSIBarcodeType.CCA_RSSLimited || barcodeType == SSIBarcodeType.CCA_RSS14 
				|| barcodeType == SSIBarcodeType.CCA_UPCA || barcodeType == SSIBarcodeType.CCA_UPCE // 2D
				|| barcodeType ==SSIBarcodeType.CCB_EAN128 || barcodeType == SSIBarcodeType.CCB_EAN13 || barcodeType == SSIBarcodeType.CCB_EAN8 
				|| barcodeType == SSIBarcodeType.CCB_RSSExpanded || barcodeType == SSIBarcodeType.CCB_RSSLimited || barcodeType == SSIBarcodeType.CCB_RSS14 
				|| barcodeType == SSIBarcodeType.CCB_UPCA || barcodeType == SSIBarcodeType.CCB_UPCE)
			bcdType = BarcodeType.ComCodeCCAB;
		else if(barcodeType == SSIBarcodeType.TLC39)
			bcdType = BarcodeType.TLC39;
		else if(barcodeType == SSIBarcodeType.MultipacketFormat)
			bcdType = BarcodeType.MultipacketFormat;
		else if(barcodeType == SSIBarcodeType.HanXin)
			bcdType = BarcodeType.HanXin;
		else if(barcodeType == SSIBarcodeType.MacroMicroPDF)
			bcdType = BarcodeType.MacroMicroPDF;
		return bcdType;
	}

	private int setIdle(){

		// Returns the previous state; the reader must be non-null when the state is STATE_DECODE,
		// which the callers check before calling.
		int prevState = state;

		state = STATE_IDLE;

		switch (prevState) {
		case STATE_DECODE:
			isDecoding = false;
			deviceSWDecoder.stopDecode();
			break;
		case STATE_IDLE:
		default:
			break;
		}

		return prevState;
	}
	
	/**
	 * Each byte is masked to 0..255 and padded to two hex digits by prefixing "0" and keeping the
	 * last two characters, e.g. {0x0A} gives "0a", which is 10.
	 */
	private int hexbyteToInt(byte[] hexbyte){
		StringBuffer sb = new StringBuffer(hexbyte.length);
		for (int x = 0; x < hexbyte.length; x++) {
			String hexaDecimal = "0" + Integer.toHexString(0xFF & hexbyte[x]);
			sb.append(hexaDecimal.substring(hexaDecimal.length()-2));
		}
		return Integer.parseInt(sb.toString(), 16);
	}

	private SSIParamValueList initDeviceParam() {
		try {
			// Waits 100 ms before building the list; an interrupt is swallowed and the list is
			// still returned.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		// Asks for the symbol code ID character, turns off the no-read message and sets
		// illumination power level 1.
		SSIParamValueList list = new SSIParamValueList(new SSIParamValue[] {
				new SSIParamValue(
						SSIParamName.TransmitCodeIDCharacter,
						TransmitCodeIdCharacter.SymbolCodeIdCharacter),
				new SSIParamValue(SSIParamName.TransmitNoReadMessage,
						false),
				new SSIParamValue(SSIParamName.IlluminationPowerLevel, 1) });
		return list;
	}

	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader barcodereader) {
		int offset = 0;

		// Runs when the reader reports a result; state returns to idle first so a later setIdle
		// does not stop a decode that has already finished.
		if (state == STATE_DECODE) {
			state = STATE_IDLE;
		}

		if (length > 0) {
			
			boolean isComposite = false;

			// 0x69 is only logged and is then decoded like any ordinary symbology.
			if (symbology == 0x69) {
					IxrivanLog.d(TAG, "@@@ onDecodeComplete: symbology == 0x69" );
			}else if (symbology == 0x99) {
				// composite barcode: [symbology][packet count] followed by the packets
				isComposite = true;
				// The real symbology replaces 0x99. Each packet is two skipped bytes, a length
				// byte and that many bytes whose first is dropped; e.g. after the header,
				// [a,b,4,x,'A','B','C', a,b,3,y,'D','E'] copies "ABC" then "DE", giving
				// resultOffset 5.
				symbology = data[offset++];
				int packetCount = (offset < data.length) ? data[offset++] : 0;
				int packetLength;
				int packetOffset = offset;
				int resultOffset=0;

				byte[] compositeData = new byte[data.length];
				for (int i = 0; i < packetCount; i++) {
					// A packet that would run past the data, has a length below 1 or would
					// overflow compositeData ends the loop, keeping the text copied so far.
					if (packetOffset + 3 > data.length) {
						break;
					}
					packetOffset++;
					packetOffset++;
					packetLength = data[packetOffset++];
					if (packetLength < 1 || packetOffset + packetLength > data.length
							|| resultOffset + packetLength - 1 > compositeData.length) {
						break;
					}
					System.arraycopy(data, packetOffset + 1, compositeData, resultOffset, packetLength - 1);
					packetOffset += packetLength;
					resultOffset += packetLength - 1;
				}
				// Marks the end of the copied text. The cut at the first NUL below removes it and
				// the unused tail of compositeData.
				if (resultOffset < compositeData.length) {
					compositeData[resultOffset] = 0;
				}
				data = compositeData;
				decodeDataString = "";
				
			} else
				decodeDataString = "";

			try {
				String codeIDstr;
				// A result starting with 0x50 loses its first three bytes, composite text is used
				// whole, and any other result loses its first byte.
				if (data[0] == 0x50) {
					codeIDstr = new String(data, 3, data.length - 3, charSetName);
				}else if (isComposite) {
					codeIDstr = new String(data, 0, data.length, charSetName);
					isComposite = false;
				}else {
					codeIDstr = new String(data, 1, data.length - 1, charSetName);
				}					

				// Text starting with "BNR" is reported as NoRead without a symbology lookup.
				if(codeIDstr.startsWith("BNR")){
					isDecoding = false;
					listener.onDecodeEvent(BarcodeType.NoRead,"");
					return;
				}else{	
					SSIBarcodeType ssiType = SSIBarcodeType.valueOf((byte) symbology);
					// Cutting at the first NUL drops the composite end mark and any unused tail of
					// the buffer.
					int posOfNull = codeIDstr.indexOf(0);
					if(posOfNull >= 0){
						codeIDstr = codeIDstr.substring(0, posOfNull);
					}
					listener.onDecodeEvent(getBarcodeType(ssiType),codeIDstr);
				} 
				isDecoding = false;
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}else{
			isDecoding = false;
			// -1 and 0 both report NoRead; other negative lengths only clear isDecoding.
			switch (length) {
			case -1:
				listener.onDecodeEvent(BarcodeType.NoRead,"");
				break;
			case 0:
				listener.onDecodeEvent(BarcodeType.NoRead,"");
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
		// No reader events are handled.
	}

}
