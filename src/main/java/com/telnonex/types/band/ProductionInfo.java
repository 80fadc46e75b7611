/*
 * Holds a production record of date, hardware revision, config, test info and one more int, plus
 * an isSet flag. The constructor calls clear(), which sets every number to -1 and the flag false.
 * assign with seven ints fills all fields and sets the flag, while assign(ProductionInfo) copies
 * every field including rhs's flag. brandId() and modelId() read config and other.
 */
package com.telnonex.types.band;

import android.util.Log;

public class ProductionInfo {

    public ProductionInfo() { clear(); }

    public void assign(int year, int month, int day, int hwRev, int config, int testInfo, int other) {
	    this.year = year;
	    this.month = month;
	    this.day = day;
	    this.hwRev = hwRev;
	    this.config = config;
	    this.testInfo = testInfo;
	    this.other = other;
	    this.isSet = true;
    }
    public void assign(ProductionInfo rhs) {
        this.year = rhs.year;
        this.month = rhs.month;
        this.day = rhs.day;
        this.hwRev = rhs.hwRev;
        this.config = rhs.config;
        this.testInfo = rhs.testInfo;
        this.other = rhs.other;
        this.isSet = rhs.isSet;
    }


    public boolean isSet() { return isSet; }
    public void clear() {
	    year = -1;
	    month = -1;
	    day = -1;
	    hwRev = -1;
	    config = -1;
	    testInfo = -1;
	    other = -1;
	    isSet = false;
	}
	
	
	/**
	 * Every call also writes the raw fields to the Android debug log. A cleared object formats as
	 * "ProductionInfo: v.-1, date: -1--1--1. Config: -1. Test Info: -1, other: -1", because %02d
	 * leaves the two-character -1 unpadded.
	 */
	public String toString() {
        Log.d("ProductionInfo: ", hwRev + " "+year + " "+month + " "+day + " "+config + " "+testInfo + " "+other);
		return String.format("ProductionInfo: v.%d, date: %d-%02d-%02d. Config: %d. Test Info: %d, other: %d", hwRev, year, month, day, config, testInfo, other);
	}
	
	public int year() { return year; }
	public int month() { return month; }
	public int day() { return day; }
	public int hardwareRevision() { return hwRev; }
	public int testInfo() { return testInfo; }
	public int brandId() { return config; }
    public int modelId() { return other; }

    private int year;
    private int month;
    private int day;
    private int hwRev;
    private int config;
	private int testInfo;
	private int other;
	private boolean isSet;

}
