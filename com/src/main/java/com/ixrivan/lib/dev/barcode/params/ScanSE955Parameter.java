/*
 * Adapts an SE955 scan module to the generic ScanParameter contract by forwarding lifecycle,
 * decode, parameter and charset calls to a ModuleSE955 built in the constructor. State changes go
 * to the inherited listener, which the base constructor has set up by the time the subclass body
 * runs. The module reports back through the ScanSSIEventListener methods, and decode results are
 * mapped from SSI barcode types to the generic BarcodeType before reaching that listener. destroy
 * must be the last call, because it clears the device field that every other method dereferences.
 */
package com.ixrivan.lib.dev.barcode.params;

import com.ixrivan.lib.dev.ScanParameter;
import com.ixrivan.lib.dev.barcode.ModuleSE955;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIEventType;
import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.dev.event.ScanSSIEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.util.SysUtil;

public class ScanSE955Parameter extends ScanParameter implements ScanSSIEventListener {
    /**
     * Barcode text that, together with type Code39 and code id 'B', onDecodeEvent treats as a
     * no-read marker rather than real data.
     */
    private static final String NO_READ = "NR";
    /**
     * Created once in the constructor and set to null only by destroy.
     */
    private ModuleSE955 device;

    public ScanSE955Parameter(BarcodeEventListener barcodeListener) {
        super(barcodeListener);
        TAG = ScanSE955Parameter.class.getSimpleName();
        // Passing this makes the module deliver scanner and decode events to this object's
        // onScannerEvent and onDecodeEvent.
        device = new ModuleSE955(this);
        listener.onStateChanged(EventType.SystemPowerUp);
    }

    @Override
    protected void destroy() {
        // The null check makes a second destroy a no-op, so SystemPowerDown is reported at most
        // once.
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
        // Checked first, so a repeated connect returns true without powering the module again or
        // reporting DeviceConnect a second time.
        if (device.isConnected()) {
            IxrivanLog.d(TAG, "INFO. aready connected.");
            return true;
        }
        // The base class decides whether this OS uses a software decoder, and in that case the
        // hardware module is never powered on.
        if (isSupportSWDecoder()) {
            IxrivanLog.e(TAG, "ERROR. This OS is for the S/W Decoder");
            return false;
        }
        if (!device.isAvailable()) {
            IxrivanLog.e(TAG, "ERROR. another barcode app is running.");
            return false;
        }
        // Power is applied, then the thread sleeps 500 ms, and only after that delay is the link
        // opened.
        device.powerOn();
        SysUtil.sleep(500);
        if (device.connect() == false) {
            IxrivanLog.e(TAG, "ERROR. Failed to connect device");
            // Rolling back through disconnect powers the module off again, so the listener sees
            // DeviceDisconnect even though no DeviceConnect was reported.
            disconnect();
            return false;
        } else {
            IxrivanLog.i(TAG, "INFO. Connected device");
            listener.onStateChanged(EventType.DeviceConnect);
        }
        return true;
    }

    @Override
    protected void disconnect() {
        // Runs without checking the connection state, so DeviceDisconnect is reported even when
        // nothing was connected.
        device.disconnect();
        device.powerOff();
        listener.onStateChanged(EventType.DeviceDisconnect);
        IxrivanLog.i(TAG, "INFO. Disconnected device successfully");
    }

    @Override
    protected boolean isConnected() {
        return device.isConnected();
    }

    @Override
    protected boolean startDecode() {
        return device.startDecode();
    }

    @Override
    protected void stopDecode() {
        device.stopDecode();
    }

    @Override
    protected boolean isDecoding() {
        return device.isDecode();
    }

    @Override
    protected String getVersion() {
        return device.getRevision();
    }

    /**
     * Wake up the SE955 module
     */
    public boolean wakeUp() {
        return device.wakeUp();
    }

    /**
     * Sleep the SE955 module
     * @return true if success
     */
    public boolean sleep() {
        return device.sleep();
    }

    /**
     * Turn on/off the aim
     * @param enable true if enable.
     * @return true if success
     */
    public boolean controlAim(boolean enable) {
        // The single flag selects between the module's separate on and off commands. The same
        // pattern is used for the LED and for scan enable.
        if (enable) {
            return device.aimOn();
        } else {
            return device.aimOff();
        }
    }

    /**
     * Turn on/off the led
     * @param enable true if enable.
     * @return true if success
     */
    public boolean controlLed(boolean enable) {
        if (enable) {
            return device.ledOn();
        } else {
            return device.ledOff();
        }
    }

    /**
     * Send scan enable/disable
     * @param enable true if enable.
     * @return true if success
     */
    public boolean enableScan(boolean enable) {
        if (enable) {
            return device.scanEnable();
        } else {
            return device.scanDisable();
        }
    }

    /**
     * Request parameter and value
     * @param params parameter names
     * @return parameter and value list
     */
    public SSIParamValueList getParams(SSIParamName[] params) {
        // The module queries the named parameters and returns their names and current values as
        // one list.
        return device.paramRequest(params);
    }

    /**
     * Send value to SE955 module
     * @param paramValueList parameter and value list
     * @return true if success
     */
    public boolean setParams(SSIParamValueList paramValueList) {
        return device.paramSend(paramValueList);
    }

    /**
     * Set all value to default value
     * @return true if success
     */
    public boolean defaultParams() {
        return device.paramDefaults();
    }

    @Override
    public void onScannerEvent(SSIEventType type) {
        // Scanner events are only logged and are not forwarded to the listener.
        IxrivanLog.i(TAG, "EVENT. onScannerEvent(%s)", type);
    }

    @Override
    public void onDecodeEvent(SSIBarcodeType barcodeType, char codeId, String barcode) {
        // All three conditions must match to produce a no-read. For example, (Code39, 'B', "NR")
        // reaches the listener as NoRead with an empty string, while (Code39, 'A', "NR") reaches
        // it as Code39 with the text "NR".
        if (barcodeType == SSIBarcodeType.Code39 && codeId == 'B' && barcode.equals(NO_READ)) {
            listener.onDecodeEvent(BarcodeType.NoRead, "");
        } else {
            listener.onDecodeEvent(getBarcodeType(barcodeType), barcode);
        }
    }

    /**
     * Several SSI variants collapse into one generic type: add-on forms such as UPCE1_5 become
     * UPCE, MacroPDF417 becomes PDF417, every composite CCA, CCB and CCC type becomes ComCode, and
     * RSS14, RSSLimited and RSSExpanded all become RSS.
     */
    private BarcodeType getBarcodeType(SSIBarcodeType type) {
        switch (type) {
            case Code39:
            case Code39FullASCII:
                return BarcodeType.Code39;
            case Code128:
                return BarcodeType.Code128;
            case I2of5:
                return BarcodeType.I2of5;
            case Code93:
                return BarcodeType.Code93;
            case D2of5:
                return BarcodeType.D2of5;
            case UPCA:
            case UPCA_2:
            case UPCA_5:
                return BarcodeType.UPCA;
            case UPCE:
            case UPCE1:
            case UPCE_2:
            case UPCE1_2:
            case UPCE_5:
            case UPCE1_5:
                return BarcodeType.UPCE;
            case EAN8:
            case EAN8_2:
            case EAN8_5:
                return BarcodeType.EAN8;
            case EAN13:
            case EAN13_2:
            case EAN13_5:
                return BarcodeType.EAN13;
            case Codabar:
                return BarcodeType.Codabar;
            case MSI:
                return BarcodeType.MSI;
            case EAN128:
                return BarcodeType.EAN128;
            case PDF417:
                return BarcodeType.PDF417;
            case TriopticCode39:
                return BarcodeType.TriopticCode;
            case BooklandEAN:
                return BarcodeType.BooklandEAN;
            case CouponCode:
                return BarcodeType.EAN13CouponCode;
            case ISBT128:
                return BarcodeType.ISBT128;
            case MicroPDF:
                return BarcodeType.MicroPDF;
            case DataMatrix:
                return BarcodeType.DataMatrix;
            case QRCode:
                return BarcodeType.QRCode;
            case Postnet:
                return BarcodeType.Postnet;
            case Planet:
                return BarcodeType.PlanetCode;
            case Code32:
                return BarcodeType.Code32;
            case ISBT128Concat:
                return BarcodeType.ISBT128Concat;
            case PostalJapan:
                return BarcodeType.JapanesePost;
            case Code11:
                return BarcodeType.Code11;
            case PostalAustralia:
                return BarcodeType.AustralianPost;
            case PostalDutch:
                return BarcodeType.KixPost;
            case Maxicode:
                return BarcodeType.MaxiCode;
            case IATA:
                return BarcodeType.IATA;
            case PostbarCA:
                return BarcodeType.CanadianPost;
            case PostalUK:
                return BarcodeType.BritishPost;
            case MacroPDF417:
                return BarcodeType.PDF417;
            case CCA_EAN128:
            case CCA_EAN13:
            case CCA_EAN8:
            case CCA_RSSExpanded:
            case CCA_RSSLimited:
            case CCA_RSS14:
            case CCA_UPCA:
            case CCA_UPCE:
            case CCC_EAN128:
            case CCB_EAN128:
            case CCB_EAN13:
            case CCB_EAN8:
            case CCB_RSSExpanded:
            case CCB_RSSLimited:
            case CCB_RSS14:
            case CCB_UPCA:
            case CCB_UPCE:
                return BarcodeType.ComCode;
            case RSS14:
            case RSSLimited:
            case RSSExpanded:
                return BarcodeType.RSS;
            case ParameterFNC3:
                return BarcodeType.ParameterFNC3;
            case ScanletWebcode:
                return BarcodeType.ScanletWebcode;
            case TLC39:
                return BarcodeType.TLC39;
            case MultipacketFormat:
                return BarcodeType.MultipacketFormat;
            case MacroMicroPDF:
                return BarcodeType.MacroMicroPDF;
        }
        // Reached for any SSIBarcodeType without a case above. Such a decode is reported as NoRead
        // but still carries the module's barcode text, unlike the empty string sent for the
        // no-read marker.
        return BarcodeType.NoRead;
    }

    @Override
    protected String getCharSetName() {
        // The charset used for decoded text is owned by the module, and both the getter and the
        // setter delegate to it.
        return device.getCharSetName();
    }

    @Override
    protected boolean setCharSetName(String name) {
        return device.setCharSetName(name);
    }
}
