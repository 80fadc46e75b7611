/*
 * ProgressRing is a custom ring view that draws a full background circle and, over it, a
 * gradient-colored progress arc running clockwise from 12 o'clock, where progress may reach 2 and
 * values above 1 wrap round a second time. The constructors read styled attributes and derive any
 * colors left unset. drawPath draws the back ring, an optional selection highlight beneath the
 * arc, then the arc as one piece or two halves whose sweep-gradient stops come from
 * figureOutForePaintShader. ObjectAnimators drive the "progress" and "selectColorAlpha" properties
 * through their setters, and this view listens for the end of the selection animator to clear
 * animatingSelect and animSelect.
 */
package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;

/**
* ProgressRing that is drawn a background circle and a circular arc used
* as a progress indicator.  
*/
public class ProgressRing extends AbstractRing 
                                    implements Animator.AnimatorListener 
{
  private static final String TAG = "ProgressRing";
  
  // The back ring is drawn as a continuous ring full circle
  // The width of the ring is backWidth, the color is backColor.
  private int       backColor;
  /**
   * Stroke width of the back ring, in pixels once read from a dimension attribute; drawPath also
   * uses the wider of this and foreWidth to inset the radius.
   */
  private float     backWidth = 8f;
  
  /**
   * The running progress animator, or null when none has been started or it was cancelled.
   */
  private ObjectAnimator animProgress;
  /**
   * The running selection fade animator; it is cleared by onAnimationEnd or
   * cancelSelectedAnimation.
   */
  private ObjectAnimator animSelect;
  /**
   * True from animateSelected until the fade ends or is cancelled, so drawPath keeps painting the
   * highlight while it fades out after deselection.
   */
  private boolean animatingSelect;

  // Maximum value that progress is clamped to
  private final static float MAX_VALUE = 2.0f;

  /**
   * ROUND draws the arc as stroked paths with round ends; TRIANGLE_BUTT draws filled shapes from
   * drawArrowArc with a pointed leading tip.
   */
  private enum Cap {ROUND, TRIANGLE_BUTT };
  private Cap cap = Cap.TRIANGLE_BUTT;

  // Width of the arc
  private float     foreWidth = 32f;
  
  // The color at the start of the arc
  private int       startColor = 0xff777777;

  // The color at the middle of the arc  
  private int       midColor = 0xff777777;

  // The color at the end of the arc  
  private int       endColor = 0xffff0000;
    
  /**
   * Color of the notch drawn where the arc overlaps itself near one full turn; it becomes opaque
   * white when no attribute sets it.
   */
  private int       notchColor;
  
  // The amount of progress to indicate, clamped to 0..MAX_VALUE
  private float     progress = 0.0f;
  
  // If true, the end color goes at the end of the arc regardless of what
  // progress is.
  private boolean endColorAtProgressEnd = true;
  
  // The color to paint the selection box
  private int       selectColor;
  
  // This is the actual color that is painted, it changes depending on the
  // selections animation state
  private int selectColorCurrent;
  
    /**
     * Instantiates a new progress ring.
     *
     * @param context the context
     */
    public ProgressRing(Context context) 
    {
        super(context);
        initFromAttrs(context, null);
    }

    /**
     * Instantiates a new progress ring.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public ProgressRing(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initFromAttrs(context, attrs);
    }

    /**
     * Instantiates a new progress ring.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public ProgressRing(
            Context context, 
            AttributeSet attrs) 
    {
        super(context, attrs);
        initFromAttrs(context, attrs);
    }

    /**
     * Inits the from attrs.
     *
     * @param context the context
     * @param attrs the attrs
     */
    private void initFromAttrs(Context context, AttributeSet attrs)
    {
        // init has an empty body, so the defaults here come only from the field initializers and
        // the derivations after the loop.
        init(context);
        // These flags record which attributes were given, so the derived defaults after the loop
        // only fill colors that were not set.
        boolean midColorSet = false;
        boolean selectColorSet = false;
        boolean backColorSet = false;
        boolean notchColorSet = false;
        
        //  if attrs is null, settings will default to the defaults
        TypedArray typedArray = context.obtainStyledAttributes(attrs, 
                            R.styleable.progressring);

        // Only attributes present in the set are visited; with null attrs the count is zero and
        // every field keeps its initializer.
        int indexCount = typedArray.getIndexCount();
        Log.d(TAG, "indexCount=" + typedArray.getIndexCount());
        Log.d(TAG, "length=" + typedArray.length());
        
        for (int i = 0; i < indexCount; i++)
        {
            
            // getIndex gives the styleable index, which is matched against the generated
            // progressring constants below.
            int attr = typedArray.getIndex(i);
            Log.d(TAG, "attr[" + i + "]=" + attr);
            if ( (attr)  == R.styleable.progressring_backWidth)
            {
                // A width may be given as a plain float or as a dimension; getDimension converts
                // units such as dp into pixels.
                if (typedArray.peekValue(attr).type == TypedValue.TYPE_FLOAT)
                {
                    backWidth = typedArray.getFloat(attr, backWidth);
                }
                else
                {
                    backWidth = 
                        typedArray.getDimension(attr, backWidth);
                }
            }
            else if ((attr) == R.styleable.progressring_foreWidth)
            {
                if (typedArray.peekValue(attr).type == TypedValue.TYPE_FLOAT)
                {
                    foreWidth = typedArray.getFloat(attr, foreWidth);
                }
                else
                {
                    foreWidth = 
                        typedArray.getDimension(attr, foreWidth);
                }
            }
            else if ((attr) == R.styleable.progressring_backColor)
            {
                // Marking backColor as set stops it from later being replaced with startColor.
                backColor = typedArray.getColor(attr, backColor);
                backColorSet = true;
            }
            else if ((attr) == R.styleable.progressring_startColor)
            {
                startColor = typedArray.getColor(attr, startColor);
            }
            else if ((attr) == R.styleable.progressring_midColor)
            {
                midColor = typedArray.getColor(attr, midColor);
                midColorSet = true;
            }
            else if ((attr) == R.styleable.progressring_endColor)
            {
                endColor = typedArray.getColor(attr, endColor);
            }
            else if ((attr) == R.styleable.progressring_selectColor)
            {
                selectColor = typedArray.getColor(attr, selectColor);
                selectColorSet = true;
            }
            else if ((attr) == R.styleable.progressring_notchColor)
            {
                notchColor = typedArray.getColor(attr, notchColor);
                notchColorSet = true;
            }
            else if ((attr) == R.styleable.progressring_color)
            {
                // All three gradient colors take the same value here, and because midColorSet
                // stays false the later midpoint blend of two equal colors leaves midColor
                // unchanged.
                Log.i(TAG, "Note: setting 'color' attribute on ProgressRing sets both start and end colors")
;                startColor = typedArray.getColor(attr, startColor);
                midColor = typedArray.getColor(attr, midColor);
                endColor = typedArray.getColor(attr, endColor);
            }
            else if ((attr) == R.styleable.progressring_progress)
            {
                // Values from the layout are clamped to 0..MAX_VALUE just as setProgress does.
                progress = typedArray.getFloat(attr, progress);
                clampProgress();
            }
        }
        // The TypedArray must be recycled after the last read; no values are taken from it after
        // this.
        typedArray.recycle();
        // The default middle color is the even blend of start and end color.
        if ( ! midColorSet)
            midColor = interpolateColor(startColor, endColor, .5);
        if ( ! selectColorSet)
            // Set the alpha 
            selectColor = (0x3f << 24) | (endColor & 0x00ffffff);
        if ( ! backColorSet)
            backColor = startColor;
        if ( ! notchColorSet)
            notchColor = 0xffffffff;
        // The painted selection color starts at full selection alpha, so a ring selected without
        // animation shows the whole highlight.
        selectColorCurrent = selectColor;
        // With MAX_VALUE at 2, the end color must follow the progress end, because the gradient
        // code places stops at progress and progress / MAX_VALUE.
        if (MAX_VALUE > 1.0f && ! endColorAtProgressEnd)
            throw new AssertionError(
            "MAX_VALUE greater than 1 requires endColorAtProgressEnd");
    }

    /**
     * Clamps progress to 0..MAX_VALUE, so -0.3 becomes 0 and 2.7 becomes 2; NaN fails both
     * comparisons and is left as is.
     */
    private void clampProgress() 
    {
        if (progress < 0)
            progress = 0;
        else if (progress > MAX_VALUE)
            progress = MAX_VALUE;
    }

    /* (non-Javadoc)
     * @see com.valvator.applications.chronometer.AbstractRing#drawPath(android.graphics.Canvas)
     */
    protected void drawPath(Canvas canvas) 
    {
        float width = getUsableWidth();
        float height = getUsableHeight();
        float logicalProgress = progress;
        if (endColorAtProgressEnd)
        {
            float scaledProgress = progress / MAX_VALUE;
        }
        // Past a quarter turn the arc is drawn as two halves with separate paints and gradients,
        // e.g. 0.2 uses one path and 0.6 uses two.
        boolean needsTwoPaths = logicalProgress > .25;
        
        // Make the paints we need to draw with
        Paint capPaint = new Paint();
        Paint backPaint = new Paint();
        Paint forePaint1 = new Paint();
        Paint forePaint2 = null;

        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(backWidth);
        backPaint.setAntiAlias(true);
        forePaint1.setStyle(Paint.Style.STROKE);
        if (cap == Cap.ROUND )
            forePaint1.setStrokeCap(Paint.Cap.ROUND);
        forePaint1.setStrokeWidth(foreWidth);
        forePaint1.setAntiAlias(true);
        
        // this paint is used to draw the notch where the arc overlaps itself
        capPaint.setStyle(Paint.Style.STROKE);
        capPaint.setStrokeCap(Paint.Cap.ROUND);
        // The notch is one and a half times the arc width so it covers the arc's edges at the
        // overlap.
        capPaint.setStrokeWidth(foreWidth * 1.5f);
        capPaint.setAntiAlias(true);
        
        // The copy takes forePaint1's stroke settings before any shader is set, and each paint
        // gets its own gradient later.
        if (needsTwoPaths)
            forePaint2 = new Paint(forePaint1);
        
        float centerX = width / 2;
        float centerY = height /2;
        // The radius is half the smaller side, inset by half the wider stroke so both rings fit,
        // e.g. 200x300 with widths 8 and 32 gives 100 - 16 = 84.
        float radius = width < height ? width / 2: height /2 ;
        
        radius -= backWidth < foreWidth ? foreWidth / 2: backWidth / 2 ;
        
        RectF oval =
            new RectF(
                centerX - radius, 
                centerY - radius, 
                centerX + radius, 
                centerY + radius);
        
        Path ovalPath = new Path();
        ovalPath.addOval(oval, Path.Direction.CW);
        // The full back circle is drawn first so the highlight and arc paint over it.
        canvas.drawPath(ovalPath, backPaint);


        // At zero progress only the back ring is shown.
        if (logicalProgress <= 0) return;
        float halfForeWidth = foreWidth / 2;

        // This is the angle spanned by a chord of length halfForeWidth at this radius, 2·asin(c /
        // 2r); with c = 16 and r = 84 it is about 0.191 rad, 10.9 degrees, or 0.030 of a turn, and
        // sizes the arrow tip and the stop windows.
        float radiansPerPixel = (float) (2 * Math.asin(halfForeWidth / radius / 2));
        float degreesPerPixel = (float) Math.toDegrees(radiansPerPixel);
        float circlePerPixel = (float) (radiansPerPixel / (2 * Math.PI));

        // The highlight is twice the arc width in the selection color and goes under the arc, so
        // only a border shows around it.
        if (isSelected() || animatingSelect)
        {
            Paint forePaint0 = new Paint(forePaint1);
            forePaint0.setStrokeWidth(foreWidth * 2);
            forePaint0.setColor(selectColorCurrent);
            float maxArc = degreesPerPixel + 360 * logicalProgress;
            // Past a full turn, or with round caps, the highlight is a plain round-capped arc;
            // otherwise it is an arrow shape with a doubled tip, starting one tip angle before 12
            // o'clock.
            if (cap == Cap.ROUND || maxArc > 360)
            {
                forePaint0.setStrokeCap(Paint.Cap.ROUND);
                Path ovalPath0 = new Path();
                ovalPath0.addArc(oval, -90, 360 * logicalProgress);
                canvas.drawPath(ovalPath0, forePaint0);
            }
            else
                drawArrowArc(centerX, centerY, radius, foreWidth, 
                        logicalProgress, circlePerPixel * 2, 
                        -90f - degreesPerPixel, maxArc, canvas, forePaint0);
        }
        // The gradients must be set before the arc paths below are drawn with these paints.
        figureOutForePaintShader(centerX, centerY, 
                    forePaint1, forePaint2, logicalProgress, circlePerPixel);

        if (! needsTwoPaths)
        {
            if (cap == Cap.ROUND )
            {
                Path ovalPath0 = new Path();
                ovalPath0.addArc(oval, -90, 360 * logicalProgress);
                canvas.drawPath(ovalPath0, forePaint1);
            }
            else
                drawArrowArc(centerX, centerY, radius, halfForeWidth, 
                        logicalProgress, circlePerPixel, 
                        -90, logicalProgress * 360,
                        canvas, forePaint1);
            
        }
        else
        {
            Path ovalPath1 = new Path();
            // Past one turn the visible arc starts where the overtaken tail lies, e.g. 1.5 gives
            // 0.5·360 - 90 = 90 degrees; below one turn this is clamped up to -90, the top.
            int drawStart = (int) ((logicalProgress - 1) * 360 - 90);
            int drawStart2 = Math.max(-90, drawStart);
            // Angles are truncated to whole degrees; e.g. 0.6 gives start -90 and sweep 216, so
            // the halves cover -90..18 and 18..126, while 1.5 gives halves 90..270 and 270..450.
            int drawSweep = (int) (logicalProgress < 1 ? logicalProgress * 360 : 360);
            int drawSweep2 = drawSweep / 2;
            
            ovalPath1.addArc(oval, drawStart2, drawSweep2);
            canvas.drawPath(ovalPath1, forePaint1);

            float endDrawCircle = cap == Cap.ROUND ? 
                                    2 * circlePerPixel : circlePerPixel ;
            // The notch appears once the arc is within one tip length of a full turn, e.g. at 0.97
            // or more for TRIANGLE_BUTT with a tip of 0.03 turn; round caps double that margin.
            if (logicalProgress >= (1.0 - endDrawCircle))
            {
                capPaint.setColor (notchColor);
                if (cap == Cap.ROUND )
                {
                    Path ovalPath2 = new Path();
                    // A one degree round-capped stroke ending at the overlap angle marks the seam
                    // in notchColor.
                    ovalPath2.addArc(oval, drawStart - 1, 1f);
                    canvas.drawPath(ovalPath2, capPaint);
                }
                else
                    drawArrowArc(centerX, centerY, radius, halfForeWidth + 1, 
                            logicalProgress + circlePerPixel * 1.4f, 
                            circlePerPixel, 
                            drawStart, degreesPerPixel * 1.4f, 
                            canvas, capPaint );
            }

            // Draw the second round part of the progress arc over top of the 
            // first one.
            if (cap == Cap.ROUND )
            {
                // The second half is drawn last so that, at the overlap, the leading part of the
                // arc covers the first half and the notch.
                Path ovalPath1b = new Path();
                
                ovalPath1b.addArc(
                        oval, drawStart2 + drawSweep2, drawSweep2);
                canvas.drawPath(ovalPath1b, forePaint2);
            }
            else
                drawArrowArc(centerX, centerY, radius, 
                        halfForeWidth, 
                        logicalProgress, circlePerPixel, 
                        drawStart2 + drawSweep2 - 5, 
                        drawSweep2 + 5,
                        canvas, forePaint2);
        }
    }

    /**
     * Builds one filled band between radius ± halfForeWidth over the given angles: outer arc
     * forward, a line to a tip on the center radius one tip angle beyond the progress end, inner
     * arc backward, then a straight edge closing the trailing end. It changes the given paint's
     * style, cap and width, so a paint passed here stays set for filling.
     */
    private void drawArrowArc(
            float centerX, 
            float centerY, 
            float radius,
            float halfForeWidth, 
            float logicalProgress, 
            float circlePerPixel,
            float drawStart, 
            float drawSweep, 
            Canvas canvas, 
            Paint forePaint1) 
    {
        // The band's outer and inner edges sit half the given width either side of the center
        // line.
        float radius1 = radius + halfForeWidth;
        float radius2 = radius - halfForeWidth;
        RectF oval1 =
            new RectF(
                centerX - radius1, 
                centerY - radius1, 
                centerX + radius1, 
                centerY + radius1);
        RectF oval2 =
            new RectF(
                centerX - radius2, 
                centerY - radius2, 
                centerX + radius2, 
                centerY + radius2);
        // 90 rotates us to 12:00 o'clock, 
        double rad = Math.PI / 2 - 
                        (logicalProgress + circlePerPixel) * Math.PI * 2;
        // x grows to the east
        float lowerCapX = (float) (centerX + radius * Math.cos(rad));
        // y grows to the south
        float lowerCapY = (float) (centerY - radius * Math.sin(rad));
        Path path = new Path();
        // On an empty path arcTo begins at the arc's first point, so no separate moveTo is needed.
        path.arcTo(oval1, drawStart, drawSweep);
        path.lineTo(lowerCapX, lowerCapY);
        path.arcTo(oval2, drawStart + drawSweep, -drawSweep);
        path.close();
        path.setFillType(Path.FillType.WINDING);
        forePaint1.setStyle(Paint.Style.FILL);
        forePaint1.setStrokeCap(Paint.Cap.BUTT);
        forePaint1.setStrokeWidth(1f);
        canvas.drawPath(path, forePaint1);
    }

    /**
     * One stop of a sweep gradient: a color at a position in 0..1 of a turn measured clockwise
     * from 3 o'clock; the tag takes no part in sorting and is not copied into the gradient arrays.
     */
    private static class ColorPosition implements Comparable<ColorPosition>
    {
        int color;
        float position;
        String tag;
        
        public ColorPosition(int color, float position, String tag) 
        {
            this.color = color;
            this.position = position;
            this.tag = tag;
        }
        public int compareTo(ColorPosition that) 
        {
            // Taking the sign first keeps small differences such as 0.3 from truncating to 0 and
            // being treated as equal.
            return (int) Math.signum(this.position - that.position);
        }
        
    }
    
    /**
     * Converts a turn fraction measured from 12 o'clock into gradient position from 3 o'clock by
     * subtracting a quarter and wrapping once, so 0 becomes 0.75 and 1.3 becomes 0.05.
     */
    private float normalizePosition(float inPos) 
    {
        float pos = inPos - .25f;
        if (pos < 0)
            pos++;
        else if (pos >= 1)
            pos--;
        return pos;
    }
    /**
     * Builds ascending stop lists, list0 for the paint holding the arc's start and list1 for the
     * paint holding its end when there are two, and sets them as sweep gradients on those paints.
     */
    private void figureOutForePaintShader(float centerX, float centerY, 
            Paint forePaint1, Paint forePaint2, 
            float progress, float circlePerPixel) 
    {
        ArrayList<ColorPosition> list0 = new ArrayList<ColorPosition>();
        ArrayList<ColorPosition> list1 = new ArrayList<ColorPosition>();
        boolean needsTwoPaints = forePaint2 != null;
        // Below one turn the colored start is at the top; past it the start is where the overtaken
        // tail lies, e.g. 0.5 of a turn for progress 1.5.
        float startPoint =  progress < 1 ? 0 : progress - 1;
        // A stop one tip width before the start in the same color keeps the gradient flat across
        // the seam behind the arc's start.
        float preStartPoint = startPoint - circlePerPixel;
        startPoint = normalizePosition(startPoint);
        preStartPoint = normalizePosition(preStartPoint);
        // The suffix marks the adjusted start color once progress passes one
        String postfix = progress < 1 ? "" : "Adj";
        // Past one turn the start color moves toward midColor by progress - 1, so 1.5 blends start
        // and mid evenly.
        int adjMid = progress < 1 ? startColor  :
            interpolateColor(startColor, midColor, progress - 1);
        list0.add(new ColorPosition(adjMid, startPoint, 
                                            "startColor" + postfix));
        list0.add(new ColorPosition(adjMid, preStartPoint, 
                                            "preStartColor" + postfix));
        float logicalEndPoint = endColorAtProgressEnd ? progress : 1;
        float endPoint = normalizePosition(logicalEndPoint);
        // A matching stop one tip width beyond the end keeps the arrow tip in the solid end color.
        float postEndPoint = logicalEndPoint + circlePerPixel;
        postEndPoint= normalizePosition(postEndPoint);
        
        if (needsTwoPaints)
        {
            list1.add(new ColorPosition(endColor, endPoint, "endColor"));
            list1.add(new ColorPosition(endColor, postEndPoint, "postEndColor"));
        }
        else
        {
            list0.add(new ColorPosition(endColor, endPoint, "endColor"));
            list0.add(new ColorPosition(endColor, postEndPoint, "postEndColor"));
        }
        
        // With the end color at the progress end the middle color sits halfway along the arc, e.g.
        // 0.6 gives 0.3 of a turn, position 0.05.
        float logicalMidPoint = endColorAtProgressEnd ?
                                progress / MAX_VALUE : .5f;
        float midPoint = normalizePosition(logicalMidPoint);
        // The middle stop is left out when it lands between the pre-start and start stops, where
        // it would break the flat start color.
        if (midPoint > startPoint || midPoint < preStartPoint)
                list0.add(new ColorPosition(midColor, midPoint, "midColor"));
        if (needsTwoPaints)
        {
            if (midPoint < endPoint || midPoint > postEndPoint)
                list1.add(new ColorPosition(midColor, midPoint, "midColor"));
        }

        // The gradient needs stops at positions 0 and 1, which lie at 3 o'clock, logical 0.25 or
        // 1.25, so that color is interpolated from the segment that covers that point.
        int eastColor = 0;
        if (progress >= 1.25f)
        {
            // E.g. progress 1.5 gives mid 0.75 and end 1.5, so the ratio is 0.5 / 0.75 ≈ 0.667
            // between mid and end.
            float ratio = (float)(1.25f - logicalMidPoint) / 
                (logicalEndPoint - logicalMidPoint);
            eastColor = interpolateColor(midColor, endColor, ratio);
        }
        else if (logicalMidPoint < .25)
        {
            // E.g. progress 0.4 gives mid 0.2, so the ratio is 0.05 / 0.2 = 0.25 between mid and
            // end.
            float ratio = (float)(.25f - logicalMidPoint) / 
                (logicalEndPoint - logicalMidPoint);
            eastColor = interpolateColor(midColor, endColor, ratio);
        }
        else
        {
            // E.g. progress 0.6 gives mid 0.3, so 3 o'clock is 0.25 / 0.3 ≈ 0.83 of the way from
            // start to mid.
            eastColor = interpolateColor(startColor, midColor, 
                    .25f / logicalMidPoint);
            
        }
        // When the pre-start window wraps past position 0, 3 o'clock lies inside it and takes the
        // flat start color.
        if (preStartPoint > startPoint)
        {
            list0.add(new ColorPosition(adjMid, 0, "eastColor0"));
            list0.add(new ColorPosition(adjMid, 1, "eastColor1"));
        }
        else
        {
            list0.add(new ColorPosition(eastColor, 0, "eastColor0"));
            list0.add(new ColorPosition(eastColor, 1, "eastColor1"));
        }
        if (needsTwoPaints)
        {
            // Likewise when the post-end window wraps, 3 o'clock lies in the tip and takes the end
            // color.
            if (postEndPoint < endPoint)
            {
                list1.add(new ColorPosition(endColor, 0, "eastColor0"));
                list1.add(new ColorPosition(endColor, 1, "eastColor1"));                
            }
            else
            {
                list1.add(new ColorPosition(eastColor, 0, "eastColor0"));
                list1.add(new ColorPosition(eastColor, 1, "eastColor1"));                
            }
        }
        // SweepGradient needs positions in ascending order, which the position-based compareTo
        // supplies.
        Collections.sort(list0);
        if (needsTwoPaints)
            Collections.sort(list1);
        // Walking backward keeps removals from shifting entries not yet visited; equal stops of
        // one color merge, and different colors are separated by 1e-6 so the order stays strictly
        // increasing.
        for (int i = list0.size() - 1; i > 0; i--)
        {
            // Drop duplicate stops; nudge same-position stops of different
            // colors apart
            ColorPosition value = list0.get(i);
            ColorPosition prev = list0.get(i - 1);
            if (value.position == prev.position)
            {
                if (value.color == prev.color)
                    list0.remove(i);
                else
                    value.position += 1e-6f;
            }
        }
        if (needsTwoPaints)
        {
            for (int i = list1.size() - 1; i > 0; i--)
            {
                // Drop duplicate stops; nudge same-position stops of different
                // colors apart
                ColorPosition value = list1.get(i);
                ColorPosition prev = list1.get(i - 1);
                if (value.position == prev.position)
                {
                    if (value.color == prev.color)
                        list1.remove(i);
                    else
                        value.position += 1e-6f;
                }
            }
        }
            int size = list0.size();
        int[] colors = new int[size];
        float[] positions = new float[size];
        for (int i = 0; i < size; i++)
        {
            ColorPosition value = list0.get(i);
            colors[i] = value.color;
            positions[i] = value.position;
        }
        // The sweep is centered on the ring, with position 0 along the positive x axis, which is
        // why positions were shifted by normalizePosition.
        forePaint1.setShader(new SweepGradient(centerX,  centerY, 
                        colors, positions));
        if (needsTwoPaints)
        {
            size = list1.size();
            colors = new int[size];
            positions = new float[size];
            for (int i = 0; i < size; i++)
            {
                ColorPosition value = list1.get(i);
                colors[i] = value.color;
                positions[i] = value.position;
            }
            forePaint2.setShader(new SweepGradient(centerX,  centerY, 
                            colors, positions));
        }
    }
        
    /**
     * Gets the progress.
     *
     * @return the progress
     */
    public float getProgress()
    {
        return progress;
    }
    
    
    /**
     * Sets the progress.
     *
     * @param progress the new progress
     */
    public void setProgress(float progress)
    {
        // This setter is also what the "progress" animator calls each frame; postInvalidate queues
        // a redraw and may be called off the UI thread.
        this.progress = progress;
        clampProgress();
        postInvalidate();
    }
    
    /**
     * Animate progress.
     *
     * @param progress the progress
     */
    public synchronized void animateProgress(float progress) 
    {
        // Cancelling first keeps a single animator driving progress at a time.
        cancelAnimation();
        // With one value given, the animator starts from the current getProgress value and moves
        // to the target.
        animProgress = ObjectAnimator.ofFloat(this, "progress", progress);
        animProgress.setDuration(Settings.progressRingDuration());
        animProgress.start();
    }

    /**
     * Cancel animation.
     */
    public synchronized void cancelAnimation() 
    {
        if (animProgress != null)
        {
            animProgress.cancel();
            animProgress = null;
        }
    }
    
    
    /**
     * Checks if is animating.
     *
     * @return true, if is animating
     */
    public synchronized boolean isAnimating() 
    {
        return animProgress != null && animProgress.isRunning();
    }
    
    /**
     * Remaining animation millis.
     *
     * @return the long
     */
    public synchronized long remainingAnimationMillis() 
    {
        // E.g. a 1000 ms animation that has played 300 ms reports 700; with no animator the result
        // is 0.
        return (animProgress == null) ? 0 : 
            animProgress.getDuration() - animProgress.getCurrentPlayTime();
    }

    // This 'getter' method is used by ObjectAnimator
    /**
     * Gets the select color alpha.
     *
     * @return the select color alpha
     */
    public int getSelectColorAlpha() 
    {
        // Reads the top byte, so 0x3fff0000 gives 63.
        return (selectColorCurrent >> 24) & 0xff;
    }
   
    // This 'setter' is used by animateSelected()
    /**
     * Sets the select color alpha.
     *
     * @param alpha the new select color alpha
     */
    public void setSelectColorAlpha(int alpha) 
    {
        selectColorCurrent &= 0x00ffffff;
        // Only the low 8 bits of alpha are kept, so 300 stores 44, and the RGB bits stay
        // unchanged.
        selectColorCurrent |= (alpha & 0xff) << 24;
        postInvalidate();
    }
    
    /**
     * Animate selected.
     *
     * @param selected the selected
     * @param duration the duration
     */
    public void animateSelected(boolean selected, int duration)
    {
        
        // Any earlier fade is stopped so two animators do not write the alpha at once.
        if (animSelect != null)
        {
            animSelect.cancel();
            animSelect = null;
        }
        // The selection alpha from the attributes or defaults is the target of a fade-in and the
        // start of a fade-out.
        int fullAlpha = (selectColor >> 24) & 0xff;
        int toAlpha;
        if (selected)
        {
            toAlpha = fullAlpha;
            // The start alpha is set explicitly because the animator, given one value, starts from
            // the current getter value.
            setSelectColorAlpha(0);
        }
        else
        {
            // start fully opaque so the animation fades down to zero
            setSelectColorAlpha(fullAlpha);
            toAlpha = 0;
        }
        // The selection state changes at once; only the highlight alpha is animated.
        setSelected(selected);
        // Without this flag a deselected ring would stop drawing the highlight before it had
        // faded.
        animatingSelect = true;
        animSelect = ObjectAnimator.ofInt(this, 
                        "selectColorAlpha", toAlpha);
        animSelect.setDuration(duration);
        animSelect.start();
        // The listener clears animatingSelect and animSelect when this fade ends.
        animSelect.addListener(this);
    }
    
    /**
     * Cancel selected animation.
     */
    public void cancelSelectedAnimation()
    {
        if (animSelect != null)
        {
            animSelect.cancel();
            animSelect = null;
            // Clearing the flag lets drawPath rely only on isSelected again.
            animatingSelect = false;
            // The selected animation is cancelled, make sure the animation
            // state is valid for the selection value
            int fullAlpha = (selectColor >> 24) & 0xff;
            // After a cancel the ring keeps its selection state, at full alpha if selected and
            // at zero alpha otherwise.
            setSelectColorAlpha(isSelected() ? fullAlpha : 0);
        }
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationCancel(
     *                                              android.animation.Animator)
     */
    public void onAnimationCancel(Animator animator)
    {
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationEnd(
     *                                          android.animation.Animator)
     */
    public void onAnimationEnd(Animator animator)
    {
        // Only the current selection animator matters here; its state is reset so drawPath stops
        // painting a finished fade.
        if (animator == animSelect)
        {
            // Get rid of stale data
            animatingSelect = false;
            animSelect = null;
            // Detaching stops this view from getting further callbacks from the finished animator.
            animator.removeListener(this);
        }
     
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationRepeat(
     *                                              android.animation.Animator)
     */
    public void onAnimationRepeat(Animator animator)
    {
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationStart(
     *                                          android.animation.Animator)
     */
    public void onAnimationStart(Animator animator)
    {
    }

    /**
     * Called first in initFromAttrs; it has no body.
     */
    private void init(Context context)
    {
    }
}
