/*
 * Holds an integer min and max pair and builds one from text of the form "min-max". Fields default
 * to 0, and nothing checks that min is not greater than max.
 */
package com.ixrivan.lib.dev.barcode.type;

/**
 * The Class RangeIntValue.
 */
public class RangeIntValue {

	/** The min. */
	private int min = 0;
	
	/** The max. */
	private int max = 0;

	/**
	 * Instantiates a new range int value.
	 */
	public RangeIntValue() {
		
	}
	
	/**
	 * Instantiates a new range int value.
	 *
	 * @param min the min
	 * @param max the max
	 */
	public RangeIntValue(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Gets the min.
	 *
	 * @return the min
	 */
	public int getMin() {
		return min;
	}

	/**
	 * Sets the min.
	 *
	 * @param min the new min
	 */
	public void setMin(int min) {
		this.min = min;
	}

	/**
	 * Gets the max.
	 *
	 * @return the max
	 */
	public int getMax() {
		return max;
	}

	/**
	 * Sets the max.
	 *
	 * @param max the new max
	 */
	public void setMax(int max) {
		this.max = max;
	}
	
	/**
	 * Parses the range int value.
	 *
	 * @param value the range int value string(format = (int)-(int))
	 * @return the range int value class
	 */
	public static RangeIntValue parse(String value) {
		// Splits on "-" and parses the first two pieces. "10-20" gives 10..20. Text with no dash,
		// such as "5", gives 0..0. A piece that is not a number becomes 0, so "a-7" gives 0..7.
		// Extra pieces are ignored, so "1-2-3" gives 1..2.
		int min = 0;
		int max = 0;
		String[] val = value.split("-");
		if (val.length < 2) {
			return new RangeIntValue();
		}
		try {
			min = Integer.parseInt(val[0]);
		} catch (Exception e) {
			min = 0;
		}
		try {
			max = Integer.parseInt(val[1]);
		} catch (Exception e) {
			max = 0;
		}
		return new RangeIntValue(min, max);
	}
}
