/*
 * Lookup by code ID is a linear scan over values() in declaration order. The order of the
 * constants therefore decides which of two types sharing a character is returned.
 */
package com.ixrivan.lib.dev.barcode.honeywell.type;

/**
 * Honeywell symbologies by the code ID character that starts a decode reply. Where two share a
 * character, valueOf gives the first; ComCode is told from the reply's form, not its character.
 */
public enum Barcode2dType {
	/**
	 * Also the result for any unlisted character, so a NUL code ID and an unknown one look the
	 * same.
	 */
	Unknown('\0'),
	AustralianPost('A'),
	AztecCode('z'),
	BritishPost('B'),
	CanadianPost('C'),
	ChinaPost('Q'),
	Codabar('a'),
	CodablockA('V'),
	CodablockF('q'),
	Code11('h'),
	Code128('j'),
	Code16K('o'),
	Code32('<'),
	Code39('b'),
	Code49('l'),
	Code93('i'),
	DataMatrix('w'),
	EAN13('d'),
	/**
	 * Shares 'd' with EAN13, which is declared first, so valueOf never returns this constant.
	 */
	EAN13CouponCode('d'),
	EAN8('D'),
	EAN128('I'),
	RSS('y'),
	RSSLimited('{'),
	RSSExpanded('}'),
	ComCode('y'),
	I2of5('e'),
	JapanesePost('J'),
	KixPost('K'),
	KoreaPost('?'),
	X2of5('m'),
	MaxiCode('x'),
	MicroPDF417('R'),
	MSI('g'),
	OCR('O'),
	PDF417('r'),
	PlanetCode('L'),
	PlesseyCode('n'),
	PosiCode('W'),
	Postnet('P'),
	QRCode('s'),
	R2of5('f'),
	TLC39('T'),
	Telepen('t'),
	TriopticCode('='),
	UPCA('c'),
	UPCE('E'),
	VeriCode('v'),
	NEC2of5('Y'),
	ChineseSensible('H'),
	InfoMail(','),
	IntelligentMailBarCode('M'),
	Postal4i('N');

	private final char codeId;

	Barcode2dType(char codeId) {
		this.codeId = codeId;
	}

	public static Barcode2dType valueOf(char codeId) {
		for (Barcode2dType type : values()) {
			if (type.codeId == codeId) {
				return type;
			}
		}
		// An unmatched character gives Unknown rather than null.
		return Unknown;
	}
}
