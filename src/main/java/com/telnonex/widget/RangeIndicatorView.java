package com.telnonex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.valvator.applications.chronometer.R;

/**
 * Draws the start value at the left, the end value at the right, an optional centered label, and
 * below them a horizontal bar shaded from startColor to endColor.
 */
public final class RangeIndicatorView extends View
{
  // Members variables to hold attrs
  private int     startColor = Color.RED;
  private int     endColor = Color.GREEN;
  /**
   * Shown as given, never parsed as a number; the same holds for endValue.
   */
  private String  startValue = "0.00";
  private String  endValue = "10.0";
  private float   barThickness = 3.0f;
  private int     textColor = Color.BLACK;
  private float   textSize = 16.0f;
  private float   padding = 10.0f;
  private String  label = null;
  
  // Width from the last measure pass
  private int width;
  
  // Paint to draw the text and line(s)
  private final Paint textPaint = new Paint();
  private final Paint linePaint = new Paint();
  
  // Default
  public RangeIndicatorView(Context context)
  {
    super(context);
  }
  
  // XML inflated (w/ attrs)
  public RangeIndicatorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    // Handle standard XML set attrs
    initFromAttrs(context, attrs);
  }
  
  // XML inflated (w/ attrs+style)
  public RangeIndicatorView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    // Handle standard XML set attrs
    initFromAttrs(context, attrs);
  }
  
  // Map from modified XML to Java members
  private void initFromAttrs(final Context context, final AttributeSet attrs)
  {
    // Get our customized attrs
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeIndicatorView);
    
    // Handle them all
    this.startColor = a.getColor(R.styleable.RangeIndicatorView_startColor, startColor);
    this.endColor = a.getColor(R.styleable.RangeIndicatorView_endColor, endColor);
    String str = a.getString(R.styleable.RangeIndicatorView_startValue);
    if (str != null)
    {
      this.startValue = str;
    }
    str = a.getString(R.styleable.RangeIndicatorView_endValue);
    if (str != null)
    {
      this.endValue = str;
    }
    this.barThickness = a.getDimension(R.styleable.RangeIndicatorView_barThickness, barThickness);
    this.textColor = a.getColor(R.styleable.RangeIndicatorView_textColor, textColor);
    this.textSize = a.getDimension(R.styleable.RangeIndicatorView_textSize, textSize);
    this.padding = a.getDimension(R.styleable.RangeIndicatorView_padding, padding);
    
    // Show a placeholder label in the layout editor
    if (isInEditMode())
    {
      label = "Range";
    }
  }

  /* (non-Javadoc)
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    // Draw the text above the line
    textPaint.setColor(textColor);
    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.LEFT);
    // The text baseline sits at y = textSize, so the text fills roughly the top textSize pixels
    // and the bar goes below it.
    canvas.drawText(startValue, 0.0f, textSize, textPaint);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    // Right alignment puts the end of the text at x = width, flush with the right edge of the
    // view.
    canvas.drawText(endValue, width, textSize, textPaint);
    
    // Optional label
    if (label != null)
    {
      // Draw the label centered
      textPaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(label, width / 2, textSize, textPaint);
    }
    
    // TODO: save/restore
    linePaint.setStrokeWidth(barThickness);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    // The bar's center line sits at textSize + padding; with the defaults that is 16 + 10 = 26.
    canvas.drawLine(0, textSize + padding, width, textSize + padding, linePaint);
  }
  
  // Build color gradient for line
  private void buildGradient()
  {
    // The gradient runs from x = 0 to the measured width, so it has to be rebuilt whenever the
    // width changes; CLAMP holds the end colors beyond that span.
    LinearGradient shadowGradient = new LinearGradient(
        0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP);
    linePaint.setShader(shadowGradient);
  }
  
  // Set all the things in one-shot
  public void setRange(String startRange, int fromColor, String endRange, int toColor)
  {
    // Update
    this.startColor = fromColor;
    this.endColor = toColor;
    this.startValue = startRange;
    this.endValue = endRange;
    
    // Color it and show it
    buildGradient();
    // postInvalidate lets setRange be called from a thread other than the UI thread.
    postInvalidate();
  }
  
  public void setLabel(String label)
  {
    this.label = label;
    postInvalidate();
  }
  
  /* (non-Javadoc)
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
      // Only the size part of the spec is kept; the bar and the text positions span this full
      // width.
      width = MeasureSpec.getSize(widthMeasureSpec);
      
      // Set view height by text/bar+padding
      super.setMeasuredDimension(width,
          Math.round(textSize + padding + barThickness + 0.5f));
    
      // Rebuild the gradient for the new width
      buildGradient();
  }
}
