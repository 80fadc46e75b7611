// Stand-in for the chart library, which no registry serves: a bar chart. The bars of several data
// sets stand side by side in groups, one group per x index; a bar is coloured by its position or
// its value, or with a vertical gradient, can have a shadow the full height of the chart, and
// neighbouring equal bars can be merged into one. Highlighted bars are tinted.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

/**
 * Each bar takes one slot of width 1 in chart values: slot = x index × number of data sets + data
 * set index, with at least one set counted. calcXRange makes the range span every slot from -0.5,
 * getHighlight rounds a touched x to a slot, clamps it and splits it back, and drawData and
 * drawHighlights turn slots into pixel rectangles through barRect. With 2 sets, x index 3 of set 1
 * is slot 7, and slot 7 gives 7 / 2 = 3 and 7 % 2 = 1.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    private int setCount() {
        return Math.max(1, mData.getDataSetCount());
    }

    @Override
    protected void calcXRange(int xCount) {
        mXChartMin = -0.5f;
        mDeltaX = xCount * setCount();
    }

    @Override
    protected float getXPosition(int xIndex, int dataSetIndex) {
        return xIndex * setCount() + dataSetIndex;
    }

    @Override
    protected Highlight getHighlight(float xVal, float yVal) {
        int slot = Math.round(xVal);
        slot = Math.max(0, Math.min((int) mDeltaX - 1, slot));
        return new Highlight(slot / setCount(), slot % setCount());
    }

    /** Left, top, right, bottom in pixels of a bar spanning the slots from x to xEnd. */
    private float[] barRect(float x, float xEnd, float val, float space) {
        float base = Math.max(mYChartMin, Math.min(mYChartMax, 0f));
        float[] pts = new float[] { x - 0.5f + space / 2f, val * mPhaseY, xEnd + 0.5f - space / 2f, base };
        mTrans.pointValuesToPixel(pts);
        return new float[] {
                Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]),
                Math.max(pts[0], pts[2]), Math.max(pts[1], pts[3])
        };
    }

    @Override
    protected void drawData() {
        float top = mOffsetTop;
        float bottom = getHeight() - mOffsetBottom;
        Paint shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setStyle(Paint.Style.FILL);

        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            BarDataSet set = mData.getDataSetByIndex(ds);
            List<BarEntry> entries = set.getYVals();
            boolean gradient = set.isUseGradient() && set.getColors().size() > 1;
            if (gradient) {
                mRenderPaint.setShader(new LinearGradient(0, bottom, 0, top, set.getColorArray(), null,
                        Shader.TileMode.CLAMP));
            }
            shadowPaint.setColor(set.getBarShadowColor());
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float x = getXPosition(e.getXIndex(), ds);
                if (x > mDeltaX * mPhaseX) {
                    continue;
                }
                int color = set.getBarColor(i);
                int j = i;
                if (set.isMergeBars()) {
                    while (j + 1 < entries.size()
                            && entries.get(j + 1).getVal() == e.getVal()
                            && entries.get(j + 1).getXIndex() == entries.get(j).getXIndex() + 1
                            && set.getBarColor(j + 1) == color
                            && getXPosition(entries.get(j + 1).getXIndex(), ds) <= mDeltaX * mPhaseX) {
                        j++;
                    }
                }
                float xEnd = getXPosition(entries.get(j).getXIndex(), ds);
                float[] r = barRect(x, xEnd, e.getVal(), j > i ? 0f : set.getBarSpace());
                if (mDrawBarShadow) {
                    mDrawCanvas.drawRect(r[0], top, r[2], bottom, shadowPaint);
                }
                if (!gradient) {
                    mRenderPaint.setColor(color);
                }
                mDrawCanvas.drawRect(r[0], r[1], r[2], r[3], mRenderPaint);
                i = j;
            }
            mRenderPaint.setShader(null);
        }
    }

    /** A tinted rectangle over each highlighted bar. */
    @Override
    protected void drawHighlights() {
        if (!mHighlightEnabled || !mHighLightIndicatorEnabled) {
            return;
        }
        mHighlightPaint.setStyle(Paint.Style.FILL);
        for (Highlight h : getAllHighlights()) {
            BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null) {
                continue;
            }
            Entry e = set.getEntryForXIndex(h.getXIndex());
            float x = getXPosition(h.getXIndex(), h.getDataSetIndex());
            if (e == null || x > mDeltaX * mPhaseX) {
                continue;
            }
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            float[] r = barRect(x, x, e.getVal(), set.getBarSpace());
            mDrawCanvas.drawRect(r[0], r[1], r[2], r[3], mHighlightPaint);
        }
    }
}
