/*
 * Carries one ABRecord as its body, sized by ABRecord.getMaxSize(). readBytes replaces record with
 * a parsed one, and fillBytes needs record to be non-null.
 */
package com.telnonex.types.band.messages;

import com.telnonex.types.band.records.ABRecord;

public class AbRequestAppendRecord extends AbRequest
{
    public ABRecord record;

    public AbRequestAppendRecord()
    {
        super(AbMessage.AB_APPEND_RECORD, ABRecord.getMaxSize());
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        record = ABRecord.createFromByteArray(stream, startPos, true);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        record.toByteArrayEmbeddedForBand(stream, startPos);
    }
}
