// Stand-in for the chart library, which no registry serves: the data of a line chart, plus its
// limit lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.LimitLine;

import java.util.ArrayList;

public class LineData extends ChartData<LineDataSet> {

    private ArrayList<LimitLine> mLimitLines = new ArrayList<LimitLine>();

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public ArrayList<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
