// Stand-in for the chart library, which no registry serves: the touch handling of a bar or line
// chart. A tap highlights the entry under the finger (a second tap on it clears it); with dragging
// enabled a move pans the chart, with scaling and double-tap zoom enabled a double tap zooms in.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.utils.Highlight;

public class BarLineChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {

    private final BarLineChartBase<?> mChart;
    private final Matrix mMatrix;
    private final GestureDetector mGestureDetector;
    private final PointF mLastTouch = new PointF();
    private Highlight mLastHighlighted;

    public BarLineChartTouchListener(BarLineChartBase<?> chart, Matrix touchMatrix) {
        mChart = chart;
        mMatrix = touchMatrix;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mChart.isDragEnabled()) {
                    // Pans by the raw finger movement with no bounds, and never zooms on a
                    // two-finger pinch; the library's listener keeps the content inside the chart
                    // and scales on a pinch when scaling is enabled.
                    mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                    mLastTouch.set(event.getX(), event.getY());
                    mChart.invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
        if (h == null || (mLastHighlighted != null
                && mLastHighlighted.getXIndex() == h.getXIndex()
                && mLastHighlighted.getDataSetIndex() == h.getDataSetIndex())) {
            mChart.highlightTouch(null);
            mLastHighlighted = null;
        } else {
            mChart.highlightTouch(h);
            mLastHighlighted = h;
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mChart.isDoubleTapToZoomEnabled() && mChart.isScaleEnabled()) {
            mMatrix.postScale(1.4f, 1.4f, e.getX(), e.getY());
            mChart.invalidate();
        }
        return true;
    }
}
