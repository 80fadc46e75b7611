// Stand-in for the chart library, which no registry serves: a line chart. Each data set is drawn
// as a line (straight or cubic, one colour, a colour per segment or a vertical gradient), with an
// optional fill below it and a circle or drawable on each point; limit lines go across the chart,
// and highlighted points get a drop line and a cross-hair.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * calcXRange makes the x range run from 0 to the last x index, so an entry's chart x is its x
 * index. pointsOf keeps the entries up to mDeltaX × mPhaseX and turns them into pixels through
 * mTrans, and drawData and drawAdditional each recompute those pixels. drawHighlights maps each
 * highlighted point through mTrans itself. getHighlight rounds a touched x to the nearest index,
 * clamped to the x values, and picks the data set whose value there lies nearest the touched y; it
 * gives null when no set has a value at that index.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void calcXRange(int xCount) {
        mXChartMin = 0f;
        mDeltaX = xCount - 1;
    }

    @Override
    protected Highlight getHighlight(float xVal, float yVal) {
        int xIndex = Math.round(xVal);
        xIndex = Math.max(0, Math.min(mData.getXValCount() - 1, xIndex));
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            float val = mData.getDataSetByIndex(ds).getYValForXIndex(xIndex);
            if (!Float.isNaN(val) && Math.abs(val - yVal) < bestDistance) {
                bestDistance = Math.abs(val - yVal);
                best = ds;
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }

    /** The pixel positions of the set's entries within the shown x range, as x, y pairs. */
    private float[] pointsOf(LineDataSet set) {
        List<Entry> shown = new ArrayList<Entry>();
        for (Entry e : set.getYVals()) {
            if (e.getXIndex() <= mDeltaX * mPhaseX) {
                shown.add(e);
            }
        }
        float[] pts = new float[shown.size() * 2];
        for (int i = 0; i < shown.size(); i++) {
            pts[2 * i] = shown.get(i).getXIndex();
            pts[2 * i + 1] = shown.get(i).getVal() * mPhaseY;
        }
        mTrans.pointValuesToPixel(pts);
        return pts;
    }

    /** The pixel y of value 0, or of the nearer end of the y range if 0 is outside it. */
    private float baselinePixel() {
        float[] pts = new float[] { 0f, Math.max(mYChartMin, Math.min(mYChartMax, 0f)) };
        mTrans.pointValuesToPixel(pts);
        return pts[1];
    }

    @Override
    protected void drawData() {
        float left = mOffsetLeft;
        float right = getWidth() - mOffsetRight;
        float top = mOffsetTop;
        float bottom = getHeight() - mOffsetBottom;

        Paint limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        limitPaint.setStyle(Paint.Style.STROKE);
        for (LimitLine limit : mData.getLimitLines()) {
            float[] pts = new float[] { 0f, limit.getLimit() * mPhaseY };
            mTrans.pointValuesToPixel(pts);
            limitPaint.setColor(limit.getLineColor());
            limitPaint.setStrokeWidth(limit.getLineWidth());
            limitPaint.setPathEffect(limit.getDashPathEffect());
            Path path = new Path();
            path.moveTo(left, pts[1]);
            path.lineTo(right, pts[1]);
            mDrawCanvas.drawPath(path, limitPaint);
            if (limit.isDrawValueEnabled()) {
                mValuePaint.setTextAlign(Paint.Align.RIGHT);
                mDrawCanvas.drawText(String.valueOf(limit.getLimit()), right,
                        pts[1] - Utils.convertDpToPixel(2f), mValuePaint);
                mValuePaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            LineDataSet set = mData.getDataSetByIndex(ds);
            float[] pts = pointsOf(set);
            if (pts.length == 0) {
                continue;
            }
            int n = pts.length / 2;
            Path line = new Path();
            line.moveTo(pts[0], pts[1]);
            for (int i = 1; i < n; i++) {
                if (set.isDrawCubicEnabled()) {
                    float intensity = set.getCubicIntensity();
                    int prevPrev = Math.max(0, i - 2);
                    int prev = i - 1;
                    int next = Math.min(n - 1, i + 1);
                    float c1x = pts[2 * prev] + (pts[2 * i] - pts[2 * prevPrev]) * intensity;
                    float c1y = pts[2 * prev + 1] + (pts[2 * i + 1] - pts[2 * prevPrev + 1]) * intensity;
                    float c2x = pts[2 * i] - (pts[2 * next] - pts[2 * prev]) * intensity;
                    float c2y = pts[2 * i + 1] - (pts[2 * next + 1] - pts[2 * prev + 1]) * intensity;
                    line.cubicTo(c1x, c1y, c2x, c2y, pts[2 * i], pts[2 * i + 1]);
                } else {
                    line.lineTo(pts[2 * i], pts[2 * i + 1]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                float base = baselinePixel();
                Path fill = new Path(line);
                fill.lineTo(pts[2 * (n - 1)], base);
                fill.lineTo(pts[0], base);
                fill.close();
                Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                int[] fillColors = set.getFillColors();
                if (fillColors != null && fillColors.length > 1) {
                    fillPaint.setShader(new LinearGradient(0, top, 0, bottom, fillColors, null,
                            Shader.TileMode.CLAMP));
                } else {
                    fillPaint.setColor(fillColors != null && fillColors.length == 1
                            ? fillColors[0] : set.getFillColor());
                    fillPaint.setAlpha(set.getFillAlpha());
                }
                mDrawCanvas.drawPath(fill, fillPaint);
            }

            if (set.isDrawFilledEnabled() && !set.isDrawFillStrokeEnabled()) {
                continue;
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            if (set.isUseGradient() && set.getColors().size() > 1) {
                mRenderPaint.setShader(new LinearGradient(0, bottom, 0, top, set.getColorArray(), null,
                        Shader.TileMode.CLAMP));
                mDrawCanvas.drawPath(line, mRenderPaint);
                mRenderPaint.setShader(null);
            } else if (set.getColors().size() > 1 && !set.isDrawCubicEnabled()) {
                for (int i = 1; i < n; i++) {
                    mRenderPaint.setColor(set.getColor(i - 1));
                    mDrawCanvas.drawLine(pts[2 * i - 2], pts[2 * i - 1], pts[2 * i], pts[2 * i + 1],
                            mRenderPaint);
                }
            } else {
                mRenderPaint.setColor(set.getColor());
                mDrawCanvas.drawPath(line, mRenderPaint);
            }
        }
    }

    /** Drop lines from the highlighted points, then the point markers. */
    @Override
    protected void drawAdditional() {
        Paint dropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dropPaint.setStyle(Paint.Style.STROKE);
        for (Highlight h : getAllHighlights()) {
            LineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || set.getDropLineWidth() <= 0 || h.getXIndex() > mDeltaX * mPhaseX) {
                continue;
            }
            float val = set.getYValForXIndex(h.getXIndex());
            if (Float.isNaN(val)) {
                continue;
            }
            float[] pts = new float[] { h.getXIndex(), val * mPhaseY, h.getXIndex(), mYChartMin };
            mTrans.pointValuesToPixel(pts);
            dropPaint.setColor(set.getDropLineColor());
            dropPaint.setStrokeWidth(set.getDropLineWidth());
            mDrawCanvas.drawLine(pts[0], pts[1], pts[2], pts[3], dropPaint);
        }

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        for (int ds = 0; ds < mData.getDataSetCount(); ds++) {
            LineDataSet set = mData.getDataSetByIndex(ds);
            float radius = set.getCircleSize();
            Drawable drawable = set.getDrawable();
            boolean drawables = set.getMarkerType() == LineDataSet.MarkerType.DRAWABLES && drawable != null;
            if (!drawables && radius <= 0) {
                continue;
            }
            float[] pts = pointsOf(set);
            circlePaint.setColor(set.getCircleColor());
            for (int i = 0; i + 1 < pts.length; i += 2) {
                if (drawables) {
                    int w = drawable.getIntrinsicWidth() / 2;
                    int hh = drawable.getIntrinsicHeight() / 2;
                    int x = Math.round(pts[i]);
                    int y = Math.round(pts[i + 1]);
                    drawable.setBounds(x - w, y - hh, x + w, y + hh);
                    drawable.draw(mDrawCanvas);
                } else {
                    mDrawCanvas.drawCircle(pts[i], pts[i + 1], radius, circlePaint);
                    mDrawCanvas.drawCircle(pts[i], pts[i + 1], radius / 2f, mCirclePaintInner);
                }
            }
        }
    }

    /** A cross-hair through each highlighted point. */
    @Override
    protected void drawHighlights() {
        if (!mHighlightEnabled || !mHighLightIndicatorEnabled) {
            return;
        }
        for (Highlight h : getAllHighlights()) {
            LineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || h.getXIndex() > mDeltaX * mPhaseX) {
                continue;
            }
            float val = set.getYValForXIndex(h.getXIndex());
            if (Float.isNaN(val)) {
                continue;
            }
            float[] pts = new float[] { h.getXIndex(), val * mPhaseY };
            mTrans.pointValuesToPixel(pts);
            mDrawCanvas.drawLine(pts[0], mOffsetTop, pts[0], getHeight() - mOffsetBottom, mHighlightPaint);
            mDrawCanvas.drawLine(mOffsetLeft, pts[1], getWidth() - mOffsetRight, pts[1], mHighlightPaint);
        }
    }
}
