// Stand-in for the chart library, which no registry serves: a list of entries drawn in one style
// (colours, optional gradient), with its value range.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {

    protected ArrayList<E> mYVals;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<Integer>();
    protected boolean mUseGradient = false;
    protected float mYMin = 0f;
    protected float mYMax = 0f;

    public DataSet(ArrayList<E> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<E>() : yVals;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        if (!mYVals.isEmpty()) {
            mYMin = Float.MAX_VALUE;
            mYMax = -Float.MAX_VALUE;
            for (E e : mYVals) {
                mYMin = Math.min(mYMin, e.getVal());
                mYMax = Math.max(mYMax, e.getVal());
            }
        }
    }

    public ArrayList<E> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public String getLabel() {
        return mLabel;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    /** The entry at the given x index, or null if the set has none there. */
    public E getEntryForXIndex(int xIndex) {
        for (E e : mYVals) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    /** The value at the given x index, NaN if the set has none there. */
    public float getYValForXIndex(int xIndex) {
        E e = getEntryForXIndex(xIndex);
        return e == null ? Float.NaN : e.getVal();
    }

    public void setColors(int[] colors) {
        mColors = new ArrayList<Integer>();
        for (int c : colors) {
            mColors.add(c);
        }
    }

    public void setColor(int color) {
        mColors = new ArrayList<Integer>();
        mColors.add(color);
    }

    public List<Integer> getColors() {
        return mColors;
    }

    /** The colour for the n-th entry; the colour list repeats. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public int getColor() {
        return mColors.get(0);
    }

    public void setUseGradient(boolean useGradient) {
        mUseGradient = useGradient;
    }

    public boolean isUseGradient() {
        return mUseGradient;
    }

    /** The colours as an array, for a gradient shader. */
    public int[] getColorArray() {
        int[] colors = new int[mColors.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = mColors.get(i);
        }
        return colors;
    }
}
