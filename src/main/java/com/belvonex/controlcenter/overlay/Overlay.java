package com.belvonex.controlcenter.overlay;

import android.view.View;

public interface Overlay {
	public void release();
	public void animateShow(boolean immmediate);
	public void animateHide(boolean immmediate);
	//returns time overlay should be visible
	int getDurationFor(Class<? extends Overlay> newOverlayClass);
	public View getViewForOverlay();
}
