// Stand-in for the chart library, which no registry serves: turns chart values (x index, y value)
// into pixels of the chart view and back, through the touch matrix (pan and zoom).
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

public class Transformer {

    private final Matrix mMatrixTouch = new Matrix();
    private float mXMin = 0f;
    private float mYMin = 0f;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mLeft = 0f;
    private float mBottom = 0f;

    /**
     * Maps x from xMin to xMin + deltaX onto left..right and y from yMin to yMin + deltaY onto
     * bottom..top (pixels).
     */
    public void prepareMatrix(float xMin, float deltaX, float yMin, float deltaY,
            float left, float top, float right, float bottom) {
        mXMin = xMin;
        mYMin = yMin;
        mScaleX = deltaX == 0 ? 1f : (right - left) / deltaX;
        mScaleY = deltaY == 0 ? 1f : (bottom - top) / deltaY;
        mLeft = left;
        mBottom = bottom;
    }

    /** Turns pairs of (x, y) values into pixel positions, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = (pts[i] - mXMin) * mScaleX + mLeft;
            pts[i + 1] = mBottom - (pts[i + 1] - mYMin) * mScaleY;
        }
        if (!mMatrixTouch.isIdentity()) {
            mMatrixTouch.mapPoints(pts);
        }
    }

    /** Turns pairs of pixel positions into (x, y) values, in place. */
    public void pixelsToValue(float[] pixels) {
        if (!mMatrixTouch.isIdentity()) {
            Matrix inverse = new Matrix();
            mMatrixTouch.invert(inverse);
            inverse.mapPoints(pixels);
        }
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = (pixels[i] - mLeft) / mScaleX + mXMin;
            pixels[i + 1] = (mBottom - pixels[i + 1]) / mScaleY + mYMin;
        }
    }

    public Matrix getTouchMatrix() {
        return mMatrixTouch;
    }
}
