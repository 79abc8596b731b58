/*
 * Holds single-byte status and number codes as char constants. SUCCESS and ZERO share the value
 * 0x00, so a received byte of zero matches both, and ERROR is the only code above 0x0F.
 */
package com.garlelio.ui;

public class BtRecData {
	public static final char SUCCESS = 0x00 ;
	public static final char ERROR = 0xff ;
	public static final char ZERO = 	0x00 ;
	public static final char ONE = 	0x01 ;
	public static final char TWO = 	0x02 ;
	public static final char THREE = 0x03 ;
	public static final char FOUR = 	0x04 ;
	public static final char FIVE = 	0x05 ;
	public static final char SIX = 	0x06 ;
	public static final char SEVEN = 	0x07 ;
	public static final char EIGHT = 	0x08 ;
	public static final char NINE =   0x09 ;
	public static final char TEN =  	0x0A ;
	public static final char ELEVEN = 0x0B ;
	public static final char TWELVE = 0x0C ;
	public static final char THIRTEEN=0x0D ;
	public static final char FOURTEEN=0x0E ;
	public static final char FIFTEEN = 0x0F ;	

}
