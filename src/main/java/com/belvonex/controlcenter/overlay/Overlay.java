/*
 * Contract an overlay manager drives: show and hide animations, the window view, release, and
 * display time.
 */
package com.belvonex.controlcenter.overlay;

import android.view.View;

public interface Overlay {
	public void release();
	public void animateShow(boolean animate);
	public void animateHide(boolean animate);
	//returns time overlay should be visible
	int getDurationFor(Class<? extends Overlay> newOverlayClass);
	public View getViewForOverlay();
}
