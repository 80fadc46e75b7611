// Stand-in for the chart library, which no registry serves: a line's entries and how the line,
// its point markers, its fill and its drop lines look.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

public class LineDataSet extends DataSet<Entry> {

    /** What is drawn on each point: a circle, or the set's drawable. */
    public enum MarkerType {
        CIRCLES, DRAWABLES
    }

    private float mCircleSize = Utils.convertDpToPixel(3f);
    private int mCircleColor = Color.rgb(140, 234, 255);
    private float mLineWidth = Utils.convertDpToPixel(1f);
    private boolean mDrawCubic = false;
    private float mCubicIntensity = 0.2f;
    private int mDropLineColor = Color.BLACK;
    private float mDropLineWidth = 0f;
    private MarkerType mMarkerType = MarkerType.CIRCLES;
    private Drawable mDrawable;
    private boolean mDrawFilled = false;
    private boolean mDrawFillStroke = false;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private int[] mFillColors;

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Radius in dp; 0 draws no markers. */
    public void setCircleSize(float size) {
        mCircleSize = Utils.convertDpToPixel(size);
    }

    /** Radius in pixels. */
    public float getCircleSize() {
        return mCircleSize;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(width);
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return mDrawCubic;
    }

    /** How round the cubic line is, 0.05 to 1. */
    public void setCubicIntensity(float intensity) {
        mCubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public float getCubicIntensity() {
        return mCubicIntensity;
    }

    public void setDropLineColor(int color) {
        mDropLineColor = color;
    }

    public int getDropLineColor() {
        return mDropLineColor;
    }

    /** Width in dp of the line dropped from a highlighted point to the bottom; 0 draws none. */
    public void setDropLineWidth(float width) {
        mDropLineWidth = Utils.convertDpToPixel(width);
    }

    public float getDropLineWidth() {
        return mDropLineWidth;
    }

    public void setMarkerType(MarkerType type) {
        mMarkerType = type;
    }

    public MarkerType getMarkerType() {
        return mMarkerType;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    /** With a fill, whether the line itself is still stroked on top of it. */
    public void setDrawFillStroke(boolean stroke) {
        mDrawFillStroke = stroke;
    }

    public boolean isDrawFillStrokeEnabled() {
        return mDrawFillStroke;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public int getFillAlpha() {
        return mFillAlpha;
    }

    /** Colours of a vertical fill gradient, top first; null fills with the fill colour. */
    public void setFillColors(int[] colors) {
        mFillColors = colors;
    }

    public int[] getFillColors() {
        return mFillColors;
    }
}
