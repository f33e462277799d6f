/*
 * Draws a circular step-progress ring: a background circle, centred text with a top label, the
 * current step count and a goal line, and an arc whose sweep is the count divided by the target.
 * Settings come from XML attributes read once in the constructor. setTargetStep and setStepNum
 * replace the two strings that onDraw parses on every draw. One Paint is reused for the ring, the
 * count text and the arc, so onDraw reconfigures it between stages in a fixed order.
 */
package com.brasavel.widget.progressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.utils.StringUtil;

public class RoundProgressBar extends View {

    private Paint paint;
    private Paint paint_top;
    private Paint paint_bottom;
    /**
     * Used only for the dot drawn when progress is zero.
     */
    private Paint paint_zero;
    private int roundColor;
    private int roundProgressColor;
    private int prTextColor;
    private float prTextSize;
    private float roundWidth;
    private boolean textIsDisplayable;
    private int textTopColor;
    private int textBottomColor;
    private float textTopSize;
    private float textBottomSize;
    /**
     * Kept as text and parsed to a number in each onDraw; it is null when the XML attribute is
     * absent.
     */
    private String textStepTarget;
    private String textStepNum;
    private String textTop;
    /**
     * STROKE draws a thin arc and the text; FILL draws a pie wedge and no text.
     */
    private int style;
    
    public static final int STROKE = 0;
    public static final int FILL = 1;
    
    /**
     * The one-argument form passes null attributes, so every setting falls back to the defaults
     * given below.
     */
    public RoundProgressBar(Context context){
        this(context, null);
    }
    
    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        // The round cap gives the progress arc rounded ends; only this paint has it.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint_top = new Paint();
        paint_bottom = new Paint();
        paint_zero = new Paint();
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, getResources().getColor(R.color.coolPai_color));
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, getResources().getColor(R.color.white));
        prTextColor = mTypedArray.getColor(R.styleable.RoundProgressBar_prTextColor, Color.GREEN);
        // getDimension returns pixels, so these fallback sizes are raw pixels, not dp.
        prTextSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_prTextSize, 15);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 20);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        textTopColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textTopColor, Color.GREEN);
        textBottomColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textBottomColor, Color.GREEN);
        textTopSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textTopSize, 15);
        textBottomSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textBottomSize, 15);
        textStepTarget = mTypedArray.getString(R.styleable.RoundProgressBar_textStepTarget);
        // A missing count or top line is drawn as empty text.
        textStepNum = mTypedArray.hasValue(R.styleable.RoundProgressBar_textStepNum)
                ? mTypedArray.getString(R.styleable.RoundProgressBar_textStepNum) : "";
        textTop = mTypedArray.hasValue(R.styleable.RoundProgressBar_textTop)
                ? mTypedArray.getString(R.styleable.RoundProgressBar_textTop) : "";
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_roundStyle, STROKE);
        
        // Must follow every read from the array, since a recycled array can no longer be used.
        mTypedArray.recycle();
        
    }


    @Override
    protected void onDraw(Canvas canvas){

        super.onDraw(canvas);
        
        // Only the width is read, so the ring is centred at (width/2, width/2).
        int centre = getWidth()/2;
        // Insets the stroke so its outer edge meets the view edge; for example, width 200 and
        // roundWidth 20 give centre 100 and radius 90, so the stroke spans 80 to 100.
        int radius = (int) (centre - roundWidth/2);
        
        paint.setColor(roundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true); 
        canvas.drawCircle(centre, centre, radius, paint); 
        
        paint_zero.setColor(roundProgressColor);
        paint_zero.setStyle(Paint.Style.FILL);
        paint_zero.setStrokeWidth(roundWidth);
        paint_zero.setAntiAlias(true); 
        
        // Reconfigures the shared paint for the count text; this must come before the measureText
        // call below, which depends on the text size.
        paint.setStrokeWidth(0);
        paint.setColor(prTextColor);
        paint.setTextSize(prTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        paint_top.setColor(textTopColor);
        paint_top.setTextSize(textTopSize);
        paint_top.setTypeface(Typeface.DEFAULT_BOLD);
        paint_bottom.setColor(textBottomColor);
        paint_bottom.setTextSize(textBottomSize);
        paint_bottom.setTypeface(Typeface.DEFAULT_BOLD);
        
        // For example, 2500 steps of a 10000 target gives 0.25, which sweeps 90 degrees. A count or
        // target that is missing or not a number gives no progress.
        double target = StringUtil.toDouble(textStepTarget, 0);
        float percent = target > 0 ? (float) (StringUtil.toDouble(textStepNum, 0) / target) : 0;
        // Widths are measured so each line can be centred by starting it half its width left of
        // centre.
        float textWidth = paint.measureText(textStepNum);
        float textTopWidth = paint_top.measureText(textTop);
        float textTargetWidth = paint_bottom.measureText(getResources().getString(R.string.goal) + textStepTarget);
        
        if(textIsDisplayable && style == STROKE ){
            // Baselines are stacked around the centre: top label at centre - prTextSize/2, count
            // at centre + prTextSize/2, goal line at centre + prTextSize.
            canvas.drawText(textTop , centre - textTopWidth / 2, centre - prTextSize/2, paint_top); 
            canvas.drawText(textStepNum , centre - textWidth / 2, centre + prTextSize/2, paint); 
            if(!StringUtil.isEmpty(textStepTarget)){
                canvas.drawText(getResources().getString(R.string.goal) + textStepTarget , centre - textTargetWidth / 2, centre + prTextSize, paint_bottom); 
            }
         }
        
        // The arc is 4 pixels thinner than the background ring, so a band of ring colour shows on
        // each side of it.
        paint.setStrokeWidth(roundWidth - 4); 
        paint.setColor(roundProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        
        switch(style){
		   case STROKE:
		    {
		           paint.setStyle(Paint.Style.STROKE);
		           // A start angle of -90 puts the arc's start at 12 o'clock, and a positive sweep
		           // runs clockwise.
		           canvas.drawArc(oval, -90, 360 *  percent , false, paint);  
		           break;
		    }
		   case FILL:
		    {
		           paint.setStyle(Paint.Style.FILL_AND_STROKE);
		           if(percent != 0){
		        	   // useCenter draws a pie wedge, and only when percent is non-zero.
		        	   canvas.drawArc(oval, -90, 360 *  percent , true, paint);  
		           }
		           break;
		    }
        }
        
        
        // No progress yet: draw a single dot at the top of the ring
        if(percent == 0){
            // The dot sits at the top of the ring, centred in the band at y = roundWidth/2. Its
            // diameter, roundWidth - 4, matches the arc's stroke width, so it looks like the start
            // of an arc.
            canvas.drawCircle(centre, roundWidth / 2, (roundWidth - 4)/2, paint_zero);  
        }
    }
    
    /**
     * A null or empty value is ignored and the previous target is kept. The new value shows on the
     * next draw.
     */
    public void setTargetStep(String target){
    	if(target != null && !target.equals("")){
    		textStepTarget = target;
    	}
    }
    
    /**
     * A null or empty value is ignored and the previous count is kept.
     */
    public void setStepNum(String num){
    	if(num != null && !num.equals("")){
    		textStepNum = num;
    	}
    }
    
    public int getCricleColor() {
        return roundColor;
    }

    /**
     * Sets the background ring colour used by the next onDraw.
     */
    public void setCricleColor(int cricleColor) {
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    /**
     * Sets the colour of both the progress arc and the zero-progress dot, since onDraw reads it
     * for each.
     */
    public void setCricleProgressColor(int cricleProgressColor) {
        this.roundProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return prTextColor;
    }

    public void setTextColor(int textColor) {
        this.prTextColor = textColor;
    }

    public float getTextSize() {
        return prTextSize;
    }

    /**
     * Besides the count's font size, this value sets the vertical spacing of all three text lines.
     */
    public void setTextSize(float textSize) {
        this.prTextSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    /**
     * Changes the ring thickness, the radius inset, the arc width and the dot size, since onDraw
     * derives all of them from this value.
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
