package com.telnonex.synchromesh;

import com.telnonex.types.band.records.ABRecord;

interface RecordProcessor
{
    /**
     * @param last true when processing the last (partial) record
     */
    boolean processRecord(ABRecord record, int blob_bytes_out, boolean last);
}
