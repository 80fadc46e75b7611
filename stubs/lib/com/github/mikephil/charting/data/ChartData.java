// Stand-in for the chart library, which no registry serves: the x labels and the data sets of a
// chart, with the value range over all sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public abstract class ChartData<D extends DataSet<? extends Entry>> {

    protected ArrayList<String> mXVals;
    protected ArrayList<D> mDataSets;
    protected float mYMin = 0f;
    protected float mYMax = 0f;

    /**
     * Unlike the library, which throws IllegalArgumentException when a data set holds more entries
     * than there are x labels, this stub accepts any sets and only works out the value range over
     * the non-empty ones.
     */
    public ChartData(ArrayList<String> xVals, ArrayList<D> dataSets) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
        mDataSets = dataSets == null ? new ArrayList<D>() : dataSets;
        boolean first = true;
        for (D set : mDataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            if (first) {
                mYMin = set.getYMin();
                mYMax = set.getYMax();
                first = false;
            } else {
                mYMin = Math.min(mYMin, set.getYMin());
                mYMax = Math.max(mYMax, set.getYMax());
            }
        }
    }

    public ArrayList<String> getXVals() {
        return mXVals;
    }

    /** The number of x positions: the labels, or more if an entry lies beyond them. */
    public int getXValCount() {
        int count = mXVals.size();
        for (D set : mDataSets) {
            for (Entry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }

    public ArrayList<D> getDataSets() {
        return mDataSets;
    }

    public D getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** All entries over all sets. */
    public int getYValCount() {
        int count = 0;
        for (D set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
