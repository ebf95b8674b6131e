/*
 * Shows at most one state-driven window overlay at a time and hands off between overlays on
 * timers, alongside a separate set of raw views added straight to the window manager. switchState
 * maps a state to an overlay through overlayForState. showOverlay then animates the old overlay
 * out and posts delayed steps on a Handler. hideCurrentOverlay finally attaches the new overlay.
 * State -10 marks the manager as released: checkNotReleased then throws, and finalizeRelease
 * releases every overlay from getOverlays and detaches the raw views.
 */
package com.belvonex.controlcenter.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.Set;

@SuppressWarnings("unused")
public abstract class OverlayManager<CONTEXT_TYPE extends Context> {

	/**
	 * 0 is the initial idle state and -10 the released state; the base overlayForState maps both
	 * to no overlay.
	 */
	private int state = 0;
	private Overlay currentOverlay = null;
	/**
	 * True from showOverlay until hideCurrentOverlay completes the pending swap; the hide timer,
	 * the clear timer and onOverlayHidden can all reach that step, and this flag lets only the
	 * first one act.
	 */
	private boolean overlayShown = false;
	/**
	 * Outgoing overlays whose views are still in the window; they are detached by
	 * removeAllOverlays or onOverlayHidden.
	 */
	private Set<Overlay> attachedOverlays = null;
	private Set<View> rawViews = null;
	private boolean rawOverlaysVisible = true;
	protected final CONTEXT_TYPE context;
	private final WindowManager windowManager;
	private final Handler handler;

	public OverlayManager(CONTEXT_TYPE context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		attachedOverlays = new android.support.v4.util.ArraySet<>();
		rawViews = new android.support.v4.util.ArraySet<>();
		// Bound to the constructing thread's Looper, so the manager must be built on a Looper
		// thread, and all delayed steps run there.
		handler = new Handler();
	}

	private Runnable releaseRunnable = new Runnable() {
		@Override
		public void run() {
			finalizeRelease();
		}
	};

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideCurrentOverlay(true);
		}
	};

	private Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			removeAllOverlays();
		}
	};

	public final void switchState(int newState, boolean immediate) {

		// Repeating the current state without immediate only notifies onStateChanged; the released
		// check is left to that hook.
		if (!immediate && state == newState) {
			onStateChanged(newState);
			return;
		}

		checkNotReleased();
		state = newState;
		// A subclass keeps the current overlay across a state change by returning true from
		// isOverlayReusable; immediate switches always rebuild.
		if (!immediate && isOverlayReusable(currentOverlay)) {
			return;
		}
		Overlay newOverlay = overlayForState(newState);
		showOverlay(newOverlay, !immediate);
	}

	protected void onStateChanged(int newState) {
		checkNotReleased();
	}

	protected Overlay overlayForState(int state) {
		switch (state) {
			case -10:
			case 0:
				return null;
			default:
				throw new IllegalArgumentException("OverlayManager cannot assume state " + state);
		}
	}

	private void showOverlay(Overlay newOverlay, boolean animate) {
		// Finishes any swap still pending from an earlier call: outgoing views are detached and
		// the pending overlay is attached without animation, so earlier timed steps cannot act on
		// this handoff.
		removeAllOverlays();
		if (currentOverlay == newOverlay) {
			Log.w("OverlayManager", "show: showing view that is already shown! Skipping animations");
			animate = false;
		}
		Overlay oldOverlay = currentOverlay;
		currentOverlay = newOverlay;
		overlayShown = true;
		if (state == -10 && newOverlay != null) {
			Log.e("OverlayManager", "show: overlay is already releasing, should be called with null");
		}
		if (oldOverlay != null) {

			// The old overlay decides how long it stays. If getDurationFor returns 500,
			// hideRunnable attaches the new overlay with animation at 500 ms and clearRunnable
			// detaches the old one at 1500 ms. If it returns 3000, clearRunnable at 1500 ms does
			// both without animation and cancels the hide step.
			int hideDelay = 1500;
			if (currentOverlay != null) {
				hideDelay = oldOverlay.getDurationFor(currentOverlay.getClass());
				// non-positive durations fall back to the default delay
				hideDelay = hideDelay >= 1 ? hideDelay : 1500;
			}
			handler.postDelayed(hideRunnable, hideDelay);
			handler.postDelayed(clearRunnable, 1500L);
			// The old view stays in the window during its hide animation; tracking it here lets
			// the clear step or onOverlayHidden detach it.
			attachedOverlays.add(oldOverlay);
			oldOverlay.animateHide(animate);
		} else {
			onOverlayHidden(null, animate);
		}

	}

	/**
	 * Calling this with the outgoing overlay ends the handoff before the timers fire: its view is
	 * detached and the pending overlay is attached at once. Passing null only completes the
	 * pending swap.
	 */
	public void onOverlayHidden(Overlay hiddenOverlay, boolean animate) {
		if (hiddenOverlay == currentOverlay) {
			Log.e("OverlayManager", "onViewHidden: current view was hidden? Should be replaced by" +
					" null instead.");
		}
		if (hiddenOverlay != null) {
			try {
				attachedOverlays.remove(hiddenOverlay);
				windowManager.removeView(hiddenOverlay.getViewForOverlay());
			} catch (IllegalArgumentException e) {
				Log.e("OverlayManager", "onViewHidden: cannot detach the view: " + hiddenOverlay
						.getClass().getSimpleName());
			}
		}
		hideCurrentOverlay(animate);
	}

	/**
	 * Completes the pending swap once per showOverlay. It cancels the hide timer, then either
	 * finalizes a release or attaches the current overlay's view using that view's own layout
	 * params.
	 */
	private void hideCurrentOverlay(boolean animate) {
		if (overlayShown) {
			handler.removeCallbacks(hideRunnable);
			overlayShown = false;
			if (state == -10) {
				finalizeRelease();
			} else if (currentOverlay != null) {
				currentOverlay.animateShow(animate);
				View viewForOverlay = currentOverlay.getViewForOverlay();
				if (viewForOverlay != null) {
					// addView needs WindowManager.LayoutParams on the view, such as those set by
					// the apply*Layout methods.
					windowManager.addView(viewForOverlay, viewForOverlay.getLayoutParams());
				}
			}
		}
	}

	public void release() {
		checkNotReleased();
		state = -10;
		finalizeRelease();
	}

	/**
	 * The current overlay gets up to 1500 ms to animate out. Teardown then runs from the release
	 * timer, the hide or clear timer, or an onOverlayHidden call, and finalizeRelease cancels
	 * whichever timers remain.
	 */
	public void releaseDelayed() {
		checkNotReleased();
		state = -10;
		if (currentOverlay != null) {
			handler.postDelayed(releaseRunnable, 1500L);
			showOverlay(null, true);
		} else {
			Log.e("OverlayManager", "releaseLazy: no view to destroy, releasing instantly");
			finalizeRelease();
		}
	}

	private void finalizeRelease() {
		// Cancelling every timer first stops a later delayed step from touching overlays after
		// teardown.
		handler.removeCallbacks(releaseRunnable);
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(clearRunnable);
		for (Overlay overlay : getOverlays()) {
			overlay.release();
			try {
				windowManager.removeView(overlay.getViewForOverlay());
			} catch (IllegalArgumentException ignored) {
			}
		}
		for (View rawView : rawViews) {
			try {
				windowManager.removeView(rawView);
			} catch (IllegalArgumentException e) {
				Log.e("OverlayManager", "finalizeRelease: raw view was not properly removed " + rawView);
			}
		}

	}

	protected void checkNotReleased() {
		if (state == -10) {
			throw new IllegalStateException("OverlayManager was already released, create a new" +
					" instance to use.");
		}
	}

	protected boolean isOverlayReusable(Overlay overlay) {
		return false;
	}

	public void reattachOverlay(Overlay overlay) {
		View overlayView = overlay.getViewForOverlay();
		if (overlayView != null) {
			try {
				// The immediate variant completes the detach before the view is added back; a view
				// that was not attached is left out of the window rather than added.
				windowManager.removeViewImmediate(overlayView);
			} catch (IllegalArgumentException e) {
				Log.w("OverlayManager", "reattachOverlay: overlay was not attached, will not reattach.");
				return;
			}
			windowManager.addView(overlayView, overlayView.getLayoutParams());
		} else {
			Log.w("OverlayManager", "reattachOverlay: overlayView contained no View.");
		}
	}

	public Rect getScreenRect() {
		Rect screenRect = new Rect();
		windowManager.getDefaultDisplay().getRectSize(screenRect);
		return screenRect;
	}

	public void applyDefaultLayout(View view) {
		WindowManager.LayoutParams layoutParams;
		// A WRAP_CONTENT window anchored top-left. TYPE_APPLICATION_OVERLAY is the overlay type
		// apps must use from Android O, while older releases get TYPE_SYSTEM_ERROR, and
		// FLAG_NOT_FOCUSABLE leaves key input to the window below.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.START | Gravity.TOP;
		view.setLayoutParams(layoutParams);
	}

	public void applyFullScreenLayout(View view, boolean commit) {
		Rect screenRect = getScreenRect();
		WindowManager.LayoutParams layoutParams;
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				screenRect.left, screenRect.top,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		view.setLayoutParams(layoutParams);
		// Only a view that is itself the current overlay is updated live; other views keep these
		// params until they are next added.
		if (commit && view == currentOverlay) {
			updateViewLayout(view);
		}
	}

	public void applySoftInputLayout(View view, boolean commit) {
		WindowManager.LayoutParams layoutParams;
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
				PixelFormat.TRANSLUCENT);
		// The window is neither resized nor panned when the keyboard opens.
		layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
		view.setLayoutParams(layoutParams);
		if (commit && view == currentOverlay) {
			updateViewLayout(view);
		}
	}

	public CONTEXT_TYPE getContext() {
		return context;
	}

	public abstract Overlay[] getOverlays();

	private void removeAllOverlays() {
		handler.removeCallbacks(clearRunnable);
		for (Overlay overlay : attachedOverlays) {
			windowManager.removeView(overlay.getViewForOverlay());
		}
		attachedOverlays.clear();
		hideCurrentOverlay(false);
	}

	public void updateViewLayout(View view) {
		windowManager.updateViewLayout(view, view.getLayoutParams());
	}

	public void addRawOverlay(View view) {
		// Without the draw-over-apps permission the view is not recorded at all; only a toast is
		// shown.
		if (PermissionUtils.canDrawOverlays(getContext())) {
			if (rawViews.add(view)) {
				// While raw overlays are hidden the view is only recorded, and
				// setRawOverlaysVisible(true) attaches it later.
				if (rawOverlaysVisible) {
					windowManager.addView(view, view.getLayoutParams());
				}
			} else {
				Log.e("OverlayManager", "addRawOverlay: this view is already attached :" + view);
			}
		} else {
			Toast.makeText(context, "Please enable DRAW OVERLAY permission", Toast.LENGTH_LONG).show();
		}
	}

	public void removeRawOverlay(View view) {
		if (rawViews.contains(view)) {
			// A hidden raw view is not in the window, so it is only dropped from the set.
			if (rawOverlaysVisible) {
				try {
					windowManager.removeView(view);
				} catch (IllegalArgumentException e) {
					Log.e("OverlayManager", "removeRawOverlay: this view was already detached " + view);
				}
			}
			rawViews.remove(view);
		} else {
			Log.e("OverlayManager", "removeRawOverlay: this view was not added as raw overlay" +
					" " + view + " " + view.getTag());
		}
	}

	public void setRawOverlaysVisible(boolean visible) {
		// The early return stops a repeated call from adding views that are already attached a
		// second time.
		if (rawOverlaysVisible == visible) {
			Log.w("OverlayManager", "setRawOverlaysVisibile: raw overlays are already visible:" + visible);
			return;
		}
		rawOverlaysVisible = visible;
		if (!visible) {
			for (View rawView : rawViews) {
				try {
					windowManager.removeView(rawView);
				} catch (IllegalArgumentException e) {
					Log.e("OverlayManager", "setRawOverlaysVisible: raw view was not properly removed " + rawView);
				}
			}
		} else {
			for (View rawView : rawViews) {
				windowManager.addView(rawView, rawView.getLayoutParams());
			}
		}
	}

	public void onOverlayChanged(Overlay overlay, boolean immediate) {

	}
}
