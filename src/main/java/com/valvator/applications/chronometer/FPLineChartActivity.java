/*
 * A LineChart subclass that hides the X-axis labels and draws its own decorations under each
 * highlight before drawing the marker view. init reads XML attributes, and each decoration's paint
 * exists only when its size attribute is positive. Highlights of type ScreenActivity.MyHighlight
 * get a dashed vertical line ending near their entry. Any other highlight gets a gradient bar
 * ending in a downward point, with an optional time label in the X-label row. Each gradient shader
 * is built on first draw from the view height at that moment, then kept on its paint.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FPLineChartActivity extends LineChart {

    /**
     * Dashed paint for MyHighlight lines; stays null unless dashLength is positive, and then no
     * line is drawn.
     */
    Paint linePaint = null;
    /**
     * Fill paint for the arrow bar; its stroke width holds the bar width rather than being used
     * for stroking.
     */
    Paint linePaint2 = null;
    Paint textPaint = null;
    /**
     * Both gradients are created lazily in drawMarkers and span 0 to getHeight() as measured then.
     */
    LinearGradient dashedLineGradient = null;
    LinearGradient highlightBarGradient = null;
    int [] highlightBarColors;
    /**
     * The default mask fades from transparent at both ends to opaque in the two middle stops; a
     * textMaskColors resource replaces it.
     */
    int [] textMaskGradientColors = {0x00ffffff,0xffffffff,0xffffffff,0x00ffffff };
    Context context;

    public FPLineChartActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FPLineChartActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the FPChart and FPLineChartActivity attributes by name; a zero bar
     * width, dash length or text size leaves that paint null, so that drawing is skipped.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a;
        float barWidth;

        a = context.obtainStyledAttributes(attrs, R.styleable.FPChart);
        barWidth = a.getDimension(R.styleable.FPChart_highlightWidth, 0f);
        int barColor;
        barColor = a.getColor(R.styleable.FPChart_highlightColor, Color.BLACK);
        int barColorsId;
        barColorsId = a.getResourceId(R.styleable.FPChart_highlightColors, 0);
        if (barColorsId == 0) {
            // Clearing the alpha byte makes the bar fade from a transparent copy of barColor to
            // barColor itself, e.g. 0xff336699 gives {0x00336699, 0xff336699}.
            highlightBarColors = new int[] {0x00ffffff & barColor, barColor};
        } else {
            highlightBarColors = Util.parseColorsFromResource(barColorsId, context);
        }
        a.recycle();

        float dashLen;
        float textSize;
        a = context.obtainStyledAttributes(attrs, R.styleable.FPLineChartActivity);
        dashLen = a.getDimension(R.styleable.FPLineChartActivity_dashLength, 0f);
        textSize = a.getDimension(R.styleable.FPLineChartActivity_textSize, 0f);

        int colorsId;
        colorsId = a.getResourceId(R.styleable.FPLineChartActivity_textMaskColors, 0);
        if (colorsId != 0) {
            textMaskGradientColors = Util.parseColorsFromResource(colorsId, context);
        }
        int textColor;
        textColor = getResources().getColor(R.color.color_steps_graph_1);
        // The color resource is only the fallback; the textColor attribute wins when set.
        textColor = a.getColor(R.styleable.FPLineChartActivity_textColor, textColor);
        a.recycle();

        if (dashLen > 0) {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4);
            // The gap is half the dash but never under 3 px, e.g. dash 10 gives gap 5, dash 4
            // gives gap 3.
            PathEffect pe = new DashPathEffect(new float[]{dashLen, Math.max(3, dashLen / 2)}, 0);
            linePaint.setPathEffect(pe);
        }
        if (barWidth > 0) {
            linePaint2 = new Paint();
            linePaint2.setStyle(Paint.Style.FILL);
            linePaint2.setStrokeWidth(barWidth);
        }

        if (textSize > 0) {
            textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize);
        }
    }

    /**
     * Left empty so no X labels are drawn; drawMarkers puts the highlight time in that row
     * instead.
     */
    @Override
    protected void drawXLabels(float yPos) {
    }

    @Override
    protected void drawMarkers() {

        // if there is no marker view or drawing marker is disabled
        if (mMarkerView == null || !mDrawMarkerViews || !valuesToHighlight())
            return;

        List<Highlight> indices = getAllHighlights();

        for (int i = 0; i < indices.size(); i++) {

            Highlight highlight = indices.get(i);

            int xIndex = highlight.getXIndex();
            int dataSetIndex = highlight.getDataSetIndex();

            // skip highlights outside the currently animated range
            if (xIndex > mDeltaX || xIndex > mDeltaX * mPhaseX)
                continue;

            Entry e = getEntryByDataSetIndex(xIndex, dataSetIndex);
            if (e == null)
                continue;

            float[] pos = getMarkerPosition(e, dataSetIndex);

            // check bounds
            if (pos[0] < mOffsetLeft || pos[0] > getWidth() - mOffsetRight
                    || pos[1] < mOffsetTop || pos[1] > getHeight() - mOffsetBottom)
                continue;

            // callbacks to update the content
            mMarkerView.refreshContent(highlight, e, dataSetIndex);

            // draw the marker
            mMarkerView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());

            // Pushes the marker down when it would pass the top edge, e.g. pos[1] 40 and marker
            // height 100 give y 60, so its top lands at 100.
            float y = 0;
            if (pos[1] - mMarkerView.getHeight() <= 0)
                y = mMarkerView.getHeight() - pos[1];

            if (linePaint != null &&
                highlight instanceof ScreenActivity.MyHighlight) {
                float yTop = getYChartMax();
                // Works in chart value units before conversion: the line ends 15 value units above
                // the entry value scaled by the Y animation phase.
                float yBottom = e.getVal() * mPhaseY +
                        15;
                float[] pts = new float[4];
                pts[0] = xIndex;
                pts[1] = yTop;
                pts[2] = xIndex;
                pts[3] = yBottom;

                // Converts the two value-space points to pixels in place, so pts holds screen
                // coordinates from here on.
                mTrans.pointValuesToPixel(pts);
                if (dashedLineGradient == null) {
                    dashedLineGradient = new LinearGradient(0, 0, 0, getHeight(),
                                getResources().getIntArray(R.array.graph_dashed_line_colors),
                                null, Shader.TileMode.CLAMP);
                    // The shader is set only together with creating the gradient, so it is
                    // attached to the paint once.
                    linePaint.setShader(dashedLineGradient);
                }
                mDrawCanvas.drawLines(pts, linePaint);
            }

            if (linePaint2 != null &&
                    !(highlight instanceof ScreenActivity.MyHighlight)) {
                float yTop = getYChartMax();
                float yBottom = getYMin();
                float width = linePaint2.getStrokeWidth();
                float[] pts = new float[4];
                pts[0] = xIndex;
                pts[1] = yTop;
                pts[2] = xIndex;
                pts[3] = yBottom;

                mTrans.pointValuesToPixel(pts);
                Path p = new Path();
                // The point is two thirds of the bar width tall, e.g. a 30 px bar gets a 20 px
                // point.
                float arrowH = 2f * width / 3;
                float yoffset = com.github.mikephil.charting.utils.Utils.convertDpToPixel(getXLabelOffset());
                float x1 = pts[0] - width / 2;
                float y1 = pts[1] + com.github.mikephil.charting.utils.Utils.convertDpToPixel(3);
                float x2 = pts[0] + width / 2;
                // The tip sits arrowH above the text baseline computed below with the same
                // formula, and the straight sides stop another arrowH higher.
                float y2 = getHeight() - mOffsetBottom + mXLabels.mLabelHeight + 1.5f * yoffset - arrowH;

                // Outline: a rectangle from 3 dp below the chart top, then two slanted edges
                // meeting at the tip under the bar centre.
                p.moveTo(x1, y1);
                p.lineTo(x2, y1);
                p.lineTo(x2, y2 - arrowH);
                p.lineTo(pts[0], y2);
                p.lineTo(x1, y2 - arrowH);
                p.close();
                if (highlightBarGradient == null) {
                    highlightBarGradient = new LinearGradient(0, 0, 0, getHeight(),
                            highlightBarColors, null, Shader.TileMode.CLAMP);
                    linePaint2.setShader(highlightBarGradient);
                }
                mDrawCanvas.drawPath(p, linePaint2);

                if (textPaint != null) {
                    yoffset = com.github.mikephil.charting.utils.Utils.convertDpToPixel(getXLabelOffset());
                    float yPos = getHeight() - mOffsetBottom + mXLabels.mLabelHeight + 1.5f * yoffset;
                    // each x index is a 30 minute slot
                    int min = highlight.getXIndex() * 30;
                    // E.g. X index 19 gives 570 minutes, hence hour 9 and minute 30.
                    int hour = min/60;
                    min -= hour * 60;

                    final SimpleDateFormat sdf = new SimpleDateFormat(
                            Util.is24HourFormat(context)? "H:mm" : "h:mm\na");
                    Calendar cal = Calendar.getInstance();
                    Utils.initCalendarTime(cal, hour, min, 0);
                    String txt = sdf.format(cal.getTime());
                    String[] lines = txt.split("\n");
                    float tWidth = getTextWidth(textPaint, lines[0]);
                    float padding = com.github.mikephil.charting.utils.Utils.convertDpToPixel(2);
                    // The mask is as wide as four times the first line, centred on the bar; only
                    // the first line's width is measured.
                    float rWidth = tWidth * 2;
                    float tTop = yPos - textPaint.getTextSize();
                    // Covers every line plus the padding between them, e.g. text size 20, two
                    // lines and 2 px padding give 42.
                    float tHeight = textPaint.getTextSize() * lines.length +
                            (lines.length - 1) * padding;
                    RectF r = new RectF(pts[0] - rWidth, tTop,
                            pts[0] + rWidth, tTop + tHeight);
                    LinearGradient g = new LinearGradient(r.left, 0,
                            r.right, 0,
                            textMaskGradientColors, null, Shader.TileMode.CLAMP);
                    // The mask is painted with textPaint, so the shader colours replace the text
                    // colour until the shader is cleared again before drawing the text.
                    textPaint.setShader(g);
                    textPaint.setStyle(Paint.Style.FILL);
                    mDrawCanvas.drawRect(r, textPaint);
                    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    textPaint.setShader(null);
                    for (int ii = 0; ii < lines.length; ii++) {
                        // Lines stack downward from yPos, one text size plus padding apart,
                        // centred on the bar because the paint is centre aligned.
                        mDrawCanvas.drawText(lines[ii],
                                pts[0],
                                ii * (textPaint.getTextSize() + padding) + yPos,
                                textPaint);
                    }
                }
            }

            // draw marker mMarkerView
            mMarkerView.draw(mDrawCanvas,
                    pos[0],
                    pos[1] + y);
        }
    }

    /**
     * Returns the total of the per-character advances from getTextWidths, summed by Utils.sum.
     */
    public float getTextWidth(Paint paint, String str) {
        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);
        return Utils.sum(widths);
    }
}
