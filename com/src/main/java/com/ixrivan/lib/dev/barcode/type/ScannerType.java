/*
 * Lists the scanner engines the library knows, each with a numeric index and a module label.
 * valueOf(int) turns a stored index back into a constant.
 */
package com.ixrivan.lib.dev.barcode.type;

/**
 * The Enum ScannerType.
 */
public enum ScannerType {
	
	/** The none. */
	None(0, "None"),
	
	/** The scanner1d. */
	Scanner1D(1, "SE955"),
	
	/** The scanner2d. */
	Scanner2D(2, "IT5X80"),
	
	/** The scanner2d se4710. */
	Scanner2D_SE4710(3, "SE4710");
	
	/** The index. */
	private int index;
	
	/** The name. */
	private String name;
	
	/**
	 * Instantiates a new scanner type.
	 *
	 * @param index the index
	 * @param name the name
	 */
	ScannerType(int index, String name) {
		this.index = index;
		this.name = name;
	}

	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	
    /**
     * Returns the module label, for example "SE955" for Scanner1D, not the constant name.
     */
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Value of.
     *
     * @param index the index
     * @return the scanner type
     */
    public static ScannerType valueOf(int index) {
    	// Linear search over all constants. An index that matches none, such as 7, returns None
    	// rather than null or an exception.
    	for (ScannerType item : values()) {
            if (item.getIndex() == index) {
            	return item;
            }
    	}
    	return None;
    }
}
