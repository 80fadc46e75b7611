/*
 * Maps stored integer delete states to enum constants and back. fromValue scans a lazily cached
 * copy of values() and returns null for unknown codes.
 */
package com.telnonex.activitystorage;

public enum DeleteState {
		
	NOT_DELETED(0),
	
	DELETE_NOTE_PEND(1),
	
	UNDEFINED(-1);
	
	private DeleteState(int value) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}
	
	public static DeleteState fromValue(int value) {
		
		if (values == null) {
			values = values();
		}
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].value() == value) {
				return values[i];
			}
		}
		
		return null;
	}

	private static DeleteState[] values = null;
	private final int value;
}
