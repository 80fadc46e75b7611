/*
 * Holds the numbers gathered for one band sync and for the record processing that follows, as
 * public fields that callers fill in directly. clear() zeroes every field for reuse, getCopy()
 * takes a field-by-field snapshot, and toString() renders both groups as a log report, printing
 * each group only when its guard values are nonzero.
 */
package com.telnonex.activeband;

import com.telnonex.types.band.IBandStats;

public class BandStats implements IBandStats 
{
    public double deltaSyncTime;
    public double cumTransactionTime;
    public double syncStartTime;

    public int totalTransactions;
    public int transactionErrors;
    public int rxBytes;
    public int txBytes;
    
    public double deltaSecs;
    public int totalRecords;
    public double recPerSec;
    public double secPerRec;
    
    public int startingSpeed;
    public int endingSpeed;

    public void clear() {
        deltaSyncTime = 0.0;
        cumTransactionTime = 0.0;
        syncStartTime = 0.0;

        totalTransactions = 0;
        transactionErrors = 0;
        rxBytes = 0;
        txBytes = 0;

        deltaSecs = 0.0;
        totalRecords = 0;
        recPerSec = 0.0;
        secPerRec = 0.0;
        
        startingSpeed = 0;
        endingSpeed = 0;
    }

    /**
     * Copies each of the thirteen fields into a new object, so later changes to this instance do
     * not show in the copy; a field added to the class must be added here and in clear() too.
     */
    public BandStats getCopy () {
        BandStats ret = new BandStats();

        ret.deltaSyncTime = deltaSyncTime;
        ret.cumTransactionTime = cumTransactionTime;
        ret.syncStartTime = syncStartTime;
        ret.totalTransactions = totalTransactions;
        ret.transactionErrors = transactionErrors;
        ret.rxBytes = rxBytes;
        ret.txBytes = txBytes;

        ret.deltaSecs = deltaSecs;
        ret.totalRecords = totalRecords;
        ret.recPerSec = recPerSec;
        ret.secPerRec = secPerRec;
        
        ret.startingSpeed = startingSpeed;
        ret.endingSpeed = endingSpeed;
        
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder strRet = new StringBuilder();
        // The sync section needs both syncStartTime and cumTransactionTime set; deltaSyncTime and
        // totalTransactions are not checked, so a zero there prints Infinity or NaN rather than
        // throwing, because the ratios divide as doubles.
        if (syncStartTime != 0.0 && cumTransactionTime != 0.0) {

            strRet.append("\n**** ----------------- BAND STATS -----------------\n");
            strRet.append(String.format("**** SUMMARY: %d transactions [%d rxBytes %d txBytes] w/ %d retries\n", 
                    totalTransactions, rxBytes, txBytes, transactionErrors));
            strRet.append("**** -----------------------------------------\n");
            // Worked example: deltaSyncTime 10.0, 50 transactions, 3000 rx and 1000 tx bytes gives
            // 5.0 trans/sec, 0.200 sec/trans and 4000*8/10 = 3200.00 bps.
            strRet.append(String.format("**** TotalTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                    deltaSyncTime, (totalTransactions/deltaSyncTime), (deltaSyncTime/totalTransactions),
                    ((rxBytes+txBytes)*8.0)/deltaSyncTime
                    ));
            strRet.append(String.format("**** CumulativeTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                    cumTransactionTime, (totalTransactions/cumTransactionTime), (cumTransactionTime/totalTransactions),
                    ((rxBytes+txBytes)*8.0)/cumTransactionTime
                    ));
            
            strRet.append(String.format("**** Starting speed: %dx - Ending speed: %dx\n", 
                    startingSpeed, endingSpeed));
            
            strRet.append("**** --------------------------------------------\n");
        } else
            strRet.append("**** ----------------- NO BAND STATS -----------------\n");

        // recPerSec and secPerRec are printed as stored; this method does not derive them from
        // deltaSecs and totalRecords.
        if (deltaSecs != 0.0 && totalRecords != 0) {
            strRet.append("\n**** ------------- BAND MANAGER STATS -------------\n");
            strRet.append(String.format("*** %d Records @ %.1f records/sec => %.3f sec/record\n", 
                    totalRecords, recPerSec, secPerRec
                    ));
            strRet.append("**** --------------------------------------------------\n");
        } else
            strRet.append("**** ------------ NO BAND MANAGER STATS --------------");

        return strRet.toString();
    }
}
