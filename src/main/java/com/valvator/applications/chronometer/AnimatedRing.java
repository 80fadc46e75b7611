/*
 * Draws a ring whose arc spins endlessly, for an indeterminate busy indicator. It can draw an
 * optional full background circle. Each drawPath call moves the arc by the wall-clock time since
 * the previous frame times degreesPerSecond, then invalidates the view so the next frame follows.
 * Width, color, start angle, arc length and speed come from the shared progressring attribute set.
 * Attributes that only make sense for a progress ring make inflation fail.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

public class AnimatedRing extends AbstractRing {

  final private static String TAG = "AnimatedRing";

  private float backWidth = 0.0f;
  private float foreWidth = 32;
  private int color = 0xFF777777;
  private int startAngle = 0;
  private int arcDegrees = 135;
  private float currentAngleOffset = 0;
  private float degreesPerSecond = 180;
  /**
   * Zero means no frame has been drawn yet, which drawPath uses to skip the first advance.
   */
  private long lastUpdateTimeMs;

  public AnimatedRing(Context context) {
    super(context);
  }

  public AnimatedRing(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttrs(context, attrs);
  }

  public AnimatedRing(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    initFromAttrs(context, attrs);
  }

  @Override
  protected void drawPath(Canvas canvas) {
    float width = this.getUsableWidth();
    float height = this.getUsableHeight();

    Paint backPaint = new Paint();
    Paint forePaint = new Paint();

    backPaint.setColor(color);
    forePaint.setColor(color);

    backPaint.setStyle(Paint.Style.STROKE);
    forePaint.setStyle(Paint.Style.STROKE);
    forePaint.setStrokeCap(Paint.Cap.ROUND);

    backPaint.setStrokeWidth(backWidth);
    forePaint.setStrokeWidth(foreWidth);

    backPaint.setAntiAlias(true);
    forePaint.setAntiAlias(true);

    float centerX = width / 2f;
    float centerY = height / 2f;

    // Bounds of the circle
    float mainRadius = ((width < height) ? width / 2f : height / 2f);
    // Subtracting half of the wider stroke keeps the stroke inside the view: in a 200 by 300 area
    // with foreWidth 32 and backWidth 0, the radius is 100 minus 16, which is 84.
    float radius = mainRadius - (backWidth < foreWidth ? foreWidth / 2 : backWidth / 2);
    RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

    // Draw the background behind it
    if (backWidth > 0f) {
      Path backPath = new Path();
      backPath.addOval(oval, Path.Direction.CW);
      canvas.drawPath(backPath, backPaint);
    }

    // Advance the arc by the time elapsed since the last frame
    long now = System.currentTimeMillis();
    // On the first frame there is no earlier timestamp, so the arc starts at startAngle without
    // jumping.
    if (lastUpdateTimeMs != 0)
    {
      // Compute degrees traveled
      currentAngleOffset += (((lastUpdateTimeMs - now) * degreesPerSecond) / 1000f);
    }
    // Canvas angle 0 points to three o'clock, so subtracting 90 makes startAngle 0 mean twelve
    // o'clock. The offset only decreases: 16 ms at 180 degrees per second adds -2.88, so the arc
    // turns counterclockwise.
    int clippedStartAngle = (int) ((startAngle - 90) + currentAngleOffset);

    // Draw the foreground arc
    Path foregroundPath = new Path();
    foregroundPath.addArc(oval, clippedStartAngle, arcDegrees);
    canvas.drawPath(foregroundPath, forePaint);

    // Keep for computation
    lastUpdateTimeMs = now;

    // Keep animating forever
    this.invalidate();
  }

  private void init(Context context) {
  }

  private void initFromAttrs(Context context, AttributeSet attrs) {
    // Essential preflight
    init(context);

    // Parse and validate atttributes
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.progressring);

    // Only the attributes actually set in the XML are visited, so the field defaults stay in place
    // for the rest.
    int indexCount = a.getIndexCount();

    Log.d(TAG, "indexCount=" + a.getIndexCount());
    Log.d(TAG, "length=" + a.length());

    for (int i = 0; i < indexCount; ++i) {
      int attrIndex = a.getIndex(i);
      Log.d(TAG, "attr[" + i + "]=" + attrIndex);

      if (attrIndex == R.styleable.progressring_backWidth) {
        // A plain float value is used as is, while any other value is read as a dimension and
        // converted to pixels.
        if (a.peekValue(attrIndex).type == TypedValue.TYPE_FLOAT) {
          backWidth = a.getFloat(attrIndex, backWidth);
        } else {
          backWidth = a.getDimension(attrIndex, backWidth);
        }
      } else if (attrIndex == R.styleable.progressring_foreWidth) {
        if (a.peekValue(attrIndex).type == TypedValue.TYPE_FLOAT) {
          foreWidth = a.getFloat(attrIndex, foreWidth);
        } else {
          foreWidth = a.getDimension(attrIndex, foreWidth);
        }
      } else if (attrIndex == R.styleable.progressring_startColor) {
        // The startColor, endColor and progress cases throw, so a layout that sets any of them
        // fails to inflate.
        throw new AssertionError("No startColor allowed for AnimatedRing, use color");
      } else if (attrIndex == R.styleable.progressring_endColor) {
        throw new AssertionError("No endColor allowed for AnimatedRing, use color");
      } else if (attrIndex == R.styleable.progressring_color) {
        color = a.getColor(attrIndex, color);
      } else if (attrIndex == R.styleable.progressring_progress) {
        throw new AssertionError("No progress allowed for AnimatedRing");
      } else if (attrIndex == R.styleable.progressring_startAngle) {
        startAngle = (int) a.getFloat(attrIndex, startAngle);
      } else if (attrIndex == R.styleable.progressring_arcDegrees) {
        arcDegrees = (int) a.getFloat(attrIndex, arcDegrees);
      } else if (attrIndex == R.styleable.progressring_degreesPerSecond) {
        degreesPerSecond = a.getFloat(attrIndex, degreesPerSecond);
      }
    }
    a.recycle();
  }

}
