/*
 * A root layout that, at the start of each touch gesture, asks its hosting launcher activity to
 * hide the system UI again when that activity has requested it. The touch itself is still handled
 * as RelativeLayout normally would.
 */
package com.caldano.pagersnappyrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MainRelativeLayout extends RelativeLayout {

	final MainLauncherActivity activity;
	public MainRelativeLayout(Context context) {
		this(context, null);
	}

	public MainRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MainRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only a MainLauncherActivity context gets the hide behaviour. Any other context leaves
		// activity null, and touches pass through unchanged.
		if(getContext() instanceof MainLauncherActivity){
	        this.activity = (MainLauncherActivity)getContext();
		}else{
			activity = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Checking ACTION_DOWN reacts once per gesture. Returning the super result means this
		// layout never takes the touch away from its children.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && activity != null && activity.isHideRequested()) {
			activity.hideSystemUi();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
