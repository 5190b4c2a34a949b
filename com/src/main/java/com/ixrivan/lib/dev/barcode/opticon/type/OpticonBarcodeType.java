/*
 * Maps the code ID byte after a label to its symbology with a linear search over values(). Every
 * character here appears once, so declaration order matters only in that Unknown comes first.
 */
package com.ixrivan.lib.dev.barcode.opticon.type;

/**
 * Opticon symbologies by the code ID byte that follows a label's data.
 */
public enum OpticonBarcodeType {
	/**
	 * Also the result for any unlisted byte, so a NUL code ID and an unknown one look the same.
	 */
	Unknown(0),
	UPCA('C'),
	UPCA_AddOn2('F'),
	UPCA_AddOn5('G'),
	UPCE('D'),
	UPCE_AddOn2('H'),
	UPCE_AddOn5('I'),
	EAN13('A'),
	EAN13_AddOn2('L'),
	EAN13_AddOn5('M'),
	EAN8('B'),
	EAN8_AddOn2('J'),
	EAN8_AddOn5('K'),
	Code39('V'),
	Code39_FullASCII('W'),
	Codabar('N'),
	Codabar_ABC('O'),
	Codabar_CX('E'),
	Industrial2of5('R'),
	Interleaved2of5('S'),
	SCode('g'),
	Matrix2of5('Z'),
	IATA('Y'),
	MSI_Plessey('X'),
	Telepen('d'),
	UK_Plessey('U'),
	Code128('T'),
	GS1_128('P'),
	Code93('a'),
	Code11('b'),
	KoreanPostalAuthority('h'),
	IntelligentMailBarCode('i'),
	POSTNET('j'),
	GS1_Databar('y'),
	CodablockF('k'),
	DataMatrix('4'),
	Aztec('8'),
	AztecRunes('9'),
	ChineseSensibleCode('c'),
	QRCode('Q'),
	MicroQRCode('q'),
	MaxiCode('5'),
	PDF417('6'),
	MicroPDF417('7'),
	JapanesePost('l'),
	AustralianPost('m'),
	BritishPost('n');

	private final byte codeId;

	OpticonBarcodeType(int codeId) {
		// All IDs are ASCII, so the byte cast keeps them intact for direct comparison with
		// received bytes.
		this.codeId = (byte) codeId;
	}

	public static OpticonBarcodeType valueOf(byte codeId) {
		for (OpticonBarcodeType type : values()) {
			if (type.codeId == codeId) {
				return type;
			}
		}
		return Unknown;
	}
}
