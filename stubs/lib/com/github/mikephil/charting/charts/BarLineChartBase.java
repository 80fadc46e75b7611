// Stand-in for the chart library, which no registry serves: the base of charts with an x and a
// y axis. It works out the ranges and the value-to-pixel mapping and draws, in this order: grid
// background, grid, data, fade, border, additional drawing, highlights, x and y labels, values,
// legend, description, markers (and, in the layout editor, the debug aids).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.PointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.XLabels;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>>
        extends Chart<T> {

    public enum BorderPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    protected XLabels mXLabels = new XLabels();

    /** The smallest x value shown. */
    protected float mXChartMin = 0f;

    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mDrawVerticalGrid = true;
    protected boolean mDrawHorizontalGrid = true;
    protected boolean mDrawGridBackground = true;
    protected boolean mDrawBorder = true;
    protected boolean mStartAtZero = true;
    protected boolean mDrawXLabels = true;
    protected boolean mDrawYLabels = true;
    protected boolean mCustomYRange = false;
    protected boolean mDrawFade = false;
    protected int[] mFadeColors;
    protected BorderPosition[] mBorderPositions = new BorderPosition[] {
            BorderPosition.BOTTOM, BorderPosition.LEFT
    };

    protected Paint mGridPaint;
    protected Paint mGridBackgroundPaint;
    protected Paint mYLabelPaint;
    protected Paint mFadePaint;

    /**
     * Values and y labels always use this one format, with at most one decimal, so 1234.56 is
     * written as 1,234.6; the library's default value formatter instead works out its number of
     * decimals from the data.
     */
    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.#");

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);

        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));

        mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mYLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
        mYLabelPaint.setColor(Color.BLACK);

        mFadePaint = new Paint();
        mFadePaint.setStyle(Paint.Style.FILL);

        mListener = new BarLineChartTouchListener(this, mTrans.getTouchMatrix());
    }

    /** Sets mXChartMin and mDeltaX for the given number of x positions. */
    protected abstract void calcXRange(int xCount);

    /** The highlight for a point given in chart values, or null. */
    protected abstract Highlight getHighlight(float xVal, float yVal);

    /** Works out the ranges and the value-to-pixel mapping for the current size and data. */
    protected void prepare() {
        calcXRange(mData.getXValCount());
        if (!mCustomYRange) {
            float min = mData.getYMin();
            float max = mData.getYMax();
            if (mStartAtZero) {
                min = Math.min(0f, min);
                max = Math.max(0f, max);
            }
            if (max == min) {
                max += 1f;
                if (!mStartAtZero || min != 0f) {
                    min -= 1f;
                }
            }
            mYChartMin = min;
            mYChartMax = max;
        }
        mDeltaY = mYChartMax - mYChartMin;
        mTrans.prepareMatrix(mXChartMin, mDeltaX <= 0 ? 1f : mDeltaX, mYChartMin, mDeltaY,
                mOffsetLeft, mOffsetTop, getWidth() - mOffsetRight, getHeight() - mOffsetBottom);

        mXLabelPaint.setTextSize(mXLabels.getTextSize());
        mXLabelPaint.setColor(mXLabels.getTextColor());
        mXLabels.mLabelHeight = Utils.calcTextHeight(mXLabelPaint, "Q");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawCanvas = canvas;
        if (isInEditMode() && mData == null) {
            setupLayoutEditor();
        }
        if (mData == null) {
            return;
        }
        prepare();

        float left = mOffsetLeft;
        float top = mOffsetTop;
        float right = getWidth() - mOffsetRight;
        float bottom = getHeight() - mOffsetBottom;

        if (mDrawGridBackground) {
            canvas.drawRect(left, top, right, bottom, mGridBackgroundPaint);
        }
        drawGrid();
        drawData();
        if (mDrawFade && mFadeColors != null && mFadeColors.length > 1) {
            mFadePaint.setShader(new LinearGradient(left, 0, right, 0, mFadeColors, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(left, top, right, bottom, mFadePaint);
        }
        if (mDrawBorder) {
            drawBorder();
        }
        drawAdditional();
        drawHighlights();
        if (mDrawXLabels) {
            float offset = Utils.convertDpToPixel(getXLabelOffset());
            if (mXLabels.getPosition() == XLabels.XLabelPosition.TOP) {
                drawXLabels(mOffsetTop - offset);
            } else {
                drawXLabels(bottom + mXLabels.mLabelHeight + offset);
            }
        }
        if (mDrawYLabels) {
            drawYLabels();
        }
        if (mDrawYValues) {
            drawValues();
        }
        if (mDrawLegend) {
            drawLegend();
        }
        if (mDescription.length() > 0) {
            canvas.drawText(mDescription, getWidth() - Utils.convertDpToPixel(4f),
                    getHeight() - Utils.convertDpToPixel(4f), mDescPaint);
        }
        drawMarkers();
        if (isInEditMode()) {
            drawDebug(canvas);
        }
    }

    /** Vertical lines at the x positions, horizontal lines at five steps of the y range. */
    protected void drawGrid() {
        float left = mOffsetLeft;
        float top = mOffsetTop;
        float right = getWidth() - mOffsetRight;
        float bottom = getHeight() - mOffsetBottom;
        if (mDrawVerticalGrid) {
            int xCount = mData.getXValCount();
            for (int i = 0; i < xCount; i++) {
                float[] pts = new float[] { getLabelPosition(i), 0f };
                mTrans.pointValuesToPixel(pts);
                if (pts[0] >= left && pts[0] <= right) {
                    mDrawCanvas.drawLine(pts[0], top, pts[0], bottom, mGridPaint);
                }
            }
        }
        if (mDrawHorizontalGrid) {
            // The horizontal lines always sit on the quarter marks of the y range, the same places
            // as the y labels here; the library draws them at its rounded y label values instead.
            for (int i = 0; i <= 4; i++) {
                float[] pts = new float[] { 0f, mYChartMin + mDeltaY * i / 4f };
                mTrans.pointValuesToPixel(pts);
                mDrawCanvas.drawLine(left, pts[1], right, pts[1], mGridPaint);
            }
        }
    }

    protected void drawBorder() {
        float left = mOffsetLeft;
        float top = mOffsetTop;
        float right = getWidth() - mOffsetRight;
        float bottom = getHeight() - mOffsetBottom;
        for (BorderPosition position : mBorderPositions) {
            switch (position) {
                case LEFT:
                    mDrawCanvas.drawLine(left, top, left, bottom, mBorderPaint);
                    break;
                case RIGHT:
                    mDrawCanvas.drawLine(right, top, right, bottom, mBorderPaint);
                    break;
                case TOP:
                    mDrawCanvas.drawLine(left, top, right, top, mBorderPaint);
                    break;
                case BOTTOM:
                    mDrawCanvas.drawLine(left, bottom, right, bottom, mBorderPaint);
                    break;
            }
        }
    }

    /** The x position, in chart values, of the label of an x index (the middle of its group). */
    protected float getLabelPosition(int xIndex) {
        int last = Math.max(0, mData.getDataSetCount() - 1);
        return (getXPosition(xIndex, 0) + getXPosition(xIndex, last)) / 2f;
    }

    /**
     * Draws the x labels, line by line, with the first line's baseline at yPos (below the chart)
     * or the last line's (above it); labels are skipped evenly where they would overlap, and null
     * labels are not drawn.
     */
    protected void drawXLabels(float yPos) {
        ArrayList<String> labels = mData.getXVals();
        float widest = 1f;
        for (String label : labels) {
            if (label != null) {
                for (String line : label.split("\n")) {
                    widest = Math.max(widest, mXLabelPaint.measureText(line));
                }
            }
        }
        float[] step = new float[] { getLabelPosition(0), 0f, getLabelPosition(1), 0f };
        mTrans.pointValuesToPixel(step);
        float perIndex = Math.abs(step[2] - step[0]);
        int every = perIndex <= 0 ? 1 : Math.max(1, (int) Math.ceil(widest * 1.2f / perIndex));
        float lineHeight = mXLabels.mLabelHeight + Utils.convertDpToPixel(2f);
        boolean below = mXLabels.getPosition() != XLabels.XLabelPosition.TOP;
        for (int i = 0; i < labels.size(); i += every) {
            String label = labels.get(i);
            if (label == null) {
                continue;
            }
            float[] pts = new float[] { getLabelPosition(i), 0f };
            mTrans.pointValuesToPixel(pts);
            String[] lines = label.split("\n");
            for (int k = 0; k < lines.length; k++) {
                float y = below ? yPos + k * lineHeight : yPos - (lines.length - 1 - k) * lineHeight;
                mDrawCanvas.drawText(lines[k], pts[0], y, mXLabelPaint);
            }
        }
    }

    /** Five values of the y range, left of the drawing area. */
    protected void drawYLabels() {
        float x = mOffsetLeft - Utils.convertDpToPixel(3f);
        float half = Utils.calcTextHeight(mYLabelPaint, "8") / 2f;
        // The labels always fall on the quarter marks of the y range, so a range of 0 to 10 gives
        // 0, 2.5, 5, 7.5 and 10; the library's y axis instead picks rounded steps from a label
        // count setting.
        for (int i = 0; i <= 4; i++) {
            float val = mYChartMin + mDeltaY * i / 4f;
            float[] pts = new float[] { 0f, val };
            mTrans.pointValuesToPixel(pts);
            mDrawCanvas.drawText(mFormat.format(val), x, pts[1] + half, mYLabelPaint);
        }
    }

    /** Each entry's value, written above it. */
    protected void drawValues() {
        float gap = Utils.convertDpToPixel(4f);
        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(ds);
            for (Entry e : set.getYVals()) {
                if (getXPosition(e.getXIndex(), ds) > mDeltaX * mPhaseX) {
                    continue;
                }
                float[] pos = getMarkerPosition(e, ds);
                mDrawCanvas.drawText(mFormat.format(e.getVal()), pos[0], pos[1] - gap, mValuePaint);
            }
        }
    }

    /** A colour square and the label of each labelled data set, along the bottom left. */
    protected void drawLegend() {
        // The legend here is fixed: 8 dp squares in a row from the bottom left, written with the
        // description paint, and data sets without a label are left out; the library's legend has
        // its own settings for position, form and text.
        float size = Utils.convertDpToPixel(8f);
        float x = Utils.convertDpToPixel(4f);
        float y = getHeight() - Utils.convertDpToPixel(4f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(ds);
            if (set.getLabel() == null) {
                continue;
            }
            paint.setColor(set.getColor());
            mDrawCanvas.drawRect(x, y - size, x + size, y, paint);
            x += size * 1.5f;
            mDrawCanvas.drawText(set.getLabel(), x, y, mDescPaint);
            x += mDescPaint.measureText(set.getLabel()) + size;
        }
    }

    /** The highlight of the entry under a touch at the given pixel position, or null. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSetCount() == 0 || mData.getXValCount() == 0) {
            return null;
        }
        float[] pts = new float[] { x, y };
        mTrans.pixelsToValue(pts);
        return getHighlight(pts[0], pts[1]);
    }

    /** The pixel position of a point given in chart values. */
    public PointD getPixelsForValues(float x, float y) {
        float[] pts = new float[] { x, y };
        mTrans.pointValuesToPixel(pts);
        return new PointD(pts[0], pts[1]);
    }

    public Transformer getTransformer() {
        return mTrans;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return mScaleEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        mDrawHorizontalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorder(boolean enabled) {
        mDrawBorder = enabled;
    }

    public void setBorderPositions(BorderPosition[] positions) {
        mBorderPositions = positions;
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    /** Whether the computed y range reaches down (or up) to zero. */
    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public void setDrawXLabels(boolean enabled) {
        mDrawXLabels = enabled;
    }

    public boolean isDrawXLabelsEnabled() {
        return mDrawXLabels;
    }

    public void setDrawYLabels(boolean enabled) {
        mDrawYLabels = enabled;
    }

    /** Fixes the y range; it then stays the same for new data. */
    public void setYRange(float minY, float maxY, boolean invalidate) {
        mCustomYRange = true;
        mYChartMin = minY;
        mYChartMax = maxY;
        mDeltaY = maxY - minY;
        if (invalidate) {
            invalidate();
        }
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    /** The gap in dp between the drawing area and the x labels. */
    public float getXLabelOffset() {
        return 4f;
    }

    /** Whether the fade colours are laid over the drawing area, left to right. */
    public void setDrawFade(boolean enabled) {
        mDrawFade = enabled;
    }

    public void setFadeColors(int[] colors) {
        mFadeColors = colors;
    }
}
