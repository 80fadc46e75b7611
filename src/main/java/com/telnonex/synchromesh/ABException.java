/*
 * Checked exception carrying an ABError, optionally with the underlying cause.
 */
package com.telnonex.synchromesh;

public final class ABException extends Exception
{
	public final ABError err;

	public ABException(ABError err) { this.err = err; }
	public ABException(ABError err, Throwable cause) { super(cause); this.err = err; }
}
