// Stand-in for the chart library, which no registry serves: a point in pixels.
package com.github.mikephil.charting.utils;

public class PointD {

    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
