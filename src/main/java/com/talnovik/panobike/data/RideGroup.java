/*
 * A named group with a serial number and a selection flag.
 */
package com.talnovik.panobike.data;

public class RideGroup {
	
	public int miSerialNum;
	public String msName;
	public boolean mbIsSelected;
}
