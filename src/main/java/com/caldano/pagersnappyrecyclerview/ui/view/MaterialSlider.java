package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.gc.materialdesign.utils.Utils;
import com.gc.materialdesign.views.CustomView;
import com.nspace.launcher.os12.R;

public class MaterialSlider extends CustomView {

	private int activeColor = Color.parseColor("#ffffff");
	private int max = 100; 
	private int min = 0; 
	private int value;
	private Paint paint;
	private Paint circlePaint;
	private OnValueChangedListener valueListener;
	private Thumb thumb;
	private boolean laidOut = false, dragging = false;
	private boolean showNumberIndicator = false;
	private Canvas trackCanvas;
	private Bitmap trackBitmap;
	private PorterDuffXfermode clearXfermode;
	
	
	public MaterialSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setAttributes(attrs);
		
	}


	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public OnValueChangedListener getOnValueChangedListener() {
		return valueListener;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.valueListener = listener;
	}

	public int getValue() {
		return value;
	}

	public void setValue(final int newValue) {
		if (!laidOut) 
			post(new Runnable() {
				@Override
				public void run() {
					setValue(newValue);				
				}
			});
		else {
			float unit = (thumb.endX - thumb.startX)/(float)(max-min);						
			value = newValue;				
			float x = (float)(value-min)*unit + getHeight()/2 - thumb.getWidth()/2; 
			ViewHelper.setX(thumb, x);
			thumb.updateThumbColor();
		}		
	}

	@Override
	public void invalidate() {
		thumb.invalidate();
		super.invalidate();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	isLastTouch = true;
		if (isEnabled()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getX() > getWidth() || event.getX() < 0) {
					dragging = false;
					isLastTouch = false;
				}
				else {
					dragging = true;
					float unit = (thumb.endX - thumb.startX)/(float)(max-min);
					int value = 0;
					if (event.getX() > thumb.endX) {
						value = max;
					}
					else if (event.getX() < thumb.startX) {
						value = min;
					}
					else {
						value = min + (int)((event.getX() - thumb.startX)/unit);
					}					
					if (this.value != value) {
						this.value = value;
						if (valueListener != null) valueListener.onValueChanged(value);
					}
					float x = event.getX();
					if (x < thumb.startX) x = thumb.startX;
					if (x > thumb.endX) x = thumb.endX;
					ViewHelper.setX(thumb, x);
					thumb.updateThumbColor();
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				isLastTouch = false;
				dragging = false;
			}
		}
		return true;
    }

	@Override
	public void setBackgroundColor(int color) {
		this.activeColor = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		
		if (!laidOut) updateThumbPosition();
        if (value == min) {
	        if (trackBitmap == null) {
				trackBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
	        }
	        
	        if (paint == null) {
	        	paint = new Paint();	        	
	    	}
	        if (trackCanvas == null) trackCanvas = new Canvas(trackBitmap);
	        paint.setColor(Color.parseColor("#000000"));
	        paint.setStrokeWidth(Utils.dpToPx(1.5f, getResources()));
	        trackCanvas.drawLine(getHeight()/2, getHeight()/2, getWidth() - getHeight()/2, getHeight()/2, paint);
	        
	        if (circlePaint == null) circlePaint = new Paint();
	        circlePaint.setColor(Color.WHITE);
	        if (clearXfermode == null) clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	        circlePaint.setXfermode(clearXfermode);
	        trackCanvas.drawCircle(ViewHelper.getX(thumb) + thumb.getWidth()/2, ViewHelper.getY(thumb) + thumb.getHeight()/2, thumb.getWidth()/2, circlePaint);
            canvas.drawBitmap(trackBitmap, 0, 0, paint);
            
        } else {
        	if (paint == null) paint = new Paint();
        	paint.setColor(Color.parseColor("#000000"));
        	paint.setStrokeWidth(Utils.dpToPx(1.5f, getResources()));
            canvas.drawLine(getHeight() / 2,getHeight() / 2,getWidth() - getHeight() / 2,getHeight() / 2, paint);

            paint.setColor(activeColor);
            float unit = (thumb.endX - thumb.startX) / (float) (max - min);
            float x = (float) (value - min) * unit;
            canvas.drawLine(getHeight() / 2, getHeight() / 2, x + getHeight() / 2, getHeight() / 2, paint);
        }
						
		//Draw the ripple
		if (dragging && !this.showNumberIndicator) {
			paint.setColor(activeColor);
			paint.setAntiAlias(true);
			canvas.drawCircle(ViewHelper.getX(thumb) + thumb.getWidth()/2, getHeight()/2, getHeight()/3, paint);
		}
		
		
		
		//Update loop
		invalidate();
	}
	
	protected void setAttributes(AttributeSet attrs) {
		setBackgroundResource(R.drawable.background_transparent);
		setMinimumHeight(Utils.dpToPx(48f, getResources()));
		setMinimumWidth(Utils.dpToPx(80f, getResources()));
		
        int newColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
        if (newColor != -1)
            setBackgroundColor(getResources().getColor(newColor));
        else {
            newColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", -1);
            if (newColor != -1)
                setBackgroundColor(newColor);
        }
        showNumberIndicator = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "showNumberIndicator", false);
        
        min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "min", 0);
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "max", 100);
        value = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "value", min);
        
        thumb = new Thumb(getContext());  
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(15f, getResources()), Utils.dpToPx(15f, getResources()));
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        thumb.setLayoutParams(params);
        addView(thumb);
	}
	
	private void updateThumbPosition() {
		ViewHelper.setX(thumb, getHeight()/2 - thumb.getWidth()/2);
		thumb.startX = ViewHelper.getX(thumb);
		thumb.endX = getWidth() - getHeight()/2 - thumb.getWidth()/2;
		thumb.centerX = getWidth()/2 - thumb.getWidth()/2;
		laidOut = true;
	}
	
	public interface OnValueChangedListener {
		void onValueChanged(int value);
	}
	
	class Thumb extends View {
		
		float startX, endX, centerX;       
		
		public Thumb(Context context) {
			super(context);	
			setBackgroundResource(R.drawable.background_switch_ball_uncheck);
		}
		
		public void updateThumbColor() {
			if (value != min) {
				setBackgroundResource(R.drawable.background_checkbox);
				
				GradientDrawable shape = (GradientDrawable)((LayerDrawable)getBackground()).findDrawableByLayerId(R.id.shape_bacground);			
				shape.setColor(activeColor);
			}
			else 
				setBackgroundResource(R.drawable.background_switch_ball_uncheck);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (trackBitmap != null) {
			trackBitmap.recycle();
			trackBitmap = null;
			trackCanvas = null;
		}
	}

}
