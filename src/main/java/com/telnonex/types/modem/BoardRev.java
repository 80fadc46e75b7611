/*
 * Maps integer board revision codes to shared instances and instances back to names. The
 * constructor is private and is only called for the five constants, so getRevForCode always
 * returns one of these instances. That allows comparison with ==. Any code other than 0, 6, 16 or
 * 64 yields UNDEF.
 */
package com.telnonex.types.modem;

public class BoardRev {
	private static final int UNDEF_INT = -1;
	private static final int REV1_INT = 0;
	private static final int REV6_INT = 6;
	private static final int REV16_INT = 16;
	private static final int REV64_INT = 64;
	
	public static final BoardRev UNDEF = new BoardRev(UNDEF_INT);
	private static final BoardRev REV1 = new BoardRev(REV1_INT);
	private static final BoardRev REV6 = new BoardRev(REV6_INT);
	private static final BoardRev REV16 = new BoardRev(REV16_INT);
	private static final BoardRev REV64 = new BoardRev(REV64_INT);
	
	private final int REV;
	
	private BoardRev(int rev) {
		REV = rev;
	}
	
	public static BoardRev getRevForCode(int code) {
		BoardRev rev = UNDEF;
		switch(code) {
			case REV1_INT:
				rev = REV1;
				break;
			case REV6_INT:
				rev = REV6;
				break;
			case REV16_INT:
				rev = REV16;
				break;
			case REV64_INT:
				rev = REV64;
				break;
			default:				
		}
		return rev;
	}
	
	public String toString() {
		String string = "";
		switch(REV) {
			case UNDEF_INT:
				string = "UNDEF";
				break;
			case REV1_INT:
				string = "REV1";
				break;
			case REV6_INT:
				string = "REV6";
				break;
			case REV16_INT:
				string = "REV16";
				break;
			case REV64_INT:
				string = "REV64";
				break;
			// This branch is never reached, because REV only ever holds one of the five listed
			// codes.
			default:				
		}
		return string;
	}

}
