// Stand-in for the chart library, which no registry serves: the base chart view. It holds the
// data, the drawing area (offsets), the value ranges, the paints, the highlights (fixed ones and
// touched or set ones) and the marker view, and draws the markers at the highlighted entries.
// The drawing itself is done by BarLineChartBase and its subclasses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    /** getPaint: the x label paint. */
    public static final int PAINT_XLABEL = 6;
    /** getPaint: the paint of the inner part of the point circles. */
    public static final int PAINT_CIRCLES_INNER = 10;
    /** getPaint: the border paint. */
    public static final int PAINT_BORDER = 12;

    /** setMarkerAlignmentFlags: a marker that would stick out above the view goes below the point. */
    public static final int MARKER_ALIGN_INSIDE = 1;

    protected T mData;

    protected float mOffsetLeft = Utils.convertDpToPixel(12f);
    protected float mOffsetTop = Utils.convertDpToPixel(12f);
    protected float mOffsetRight = Utils.convertDpToPixel(12f);
    protected float mOffsetBottom = Utils.convertDpToPixel(12f);

    /** The x range in chart values: the last x position (lines) or the number of bar slots (bars). */
    protected float mDeltaX = 1f;
    /** How much of the x range and of the values is shown (1 = all). */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected float mYChartMin = 0f;
    protected float mYChartMax = 0f;
    protected float mDeltaY = 1f;

    /** The canvas of the current onDraw. */
    protected Canvas mDrawCanvas;

    protected MarkerView mMarkerView;
    protected boolean mDrawMarkerViews = true;
    protected boolean mHighlightEnabled = true;
    protected boolean mHighLightIndicatorEnabled = true;
    protected boolean mDrawYValues = true;
    protected boolean mTouchEnabled = true;
    protected boolean mDrawLegend = true;
    protected String mDescription = "";
    protected int mMarkerAlignmentFlags = 0;

    protected Paint mRenderPaint;
    protected Paint mHighlightPaint;
    protected Paint mXLabelPaint;
    protected Paint mCirclePaintInner;
    protected Paint mBorderPaint;
    protected Paint mValuePaint;
    protected Paint mDescPaint;

    protected Transformer mTrans = new Transformer();

    /** Highlights set by touch or by highlightValue(s). */
    protected Highlight[] mIndicesToHighlight;
    /** Highlights that stay until clearfixedHighlights. */
    protected ArrayList<Highlight> mFixedHighlights = new ArrayList<Highlight>();

    protected OnChartValueSelectedListener mSelectionListener;
    /** The chart's own touch handling, used while touch is enabled and no other listener takes it. */
    protected OnTouchListener mListener;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mHighlightPaint.setColor(Color.rgb(255, 187, 115));

        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);

        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setColor(Color.WHITE);

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mBorderPaint.setColor(Color.BLACK);

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
        mValuePaint.setColor(Color.rgb(63, 63, 63));

        mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mDescPaint.setTextSize(Utils.convertDpToPixel(9f));
        mDescPaint.setColor(Color.BLACK);
    }

    /** Draws the data sets. */
    protected abstract void drawData();

    /** Draws the highlight indicators of the highlighted entries. */
    protected abstract void drawHighlights();

    /** Draws what comes on top of the data sets. */
    protected void drawAdditional() {
    }

    /** Draws the marker view at each highlighted entry. */
    protected void drawMarkers() {
        if (mMarkerView == null || !mDrawMarkerViews || !valuesToHighlight()) {
            return;
        }
        List<Highlight> highlights = getAllHighlights();
        for (int i = 0; i < highlights.size(); i++) {
            Highlight highlight = highlights.get(i);
            int xIndex = highlight.getXIndex();
            int dataSetIndex = highlight.getDataSetIndex();
            if (xIndex > mDeltaX * mPhaseX) {
                continue;
            }
            Entry e = getEntryByDataSetIndex(xIndex, dataSetIndex);
            if (e == null) {
                continue;
            }
            float[] pos = getMarkerPosition(e, dataSetIndex);
            if (pos[0] < mOffsetLeft || pos[0] > getWidth() - mOffsetRight
                    || pos[1] < mOffsetTop || pos[1] > getHeight() - mOffsetBottom) {
                continue;
            }
            mMarkerView.refreshContent(highlight, e, dataSetIndex);
            mMarkerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            float y = pos[1];
            if ((mMarkerAlignmentFlags & MARKER_ALIGN_INSIDE) != 0
                    && pos[1] + mMarkerView.getYOffset() < 0) {
                y = pos[1] - mMarkerView.getYOffset();
            }
            mMarkerView.draw(mDrawCanvas, pos[0], y);
        }
    }

    /** Draws debugging aids; called in the layout editor only. */
    protected void drawDebug(Canvas canvas) {
    }

    /** Fills the chart with preview data; called in the layout editor while there is no data. */
    protected void setupLayoutEditor() {
    }

    /** The x position, in chart values, of an entry of the given data set. */
    protected float getXPosition(int xIndex, int dataSetIndex) {
        return xIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null || mData == null || !mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        return mListener.onTouch(this, event);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /** Removes the data and the highlights (not the fixed ones). */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    /** The space, in dp, between the view's edges and the drawing area. */
    public void setOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = Utils.convertDpToPixel(left);
        mOffsetTop = Utils.convertDpToPixel(top);
        mOffsetRight = Utils.convertDpToPixel(right);
        mOffsetBottom = Utils.convertDpToPixel(bottom);
        invalidate();
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setMarkerAlignmentFlags(int flags) {
        mMarkerAlignmentFlags = flags;
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighLightIndicatorEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** One of the chart's paints (PAINT_*), for styling; null for an unknown one. */
    public Paint getPaint(int which) {
        switch (which) {
            case PAINT_XLABEL:
                return mXLabelPaint;
            case PAINT_CIRCLES_INNER:
                return mCirclePaintInner;
            case PAINT_BORDER:
                return mBorderPaint;
            default:
                return null;
        }
    }

    /** Highlights one entry; an index outside the data clears the highlights. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (mData == null || xIndex < 0 || dataSetIndex < 0 || xIndex >= mData.getXValCount()
                || dataSetIndex >= mData.getDataSetCount()) {
            highlightValues(null);
        } else {
            highlightValues(new Highlight[] { new Highlight(xIndex, dataSetIndex) });
        }
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /** Highlights what a touch selected (null: nothing) and tells the selection listener. */
    public void highlightTouch(Highlight high) {
        mIndicesToHighlight = high == null ? null : new Highlight[] { high };
        invalidate();
        if (mSelectionListener != null) {
            Entry e = high == null ? null : getEntryByDataSetIndex(high.getXIndex(), high.getDataSetIndex());
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high.getDataSetIndex());
            }
        }
    }

    public boolean valuesToHighlight() {
        return !getAllHighlights().isEmpty();
    }

    /** The fixed highlights, then the others. */
    public List<Highlight> getAllHighlights() {
        List<Highlight> all = new ArrayList<Highlight>(mFixedHighlights);
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h != null) {
                    all.add(h);
                }
            }
        }
        return all;
    }

    public boolean isHighlighFixed(Highlight high) {
        return mFixedHighlights.contains(high);
    }

    public void addFixedHighlight(Highlight high) {
        mFixedHighlights.add(high);
        invalidate();
    }

    public void clearfixedHighlights() {
        mFixedHighlights.clear();
        invalidate();
    }

    /** The entry at the x index in the given data set, or null. */
    public Entry getEntryByDataSetIndex(int xIndex, int dataSetIndex) {
        if (mData == null) {
            return null;
        }
        DataSet<? extends Entry> set = mData.getDataSetByIndex(dataSetIndex);
        return set == null ? null : set.getEntryForXIndex(xIndex);
    }

    /** The pixel position of an entry: {x, y}. */
    public float[] getMarkerPosition(Entry e, int dataSetIndex) {
        float[] pos = new float[] { getXPosition(e.getXIndex(), dataSetIndex), e.getVal() * mPhaseY };
        mTrans.pointValuesToPixel(pos);
        return pos;
    }

    /** The top of the shown value range. */
    public float getYChartMax() {
        return mYChartMax;
    }

    /** The bottom of the shown value range. */
    public float getYChartMin() {
        return mYChartMin;
    }

    /** The smallest value in the data. */
    public float getYMin() {
        return mData == null ? 0f : mData.getYMin();
    }
}
