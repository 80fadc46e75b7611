// Stand-in for the chart library, which no registry serves: where and how the x labels are drawn.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class XLabels {

    public enum XLabelPosition {
        TOP, BOTTOM
    }

    /** Height in pixels of one label line, set by the chart before it draws. */
    public float mLabelHeight = 0f;

    private XLabelPosition mPosition = XLabelPosition.TOP;
    private int mTextColor = Color.BLACK;
    private float mTextSize = Utils.convertDpToPixel(10f);

    public void setPosition(XLabelPosition position) {
        mPosition = position;
    }

    public XLabelPosition getPosition() {
        return mPosition;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
