/*
 * A line chart set up for a compact display. init turns off grids, the legend, zoom and dragging,
 * and reads cubic smoothing, a limit-line threshold, x-label visibility and a highlight drawable
 * from XML. setGraphData wraps the caller's entries in a styled data set and adds an invisible
 * data set below zero, so the y axis has room beneath the line. It also adds a dashed limit line
 * when a threshold is set. The base highlight drawing is disabled, and drawAdditional marks each
 * highlighted point with the tinted drawable and a dot in the last line colour.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.XLabels;

import java.util.ArrayList;
import java.util.List;

public class FPLineChart extends LineChart {
   private float cubicIntensity;
   private boolean cubicEnabled;
   /**
    * Fixed at true, so the real data set is index 0 and the blank one index 1; the data-set index
    * 0 passed to highlightValue in setupLayoutEditor depends on this.
    */
   private final boolean zeroBasedYAxis = true;
   /**
    * -1 means no limit line; any value from 0 up adds one at that y value.
    */
   private int limitLineThreshold = -1;
   private Paint dotPaint = new Paint();
   private Drawable highlightDrawable;
   
   public FPLineChart(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      cubicIntensity = 0.0f;
      cubicEnabled = false;
      init(context, attrs);
   }

   public FPLineChart(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs);
   }

   /**
    * This constructor skips init, so none of the attributes or display settings applied there take
    * effect.
    */
   public FPLineChart(Context context) {
      super(context);
   }
   
   private void init(Context context, AttributeSet attrs) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FPLineChart);
      limitLineThreshold = a.getInt(R.styleable.FPLineChart_limitLineThreshold, -1);
      cubicEnabled = a.getBoolean(R.styleable.FPLineChart_cubicEnabled, false);
      cubicIntensity = a.getFloat(R.styleable.FPLineChart_cubicIntensity, 0f);
      mHighlightPaint.setStyle(Paint.Style.FILL);
      mHighlightPaint.setColor(mRenderPaint.getColor());
      // -1 marks the attribute as absent.
      final int drawableId = a.getResourceId(R.styleable.FPLineChart_highlightDrawable, -1);
      if (drawableId != -1) {
         highlightDrawable = getResources().getDrawable(drawableId);
      }
      setDescription("");
      setDrawYValues(false);
      setTouchEnabled(true);
      setDrawLegend(false);
      setDrawVerticalGrid(false);
      setDrawHorizontalGrid(false);
      setDrawGridBackground(false);
      setDrawBorder(false);
      setDragEnabled(false);
      setScaleEnabled(false);
      setDoubleTapToZoomEnabled(false);
      setMarkerAlignmentFlags(1);
      setDrawXLabels(a.getBoolean(R.styleable.FPLineChart_drawXLabels, false));
      setDrawYLabels(false);
      setOffsets(0, 11f, 3f, 0f);
      getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
      setStartAtZero(false);
      
      dotPaint.setStyle(Paint.Style.FILL);
      
      a.recycle();
   }
   
   @Override
   protected void drawDebug(Canvas canvas) {
      Paint paint = new Paint();
      paint.setColor(Color.RED);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.f);
      float left = mOffsetLeft;
      float top = mOffsetTop;
      float right = getWidth() - mOffsetRight;
      float bottom = getHeight() - mOffsetBottom;
      canvas.drawRect(left, top, right, bottom, paint);
   }

   @Override
   protected void setupLayoutEditor() {
      ArrayList<Entry> entries = new ArrayList<Entry>();
      ArrayList<String> labels = new ArrayList<String>();
      float[] graphValues = {
         10, 90, 80, 20, 80,
         30, 70, 40, 60};
      for (int i = 0; i < graphValues.length; ++i) {
         entries.add(new Entry(graphValues[i], i));
         if (isDrawXLabelsEnabled()) {
            labels.add("TUE\n1");
         } else {
            labels.add("");
         }
      }
      int[] colors = {Color.BLACK, 0xffaaaa00};
      setGraphData(entries, labels, colors);
      
      // With 9 entries and a non-negative rand result this is rand % 7 + 1, an index in 1..7 that
      // avoids the first and last points.
      int highlightIndex = ((Utils.rand() % (entries.size() - 2)) + 1);
      highlightValue(highlightIndex, 0);
   }

   /**
    * colors must hold at least one value, because its last entry colours the highlight dot and
    * tints the highlight drawable.
    */
   public void setGraphData(ArrayList<Entry> entries, ArrayList<String> labels, int[] colors)
   {
      int highlightColor = getResources().getColor(R.color.color_14);
      LineDataSet dataSet = new LineDataSet(entries, null);
      dataSet.setCircleSize(2.5f);
      dataSet.setLineWidth(1.2f);
      dataSet.setDrawCubic(this.cubicEnabled);
      if (this.cubicIntensity > 0f) {
         dataSet.setCubicIntensity(this.cubicIntensity);
      }
      dataSet.setColors(colors);
      dataSet.setUseGradient(true);
      dataSet.setCircleColor(highlightColor);
      dataSet.setDropLineColor(highlightColor);
      dataSet.setDropLineWidth(1.2f);

      ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
      ArrayList<Entry> entries2 = new ArrayList<Entry>();
      float min = 0;
      // Example: a maximum of 90 gives 18, raised to the floor of 20, so the blank set sits at
      // -20; a maximum of 200 puts it at -40.
      float increment = (dataSet.getYMax() - min) / 5.0f;
      
      if (increment < 20) {
         increment = 20f;
      }
      min = min - increment;
      // The blank set always has 9 points, whatever the number of entries passed.
      for (int i = 0; i < 9; ++i) {
         entries2.add(new Entry(min, i));
      }
      
      // just tuck something in behind the data so the Y axis scale is large enough for the
      // other data sets.
      LineDataSet blankDataSet = new LineDataSet(entries2, null);
      blankDataSet.setCircleSize(0);
      blankDataSet.setColor(0);
      if (zeroBasedYAxis) {
         dataSets.add(dataSet);                              
         dataSets.add(blankDataSet);
      } else {
         dataSets.add(blankDataSet);
         dataSets.add(dataSet);
      }
      
      LineData data = new LineData(labels, dataSets);
      if (limitLineThreshold >= 0) {
         LimitLine limitLine = new LimitLine(limitLineThreshold);
         limitLine.setLineColor(highlightColor);
         limitLine.setLineWidth(1f);
         // Dashes alternate 5 on and 5 off.
         limitLine.enableDashedLine(5f, 5f, 0.0f);
         limitLine.setDrawValue(false);
         data.addLimitLine(limitLine);
      }

      dotPaint.setColor(colors[colors.length-1]);
      if (highlightDrawable != null) {
         // mutate stops the tint from reaching other users of the same drawable resource.
         highlightDrawable.mutate().setColorFilter(colors[colors.length-1], PorterDuff.Mode.MULTIPLY);
      }
      
      clear();
      setData(data);
      // Adds 20% headroom above the maximum: with the blank set at -20 and a maximum of 90, the y
      // range is -20 to 108.
      setYRange(data.getYMin(), data.getYMax() * 1.2f, false);
   }
   
   @Override
   protected void drawHighlights() {
   }

   @Override
   protected synchronized void drawAdditional() {
      super.drawAdditional();
      
      List<Highlight> highlights = getAllHighlights();
      
      for (int i = 0; i < highlights.size(); ++i) {
         Highlight highlight = highlights.get(i);
         
         LineDataSet dataSet = (LineDataSet)mData.getDataSetByIndex(highlight.getDataSetIndex());
         if (dataSet == null) {
            continue;
         }
         
         float x = highlight.getXIndex();
         // Skips highlights beyond the part already revealed by the x animation.
         if (x > (mDeltaX * mPhaseX)) {
            continue;
         }
         // Scaled by the y animation phase so the marker follows the animated line.
         float y = dataSet.getYValForXIndex((int)x) * mPhaseY;
         float[] coords = new float[] {x, y};
         mTrans.pointValuesToPixel(coords);
         if (highlightDrawable != null) {
            int highlightWidth = highlightDrawable.getIntrinsicWidth();
            int highlightHeight = highlightDrawable.getIntrinsicHeight();
            int xpos = Math.round(coords[0]);
            int ypos = Math.round(coords[1]);
            // Centres the drawable on the point; integer halving can make it one pixel smaller
            // than its intrinsic size.
            highlightDrawable.setBounds(xpos-highlightWidth/2, ypos-highlightHeight/2, xpos+highlightWidth/2, ypos+highlightHeight/2);
            highlightDrawable.draw(mDrawCanvas);
         }
         // The dot goes on top of the drawable, with the data set's circle size as its radius.
         mDrawCanvas.drawCircle(coords[0], coords[1], dataSet.getCircleSize(), dotPaint);
      }
   }
}
