/*
 * Holds the state of one job: a database inserter, a progress callback, a result that starts at
 * NOERR, and the last record seen.
 */
package com.telnonex.synchromesh;

class GetMultiJob {
    final ABDatabaseInserter dbInserter;
    ABError result;
    long lastRecordSeen;
    final ABSynchromesh.SynchroProgressCallback callback;
    GetMultiJob( ABSynchromesh in, ABDatabaseInserter dbInserter, ABSynchromesh.SynchroProgressCallback inCb, byte[] ref )
    {
        this.dbInserter = dbInserter;
        result = ABError.NOERR;
        callback = inCb;
    }

}
