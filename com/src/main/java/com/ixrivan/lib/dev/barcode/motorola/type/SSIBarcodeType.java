/*
 * Looks up a code type by scanning values() for the byte read as unsigned. Codes above 0x7F, such
 * as 0x99 or 0xB7, therefore match too. Any unlisted code, including gaps such as 0x0D, yields
 * Unknown, which also owns 0x00.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

/**
 * SSI code types, as the first byte of a DECODE_DATA packet names them.
 */
public enum SSIBarcodeType {
	Unknown(0x00),
	Code39(0x01),
	Codabar(0x02),
	Code128(0x03),
	D2of5(0x04),
	IATA(0x05),
	I2of5(0x06),
	Code93(0x07),
	UPCA(0x08),
	UPCE(0x09),
	EAN8(0x0A),
	EAN13(0x0B),
	Code11(0x0C),
	MSI(0x0E),
	EAN128(0x0F),
	UPCE1(0x10),
	PDF417(0x11),
	Code39FullASCII(0x13),
	TriopticCode39(0x15),
	BooklandEAN(0x16),
	CouponCode(0x17),
	ISBT128(0x19),
	MicroPDF(0x1A),
	DataMatrix(0x1B),
	QRCode(0x1C),
	Postnet(0x1E),
	Planet(0x1F),
	Code32(0x20),
	ISBT128Concat(0x21),
	PostalJapan(0x22),
	PostalAustralia(0x23),
	PostalDutch(0x24),
	Maxicode(0x25),
	PostbarCA(0x26),
	PostalUK(0x27),
	MacroPDF417(0x28),
	MicroQR(0x2C),
	AztecCode(0x2D),
	RSS14(0x30),
	RSSLimited(0x31),
	RSSExpanded(0x32),
	USPS4CBOneCodeInteligentMail(0x34),
	UPUFICSPostal(0x35),
	ScanletWebcode(0x37),
	Matrix2of5(0x39),
	ParameterFNC3(0x3A),
	UPCA_2(0x48),
	UPCE_2(0x49),
	EAN8_2(0x4A),
	EAN13_2(0x4B),
	UPCE1_2(0x50),
	CCA_EAN128(0x51),
	CCA_EAN13(0x52),
	CCA_EAN8(0x53),
	CCA_RSSExpanded(0x54),
	CCA_RSSLimited(0x55),
	CCA_RSS14(0x56),
	CCA_UPCA(0x57),
	CCA_UPCE(0x58),
	CCC_EAN128(0x59),
	TLC39(0x5A),
	CCB_EAN128(0x61),
	CCB_EAN13(0x62),
	CCB_EAN8(0x63),
	CCB_RSSExpanded(0x64),
	CCB_RSSLimited(0x65),
	CCB_RSS14(0x66),
	CCB_UPCA(0x67),
	CCB_UPCE(0x68),
	UPCA_5(0x88),
	UPCE_5(0x89),
	EAN8_5(0x8A),
	EAN13_5(0x8B),
	UPCE1_5(0x90),
	MultipacketFormat(0x99),
	MacroMicroPDF(0x9A),
	HanXin(0xB7);

	private final int code;

	SSIBarcodeType(int code) {
		this.code = code;
	}

	public static SSIBarcodeType valueOf(byte code) {
		for (SSIBarcodeType type : values()) {
			// Masking turns a signed byte such as -73 back into 0xB7 before comparing.
			if (type.code == (code & 0xFF)) {
				return type;
			}
		}
		return Unknown;
	}
}
