/*
 * Checked exception whose public final field carries the FPError value; it sets no message.
 */
package com.telnonex.types;

public class FPException extends Exception{

	public final FPError err;
	
	public FPException(FPError err){
		super();
		this.err = err;
	}
}
