/*
 * Adapts a ModuleMDI3x00 device to the ScanParameter contract. It creates the device with itself
 * as the Opticon event listener and passes the connect, decode, charset, version and raw parameter
 * calls straight to it. It also turns each device decode event into a BarcodeType for the shared
 * BarcodeEventListener. State changes go to that listener at construction, connect, disconnect and
 * destroy. destroy clears the device reference, so the other methods rely on being called before
 * it.
 */
package com.ixrivan.lib.dev.barcode.params;

import com.ixrivan.lib.dev.ScanParameter;
import com.ixrivan.lib.dev.barcode.ModuleMDI3x00;
import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamName;
import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamValueList;
import com.ixrivan.lib.dev.barcode.opticon.type.OpticonBarcodeType;
import com.ixrivan.lib.dev.barcode.opticon.type.OpticonEventType;
import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.dev.event.BarcodeEventListener;
import com.ixrivan.lib.dev.event.ScanOpticonEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;

/**
 * The barcode scanner parameter class for MDI3x00
 */
public class ScanMDI3x00Parameter extends ScanParameter implements ScanOpticonEventListener{
    
    /**
     * The barcode device
     */
    private ModuleMDI3x00 device;
    
    /**
     * Constructor
     * @param listener the barcode event listener
     */
    public ScanMDI3x00Parameter(BarcodeEventListener listener) {
        super(listener);
        // TAG is assigned only after super(listener) returns, so this class's name is used for
        // logging from this point on.
        TAG = ScanMDI3x00Parameter.class.getSimpleName();
        // Passing this makes the device deliver its Opticon events through onScannerEvent and
        // onDecodeEvent below.
        device = new ModuleMDI3x00(this);
        // Power-up is reported as soon as the device object exists, before any connect attempt.
        this.listener.onStateChanged(EventType.SystemPowerUp);
    }
    
    /**
     * destroy the scanner device
     */
    @Override
    protected void destroy() {
        IxrivanLog.i(TAG, "ModuleMDI3x00, +++ destroy");
        // The null check makes a repeated destroy do nothing, so SystemPowerDown is sent at most
        // once.
        if (device != null) {
            // This path only disconnects; unlike disconnect() it does not call powerOff or send
            // DeviceDisconnect.
            if (device.isConnected()) {
                device.disconnect();
            }
            device = null;
            listener.onStateChanged(EventType.SystemPowerDown);
        }
        IxrivanLog.i(TAG, "ModuleMDI3x00, --- destroy");
    }

    /**
     * The opticon event listener when a scanner event occured
     */
    @Override
    public void onScannerEvent(OpticonEventType event) {}
    
    /**
     * The opticon event listener when a decode result has come
     */
    @Override
    public void onDecodeEvent(OpticonBarcodeType type, char codeId, String barcode) {
        // The codeId is dropped and only the mapped type and text reach the listener; for example,
        // a UPCA_AddOn5 decode is reported as BarcodeType.UPCA.
        listener.onDecodeEvent(getBarcodeType(type), barcode);
    }
    
    
    /**
     * Convert barcode type from OpticonBarcodeType to BarcodeType
     * @param type the opticon barcode type
     * Types without a matching BarcodeType are reported as NoRead
     * @return BarcodeType
     */
    private BarcodeType getBarcodeType(OpticonBarcodeType type) {
        // Add-on and variant codes fold into their base symbology, so EAN13_AddOn2 returns EAN13
        // and GS1_128 returns Code128. type must not be null, because switching on a null enum
        // throws NullPointerException.
        switch (type) {
            case UPCA:
            case UPCA_AddOn2:
            case UPCA_AddOn5:
                return BarcodeType.UPCA;
            case UPCE:
            case UPCE_AddOn2:
            case UPCE_AddOn5:
                return BarcodeType.UPCE;
            case EAN13:
            case EAN13_AddOn2:
            case EAN13_AddOn5:
                return BarcodeType.EAN13;
            case EAN8:
            case EAN8_AddOn2:
            case EAN8_AddOn5:
                return BarcodeType.EAN8;
            case Code39:
            case Code39_FullASCII:
                return BarcodeType.Code39;
            case Codabar:
            case Codabar_ABC:
            case Codabar_CX:
                return BarcodeType.Codabar;
            case Industrial2of5:
                return BarcodeType.Industrial2of5;
            case Interleaved2of5:
                return BarcodeType.I2of5;
            case SCode:
                return BarcodeType.SCode;
            case Matrix2of5:
                return BarcodeType.X2of5;
            case IATA:
                return BarcodeType.IATA;
            case MSI_Plessey:
                return BarcodeType.MSI;
            case Telepen:
                return BarcodeType.Telepen;
            case UK_Plessey:
                return BarcodeType.PlesseyCode;
            case Code128:
            case GS1_128:
                return BarcodeType.Code128;
            case Code93:
                return BarcodeType.Code93;
            case Code11:
                return BarcodeType.Code11;
            case KoreanPostalAuthority:
                return BarcodeType.KoreaPost;
            case IntelligentMailBarCode:
                return BarcodeType.USPS4CBOneCodeInteligentMail;
            case POSTNET:
                return BarcodeType.Postnet;
            case GS1_Databar:
                return BarcodeType.RSS;
            case CodablockF:
                return BarcodeType.CodablockF;
            case DataMatrix:
                return BarcodeType.DataMatrix;
            case Aztec:
            case AztecRunes:
                return BarcodeType.AztecCode;
            case ChineseSensibleCode:
                return BarcodeType.HanXin;
            case QRCode:
                return BarcodeType.QRCode;
            case MicroQRCode:
                return BarcodeType.MicroQR;
            case MaxiCode:
                return BarcodeType.MaxiCode;
            case PDF417:
                return BarcodeType.PDF417;
            case MicroPDF417:
                return BarcodeType.MicroPDF;
            case JapanesePost:
                return BarcodeType.JapanesePost;
            case AustralianPost:
                return BarcodeType.AustralianPost;
            case BritishPost:
                return BarcodeType.BritishPost;
            // A decoded symbology with no case here still reaches the listener, as NoRead
            // alongside its decoded text.
            default:
                return BarcodeType.NoRead;
        }
    }

    /**
     * Connect barcode device
     */
    @Override
    protected boolean connect() {
        // An existing connection returns true without sending DeviceConnect again.
        if (device.isConnected()) {
            IxrivanLog.i(TAG, "INFO. aready connected.");
            return true;
        }
        
        // This check runs before any hardware access, so on a software-decoder OS the module is
        // never powered on.
        if (isSupportSWDecoder()) {
            IxrivanLog.e(TAG, "ERROR. This OS is for the S/W Decoder");
            return false;
        }
        
        // Availability is checked before powerOn, so a device that is in use is not powered by
        // this instance.
        if (!device.isAvailable()) {
            IxrivanLog.e(TAG, "ERROR. another barcode app is running.");
            return false;
        }
        
        device.powerOn();
        // On failure, disconnect() undoes powerOn, and it also sends DeviceDisconnect even though
        // DeviceConnect was never sent.
        if (!device.connect()) {
            IxrivanLog.e(TAG, "ERROR. Failed to connect device");
            disconnect();
            return false;
        }
        
        IxrivanLog.i(TAG, "INFO. Connected device");
        // DeviceConnect is sent only after every check has passed and device.connect has
        // succeeded.
        listener.onStateChanged(EventType.DeviceConnect);
        return true;
    }

    /**
     * Disconnect barcode device
     */
    @Override
    protected void disconnect() {
        // There is no connected check, so this runs the same way whether or not a link exists, as
        // when a connect attempt has just failed. The link is closed before the power is cut.
        device.disconnect();
        device.powerOff();
        listener.onStateChanged(EventType.DeviceDisconnect);
        IxrivanLog.i(TAG, "INFO. Disconnected device successfully");
    }

    /**
     * Determine whether has been connected
     */
    @Override
    protected boolean isConnected() {
        return device.isConnected();
    }

    /**
     * Start to decode barcode
     */
    @Override
    protected boolean startDecode() {
        // Returns the device's own result, so a false here comes straight from ModuleMDI3x00.
        return device.startDecode();
    }

    /**
     * Stop to decode barcode
     */
    @Override
    protected void stopDecode() {
        device.stopDecode();
    }

    /**
     * Determine whether is decoding barcode
     */
    @Override
    protected boolean isDecoding() {
        // Reports the device's isDecode state rather than a flag kept in this class.
        return device.isDecode();
    }

    /**
     * Get Barcode Reader Revision Info
     */
    @Override
    protected String getVersion() {
        return device.getRevision();
    }

    /**
     * Get the barcode hardware configuration's charset name
     */
    @Override
    protected String getCharSetName() {
        return device.getCharSetName();
    }

    /**
     * Set the barcode hardware configuration's charset default value
     */
    @Override
    protected boolean setCharSetName(String charsetName) {
        // The device's success flag is returned unchanged to the ScanParameter caller.
        return device.setCharSetName(charsetName);
    }

    /**
     * Get the opticon parameter
     * @param names the parameter names to request
     * @return the requested parameter values
     */
    public OpticonParamValueList getParams(OpticonParamName[] names) {
        // Gives direct Opticon parameter access outside the generic ScanParameter methods,
        // returning the device's reply as is.
        return device.paramRequest(names);
    }

    /**
     * Set the opticon parameter
     * @param params the parameter values to send
     * @return whether the parameters were sent
     */
    public boolean setParams(OpticonParamValueList params) {
        // Sends the given values straight to the device and returns its paramSend result.
        return device.paramSend(params);
    }


}
