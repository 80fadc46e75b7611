/*
 * Wraps an unchangeable text message in a record of type -5000, stamped with the whole-second time
 * the caller supplies.
 */
package com.telnonex.types.simulation;

/**
 * A record carrying a text message.
 *
 */
public class StringRecord extends CannedRecordData {

    private final String message;

    public StringRecord(String message, long timestampUtcSec) {
        super(-5000, timestampUtcSec);
        this.message = message;
    }

    public String getString() {
        return this.message;
    }
}
