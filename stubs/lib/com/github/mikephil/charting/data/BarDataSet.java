// Stand-in for the chart library, which no registry serves: a row of bars and how they look.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

public class BarDataSet extends DataSet<BarEntry> {

    private int mBarShadowColor = Color.rgb(215, 215, 215);
    private float mBarSpace = 0.15f;
    private boolean mUseColorPerValue = false;
    private boolean mMergeBars = false;
    private int mHighLightColor = Color.BLACK;
    private int mHighLightAlpha = 120;

    public BarDataSet(ArrayList<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setBarShadowColor(int color) {
        mBarShadowColor = color;
    }

    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    /** The gap between bars, in percent of a bar's slot. */
    public void setBarSpacePercent(float percent) {
        mBarSpace = percent / 100f;
    }

    /** The gap between bars as a fraction of a bar's slot. */
    public float getBarSpace() {
        return mBarSpace;
    }

    /** Colours bars by their value (the value is the colour index) instead of by position. */
    public void setUseColorPerValue(boolean enabled) {
        mUseColorPerValue = enabled;
    }

    public boolean isUseColorPerValue() {
        return mUseColorPerValue;
    }

    /** Draws neighbouring bars of the same value and colour as one bar, without gaps. */
    public void setMergeBars(boolean merge) {
        mMergeBars = merge;
    }

    public boolean isMergeBars() {
        return mMergeBars;
    }

    /** The colour of the bar at entry position index. */
    public int getBarColor(int index) {
        if (mUseColorPerValue) {
            return getColor(Math.max(0, (int) mYVals.get(index).getVal()));
        }
        return getColor(index);
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
