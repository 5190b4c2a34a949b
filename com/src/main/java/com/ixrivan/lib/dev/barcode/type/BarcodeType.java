/*
 * Maps each barcode symbology a scanner can report to a readable label. Every constant passes its
 * label to the constructor, and toString returns that label instead of the constant name. The
 * first two constants, NoRead and UnKnown, do not name symbologies. Their labels say that nothing
 * was read or that the type was not recognised.
 */
package com.ixrivan.lib.dev.barcode.type;

public enum BarcodeType {
	/** No read */
    NoRead("No Read"),

    /** unknown */
    UnKnown("Unknown type"),

	/** Australian Post */
	AustralianPost("Australian Post"),

	/** Aztec Code */
	AztecCode("Aztec Code"),

	/** Bookland EAN */
	BooklandEAN("Bookland EAN"),

	/** British Post */
	BritishPost("British Post"),

	/** Canadian Post */
	CanadianPost("Canadian Post"),

	/** China Post */
	ChinaPost("China Post"),

	/** Codabar */
	Codabar("Codabar"),

	/** Codablock F */
	CodablockF("Codablock F"),

	/** Codablock A */
	CodablockA("Codablock A"),

	/** Code 11 */
	Code11("Code 11"),

	/** Code 128 */
	Code128("Code 128"),

	/** Code 16K */
	Code16K("Code 16K"),

	/** Code 32 */
	Code32("Code 32"),

	/** Code 39 */
	Code39("Code 39"),

	/** Code 49 */
	Code49("Code 49"),

	/** Code 93 */
	Code93("Code 93"),

	/** EAN-UCC Composite Code */
	ComCode("EAN-UCC Composite Code"),

	/** Composite CC-A/B */
	ComCodeCCAB("Composite CC-A/B"),

	/** Composite CC-C */
	ComCodeCCC("Composite CC-C"),

	/** Discreate 2 of 5 */
	D2of5("Discreate 2 of 5"),

	/** Data Matrix */
	DataMatrix("Data Matrix"),

	/** UCC/EAN-128 */
	EAN128("UCC/EAN-128"),

	/** EAN-13 */
	EAN13("EAN-13"),

	/** EAN-13 with Extended Coupon Code */
	EAN13CouponCode("EAN-13 with Extended Coupon Code"),

	/** EAN-8 */
	EAN8("EAN-8"),

	/** Interleaved 2 of 5 */
	I2of5("Interleaved 2 of 5"),

	/** IATA 2 of 5 */
	IATA("IATA 2 of 5"),

	/** ISBT 128 */
	ISBT128("ISBT 128"),

	/** ISBT-128 Concat. */
	ISBT128Concat("ISBT-128 Concat."),

	/** Japanese Post */
	JapanesePost("Japanese Post"),

	/** Kix (Netherlands) Post */
	KixPost("Kix (Netherlands) Post"),

	/** Korea Post */
	KoreaPost("Korea Post"),

	/** Macro Micro PDF */
	MacroMicroPDF("Macro Micro PDF"),

	/** MaxiCode */
	MaxiCode("MaxiCode"),

	/** Micro PDF 417 */
	MicroPDF("Micro PDF 417"),

	/** MSI */
	MSI("MSI"),

	MultipacketFormat(""),

	/** OCR */
	OCR("OCR"),

	/** Parameter (FNC3) */
	ParameterFNC3("Parameter (FNC3)"),

	/** PDF-417 */
	PDF417("PDF-417"),

	/** Planet Code */
	PlanetCode("Planet Code"),

	/** Plessey Code */
	PlesseyCode("Plessey Code"),

	/** PosiCode */
	PosiCode("PosiCode"),

	/** Postnet */
	Postnet("Postnet"),

	/** QR Code */
	QRCode("QR Code"),
	
	/** Micro QR */
	MicroQR("Micro QR"),
	
	/** Straight 2 of 5 */
	R2of5("Straight 2 of 5"),

	/** RSS */
	RSS("RSS"),

	/** Scanlet Webcode */
	ScanletWebcode("Scanlet Webcode"),

	/** Telepen */
	Telepen("Telepen"),

	/** TCIF Linked Code 39 */
	TLC39("TCIF Linked Code 39"),

	/** Trioptic Code 39 */
	TriopticCode("Trioptic Code 39"),

	/** UPC-A */
	UPCA("UPC-A"),

	/** UPC-E */
	UPCE("UPC-E"),

	/** VeriCode */
	VeriCode("VeriCode"),

	/** Matrix 2 of 5 */
	X2of5("Matrix 2 of 5"),
	
	/** USPS 4CB/One Code/Inteligent Mail */
	USPS4CBOneCodeInteligentMail("USPS 4CB One Code Inteligent Mail"),

	/** Han Xin(Chinese-Sensible Code) */
	HanXin("Han Xin(Chinese-Sensible Code)"),
	
	/** Industrial 2 of 5 */
	Industrial2of5("Industrial 2 of 5"),	
	
	
	/** UPU FICS Postal */
	UPUFICSPostal("UPU FICS Postal"),
	
	/** NEC 2of 5 */
	NEC2of5("NEC 2of 5"),
	
	/** InfoMail */
	InfoMail("Info Mail"),
	
	/** Postal-4i */
	Postal4i("Postal-4i"),
	
	/** Intelligent Mail Bar Code */
	IntelligentMailBarCode("Intelligent Mail Bar Code"),
	
	/** S-Code */
	SCode("S-Code");
    /**
     * Display label given by the constant's declaration. It is set once in the constructor and
     * never changed afterwards.
     */
    private String name;

    /**
     * Enum constructors run once per constant while the class initialises, so each constant keeps
     * the label written beside it.
     */
    BarcodeType(String name) {
        this.name = name;
    }

    /**
     * Returns the label rather than the constant name, so printing Code128 gives "Code 128". The
     * inherited valueOf(String) still expects the constant name: valueOf("Code128") works, but
     * valueOf("Code 128") throws IllegalArgumentException. The declaration order also fixes
     * ordinal() and values() order, so inserting a constant mid-list shifts the ordinal of every
     * constant after it.
     */
    @Override
    public String toString() {
        return name;
    }
}
