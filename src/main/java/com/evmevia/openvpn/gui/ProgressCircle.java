/*
 * Draws a circular gauge in place of normal TextView text. The layers are a radial shadow, a grey
 * disc that darkens while pressed, a gradient outer ring with thin edge rings, a green progress
 * arc, the centred text and an optional icon. setRange and setProgress turn a value into the arc's
 * fraction of a full turn. startAnimation adds a spinning 45° arc: a Handler reruns a one-second
 * ValueAnimator until stopAnimation, or until progress reaches the end fraction. The view acts as
 * its own click listener, forwarding to the caller's listener and toggling mbChecked. Sizes are
 * given in millimetres and converted to pixels, so strokes keep their physical size.
 */
package com.evmevia.openvpn.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class ProgressCircle extends TextView implements View.OnClickListener{
		
	private final RectF mOval = new RectF();
	
	private float mSweepFraction = 0;
	private float mIndeterminateSweepFraction = 0;
    /**
     * The arc starts at -90°, which is 12 o'clock, because canvas angles start at 3 o'clock and
     * run clockwise.
     */
    private int startAngle = 90;
    /**
     * Degrees trimmed from the start of a partial arc so its round cap does not touch the start
     * point.
     */
    private int angleGap = 4;
    public boolean mbChecked=false;
    private boolean mbAnimation = false;
    
    /**
     * The fraction the spinner animates to, and the progress fraction at which setProgress stops
     * the spinner.
     */
    float mEndFraction = 1;
    
    Paint progressPaint = new Paint();
    Paint ringPaint = new Paint();
    Paint indeterminatePaint = new Paint();
    Paint bgrPaint = new Paint();
    Paint shadowPaint = new Paint();
    TextPaint textPaint = new TextPaint();
    
    private Bitmap icon;
    
    private float pxof1mm = 1;
    
    float min = 0;
    float max = 100;
    
    
    private int mInterval = 1000; // animation period in ms
    private Handler mIndeterminateHandler = null;
	
	public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // super is called directly because the overridden setOnClickListener only stores the
        // caller's listener for onClick to forward.
        super.setOnClickListener(this);
        mIndeterminateHandler = new Handler();
        
        pxof1mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        
        bgrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.argb(255, 0, 0, 0));
        shadowPaint.setStrokeWidth(1);
        shadowPaint.setAntiAlias(true);
        
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.argb(255, 50, 50, 50));
        ringPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        
        progressPaint.setColor(Color.argb(255, 29, 158, 73));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setDither(true);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);
        
        indeterminatePaint.setColor(Color.argb(100, 29, 158, 73));
        indeterminatePaint.setStyle(Paint.Style.STROKE);
        indeterminatePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        indeterminatePaint.setAntiAlias(true);
        
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The initial text colour and size are copied here, because onDraw paints the text with
        // textPaint and not through TextView.
        textPaint.setColor(getCurrentTextColor());
        // this can be any size bigger 0
        textPaint.setTextSize(getTextSize());
    }
	
	public void setRange(float min, float max)
	{
		this.min = min;
		this.max = max;
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	// onMeasure makes the view square, so width alone gives the centre and the sizes.
    	float x = getWidth() / 2;
        float y = getWidth() / 2;
        float initRadius = getWidth();
        
        //drawRing
        float radius =  getWidth()-1.5f*pxof1mm;
        float ringWidth = 2.6f*pxof1mm;
        float progressWidth = 1.6f*pxof1mm;
        float bgrRadius = (radius - ringWidth) / 2;
        
        RadialGradient shadowGrr = new RadialGradient(x, y, initRadius/2+10, Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);
        shadowPaint.setShader(shadowGrr);
        // The shadow gradient fades to transparent at radius width/2+10, a little past the drawn
        // circle of width/2.
        canvas.drawCircle(x, y, initRadius/2, shadowPaint);
    	
        if(!pressed)
        	bgrPaint.setColor(Color.argb(255, 200, 200, 200));
    	else
    		bgrPaint.setColor(Color.argb(255, 160, 160, 160));
        canvas.drawCircle(x, y, bgrRadius - ringWidth / 2,  bgrPaint);
        
        RadialGradient ringGrr = new RadialGradient(x, y, radius/2, Color.argb(255, 0, 0, 0), Color.argb(255, 192, 188, 173), Shader.TileMode.CLAMP);
        ringPaint.setColor(Color.argb(255, 192, 188, 173));
    	ringPaint.setStrokeWidth(ringWidth);
    	ringPaint.setShader(ringGrr);
        //outerRing
        canvas.drawCircle(x, y, bgrRadius,  ringPaint);
        
        //innerRing
        ringPaint.setColor(Color.argb(70, 100, 100, 100));
    	ringPaint.setStrokeWidth(0.3f*pxof1mm);
    	ringPaint.setShader(null);
    	// This thin ring sits on the inner edge of the outer ring's stroke. The next one, at
    	// radius/2, sits on its outer edge.
    	canvas.drawCircle(x, y, bgrRadius - ringWidth / 2,  ringPaint);
    	
    	ringPaint.setColor(Color.argb(70, 100, 100, 100));
    	ringPaint.setStrokeWidth(0.3f*pxof1mm);
    	ringPaint.setShader(null);
    	canvas.drawCircle(x, y, radius/2,  ringPaint);
    	
    	
    	if(mbAnimation)
    	{
			indeterminatePaint.setColor(Color.argb(100, 29, 158, 73));
			indeterminatePaint.setStrokeWidth(progressWidth);
			// A fixed 45° arc whose start goes from the top once around as the animated fraction
			// runs from 0 to 1.
			canvas.drawArc(mOval, mIndeterminateSweepFraction*360-90, 45, false, indeterminatePaint);
		}
		
        progressPaint.setStrokeWidth(progressWidth);
        float margin = 0.0f;
        // At 0 or a full turn the gap is dropped, so an empty gauge draws nothing and a full one
        // closes into a complete circle.
        if (mSweepFraction != 1 && mSweepFraction != 0) {
            margin = angleGap;
        }
        mOval.set(x - bgrRadius, y - bgrRadius, x + bgrRadius, y + bgrRadius);
        // Example at 0.2: the arc starts at -86° and sweeps 68°.
        canvas.drawArc(mOval, -startAngle + margin, mSweepFraction*360 - margin, false,
        		progressPaint);
        
        
        drawText(canvas, textPaint, getText().toString());
        if(icon!=null)
        {
        	Rect srcRect = new Rect();
        	srcRect.set(0, 0, icon.getWidth(), icon.getHeight());
        	
        	Rect destRect = new Rect();
        	// The icon is a square bgrRadius/2 wide, centred horizontally, with its bottom at the
        	// centre line so it sits above the text. At bgrRadius 129.5 and centre 150 this gives
        	// (117,85)–(181,149).
        	int centerX = (int) (x - bgrRadius/4);
        	int centerY = (int) (y - bgrRadius/2);
        	int iconSize = (int)(bgrRadius)/2;
        	destRect.set(centerX, centerY, centerX+iconSize, centerY+iconSize);
        	canvas.drawBitmap(icon, srcRect, destRect, null);
        }
    }
    
    boolean pressed = false;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    if(isEnabled())
	    {
		    switch(event.getAction())
		    {
		        case MotionEvent.ACTION_DOWN:
		        	pressed = true;
		        	invalidate();
		        	break;
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:
		            pressed = false;
		            invalidate();
		            break;
		    }
	    }
        // Returning super's result keeps the normal click handling, so onClick still fires after
        // ACTION_UP.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    private void drawText(Canvas canvas, Paint paint, String text) {
        
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = canvas.getWidth() / 2 - bounds.width() / 2;
        // The baseline is set half the text height below the centre, so the glyphs sit vertically
        // centred.
        int y = canvas.getHeight() / 2 + bounds.height() / 2;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void setTextColor(int color) {
        // This changes only the gauge text paint. TextView's own text colour is left untouched and
        // is not drawn.
        textPaint.setColor(color);
    }
    
    public void setBitmap(Bitmap b)
    {
    	icon = b;
    	invalidate();
    }
    
    /**
     * The value is clamped to [min, max], then stored as a 0–1 fraction. Example: 20 of 0–100
     * gives 0.2, which is 72°.
     */
    public void setProgress(float value)
    {
    	if (value > max)
    		value = max;
    	
    	if (value < min)
    		value = min;
    	
    	mSweepFraction = value/(max - min);
    	
    	// Reaching the end fraction, a full turn, stops a running spinner.
    	if(mSweepFraction == mEndFraction)
    	{
    		if(isAnimation())
    			stopAnimation();
    	}
    	
    	invalidate();
    }
	
	public void startAnimation()
	{
		mbAnimation = true;
		// Runs the first cycle at once. The runnable then reposts itself every mInterval ms.
		indeterminatPrg.run();
	}
	
	public void stopAnimation()
	{
		// Removing the pending repost ends the cycle. An animator already running still updates
		// the fraction, but the arc is no longer drawn because mbAnimation is false.
		mIndeterminateHandler.removeCallbacks(indeterminatPrg);
		mbAnimation = false;
		invalidate();
	}
	
	public boolean isAnimation()
	{
		return mbAnimation;
	}
    Runnable indeterminatPrg = new Runnable()
    {
        @Override 
        public void run() {

            startAnimationProgress();
            mIndeterminateHandler.postDelayed(indeterminatPrg, mInterval);
        }
};
	
	public void startAnimationProgress()
	{
		// Each cycle animates the spinner fraction from 0 to mEndFraction over exactly one repost
		// interval with ease-in-out timing, redrawing on each frame.
		ValueAnimator animator = ValueAnimator.ofFloat(0, mEndFraction);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                mIndeterminateSweepFraction = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(mInterval);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
	}

	
	View.OnClickListener _wrappedOnClickListener;
	
	@Override
	public void onClick(View v)
	{
		// When the view is enabled, the caller's listener runs first and the checked flag flips
		// after it. A disabled view ignores the click.
		if(isEnabled())
		{
			if (_wrappedOnClickListener != null)
				_wrappedOnClickListener.onClick(v);
			
			mbChecked=!mbChecked;
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l)
	{
	    _wrappedOnClickListener = l;
	}
}
