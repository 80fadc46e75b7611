/*
 * A bar chart that replaces the base highlight drawing with a gradient-filled vertical band at
 * each highlighted x position. The band runs from the top of the y range down to a point just
 * below its bottom. Its width and colours come from XML attributes read in init. With no positive
 * width, linePaint stays null and drawAdditional draws nothing, and the single-Context constructor
 * never calls init. The gradient shader is built for the first band drawn and then reused for
 * later bands and redraws.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class FPBarChartSleep extends BarChart {
	/**
	 * Gradient stops from the band's top to its tip, spaced evenly because no positions are
	 * passed.
	 */
	int[] highlightBarColors;
	Paint linePaint = null;
	LinearGradient gradient = null;
	Drawable alarmIcon = null;

	public FPBarChartSleep(Context context) {
		super(context);
	}

	public FPBarChartSleep(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FPBarChartSleep(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FPChart);
		float bandWidth = typedArray.getDimension(R.styleable.FPChart_highlightWidth, 0);
		int bandColor = typedArray.getColor(R.styleable.FPChart_highlightColor, Color.BLACK);
		int bandColorsResource = typedArray.getResourceId(R.styleable.FPChart_highlightColors, 0);
		if (bandColorsResource == 0) {
			// A two-stop fade from fully transparent to the band colour: the mask zeroes the
			// alpha, so 0xff336699 becomes 0x00336699.
			highlightBarColors = new int[] { 0x00ffffff & bandColor, bandColor };
		} else {
			highlightBarColors = Util.parseColorsFromResource(bandColorsResource, context);
		}
		typedArray.recycle();
		
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.FPBarChartSleep);
		int alarmIconResource = typedArray.getResourceId(R.styleable.FPBarChartSleep_alarmIcon, 0);
		if (alarmIconResource != 0) {
			alarmIcon = getResources().getDrawable(alarmIconResource);
		}
		typedArray.recycle();

		// linePaint exists only when a band width over 0 is set; drawAdditional draws nothing
		// without it.
		if (bandWidth > 0) {
			linePaint = new Paint();
			linePaint.setStrokeWidth(bandWidth);
		}
	}
	   
   @Override
   protected void drawHighlights() {
   }
   
   @Override
   protected void drawAdditional() {
      if (mHighlightEnabled && mHighLightIndicatorEnabled) {
         
         if (!valuesToHighlight())
            return;

         if (linePaint == null)
            return;
         
         List<Highlight> highlights = getAllHighlights();
         
         for (int i = 0; i < highlights.size(); i++) {
            Highlight highlight = highlights.get(i);
        
            if (isHighlighFixed(highlight))
               continue;

            int xIndex = highlight.getXIndex(); // get the x-position
            int dataSetIndex = highlight.getDataSetIndex();

            BarDataSet set = (BarDataSet)mData.getDataSetByIndex(dataSetIndex);

            if (set == null)
               continue;

            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());

            if (xIndex >= mData.getYValCount() || xIndex < 0)
               continue;

            // Skips positions the x animation has not yet reached, scaled down by the number of
            // data sets.
            if (xIndex >= mPhaseX * mDeltaX / mData.getDataSetCount())
               continue;

            Entry entry = getEntryByDataSetIndex(xIndex, dataSetIndex);

            if (entry == null)
               continue;

            int entryXIndex = entry.getXIndex();

            // The band spans the whole visible y range rather than the bar's own value.
            float barHighY = getYChartMax();
            float barLowY = getYChartMin();

            float yHigh = barHighY;
            float yLow = barLowY;

            float lineWidth = linePaint.getStrokeWidth();
            float[] valuePoints = new float[] {
                  (float)entryXIndex, yHigh,
                  entryXIndex, yLow
            };

            // Converts both value-space points to pixel coordinates in place.
            mTrans.pointValuesToPixel(valuePoints);
            
            // vertical bar ending in a downward point
            Path path = new Path();
            // Example: stroke width 12 gives a 12 px band whose sides end at the chart bottom and
            // whose tip lies 8 px below it; the top starts 3 dp below the chart top.
            float barHeight = lineWidth * 2f / 3f;
            float left = valuePoints[0] - lineWidth/2f;
            float top = valuePoints[1] + com.github.mikephil.charting.utils.Utils.convertDpToPixel(3f);
            float right = valuePoints[0] + lineWidth/2f;
            float bottom2 = valuePoints[3] + barHeight;
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom2-barHeight);
            path.lineTo(valuePoints[0], bottom2);
            path.lineTo(left, bottom2-barHeight);
            path.close();
            
            
            // Built once from this band's top and tip and kept on linePaint, so later bands use
            // the same vertical span.
            if (gradient == null)
            {
               gradient = new LinearGradient(0, top, 0, bottom2, highlightBarColors, null, Shader.TileMode.CLAMP);
               linePaint.setShader(gradient);
            }
            
            // linePaint keeps Paint's default FILL style, so the closed path is filled, and the
            // stroke width only sets the band's size.
            mDrawCanvas.drawPath(path, linePaint);
         }
      }
   }

}
