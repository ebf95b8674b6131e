/*
 * Gives a notification row horizontal swipe behaviour. onTouch passes down, move and up events to
 * startSwipe, moveSwipe and endSwipe, which share the touch-down position, start offset, swiping
 * flag and velocity tracker. startSwipe must run first, and endSwipe resets that state. Dragging
 * left reveals a button strip that is inflated on first touch and stays attached to the content's
 * right edge. Dragging right opens the notification when it has a content intent. A press held
 * without swiping shows the pressed state and then fires a long click.
 */
package com.belvonex.controlcenter.service.items;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.views.LinearLayoutExt;

public abstract class SwipeNotificationViewHolder<T extends NotificationItem> extends ViewHolderBase<T> implements
															  View.OnClickListener,
															  View.OnLongClickListener,
															  View.OnTouchListener,
															  LinearLayoutExt.OnConfigChangeListener
{
	/**
	 * -1 in downX and downY means no gesture is in progress. startTranslationX is the content
	 * offset at touch down, so a drag continues from an already open position.
	 */
	private float downX = -1, startTranslationX = 0;
	private float downY = -1;
	/**
	 * Slot 0 holds the show-press task and slot 1 the long-press task; both are created once and
	 * reused.
	 */
	private final Runnable[] pendingRunnables = new Runnable[2];
	private boolean swiping = false;
	LinearLayoutExt swipeButtons;

	/**
	 * Finger travel in pixels that decides between a horizontal swipe and a vertical scroll.
	 */
	private final float swipeThreshold;
	private VelocityTracker velocityTracker;
	boolean hasContentIntent = false;

	boolean swipeOpenAllowed = true;

	/**
	 * Zero means not yet measured. The getters measure lazily, and startSwipe and onConfigChanged
	 * reset the caches to zero.
	 */
	private int cachedContentWidth = 0;
	private int cachedButtonsWidth = 0;
	final ViewGroup contentView;

	SwipeNotificationViewHolder(NotificationsAdapter adapter, View view)
	{
		super(adapter, view);
		contentView = view.findViewById(R.id.layVHNotificationContent);
		swipeThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.notification_swipe_threshold);

		// Touch and long-click listeners are attached only when an adapter is supplied.
		if(adapter != null)
		{
			view.setOnLongClickListener(this);
			view.setOnTouchListener(this);
		}
	}

	@Override
	void bind(T notification)
	{
		refreshBinding(notification);
	}

	@Override
	void recycle()
	{
		settleSwipe(false);
		cancelLongPress();
	}

	LinearLayoutExt inflateSwipeButtons()
	{
		return (LinearLayoutExt) LayoutInflater.from(getContext()).inflate(R.layout.vh_notification_swipe_buttons, (ViewGroup) itemView, false);
	}

	private boolean startSwipe(MotionEvent event)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			contentView.drawableHotspotChanged(event.getX() - contentView.getTranslationX(), event.getY());

		// The long press is scheduled first and is cancelled once a swipe or vertical move begins.
		scheduleLongPress();

		// After the first inflation the strip is kept and only made visible again.
		if (swipeButtons == null)
		{
			swipeButtons = inflateSwipeButtons();
			((ViewGroup) itemView).addView(swipeButtons);

			for (int i = 0; i < swipeButtons.getChildCount(); i++)
				swipeButtons.getChildAt(i).setOnClickListener(this);

			swipeButtons.setOnConfigChangeListener(this);
		}
		else swipeButtons.setVisibility(View.VISIBLE);

		updateButtonStyle();

		cachedButtonsWidth = 0;
		cachedContentWidth = 0;

		// Places the buttons flush against the content's right edge at its current offset.
		swipeButtons.setTranslationX(getContentWidth() + contentView.getTranslationX());

		startTranslationX = contentView.getTranslationX();
		downX = event.getX();
		downY = event.getY();
		velocityTracker = VelocityTracker.obtain();

		return true;
	}

	private boolean moveSwipe(MotionEvent event)
	{
		adapter.redraw();
		// Once swiping, the content follows the finger through dampenOffset and the buttons move
		// with it.
		if (swiping && downX > -1 && downY > -1)
		{
			velocityTracker.addMovement(event);
			float offset = dampenOffset(startTranslationX + event.getX() - downX);
			contentView.setTranslationX(offset);
			swipeButtons.setTranslationX(offset + getContentWidth());
			return true;
		}

		// The gesture already ended, for example after a long press, so further moves are ignored.
		if (downX == -1)
			return false;

		// Whichever axis reaches the threshold first wins. Horizontal travel starts the swipe,
		// stops the parent from intercepting and cancels the long press.
		if (Math.abs(downX - event.getX()) >= swipeThreshold)
		{
			swiping = true;
			if (velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();

			itemView.getParent().requestDisallowInterceptTouchEvent(true);

			cancelLongPress();

			return true;
		}
		else if (Math.abs(downY - event.getY()) >= swipeThreshold)
		{
			// Vertical travel ends the gesture, and returning false lets the parent scroll.
			endSwipe(event);
			return false;
		}

		return true;
	}

	/**
	 * Example without a content intent: offset 100 becomes 3·√100 = 30. With buttons 200 wide,
	 * offset -300 exceeds them by 100 and becomes -200 - 30 = -230.
	 */
	private float dampenOffset(float offset)
	{
		// dampen the offset if right swiping on general notifications
		if (!hasContentIntent && offset > 0)
			return (float) (3d * Math.sqrt(offset));

		// dampen the offset if we're reaching the end of buttons
		if (offset < -getButtonsWidth())
		{
			float dampenThis = Math.abs(offset + getButtonsWidth());

			return (float) (-getButtonsWidth() - 3d * Math.sqrt(dampenThis));
		}

		return offset;
	}

	private int getContentWidth()
	{
		if (cachedContentWidth == 0)
			cachedContentWidth = measureWidth(contentView);
		return cachedContentWidth;
	}

	private int getButtonsWidth()
	{
		if (cachedButtonsWidth == 0)
			cachedButtonsWidth = measureWidth(swipeButtons);
		return cachedButtonsWidth;
	}

	private int measureWidth(View view)
	{
		// Measured width plus horizontal margins; both views need FrameLayout layout params for
		// the cast.
		return view.getMeasuredWidth() +
					   ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin +
					   ((FrameLayout.LayoutParams) view.getLayoutParams()).rightMargin;
	}

	private boolean endSwipe(MotionEvent event)
	{
		adapter.redraw();

		cancelLongPress();

		//if is real touch down slide
		if (swiping)
		{
			// A row still at offset 0 needs no animation.
			if (contentView.getTranslationX() != 0)
			{
				// figure out target animation offset
				float endOffset = 0;
				Runnable endAction = null;
				BaseInterpolator interpolator = new OvershootInterpolator();
				// 1000 is both the velocity unit in ms, giving px/s capped at a third of the
				// content width, and the starting duration. Duration becomes min(duration,
				// max(350, 0.75·distance)): moving from -120 to -200 gives max(350, 60) = 350. The
				// open path always stays at 150.
				int duration = 1000;

				// compute release velocity
				velocityTracker.computeCurrentVelocity(duration, getContentWidth() / 3);

				// this forces weird elastic physics into animation target
				float endPosition = swipeButtons.getTranslationX() - getContentWidth() + velocityTracker.getXVelocity();

				// endPosition equals the current offset plus the release velocity. For example,
				// offset -60 with velocity -80 gives -140, which passes half of a 200 px button
				// strip, so the buttons snap open. Otherwise the row snaps back to 0.
				if (endPosition < -(getButtonsWidth() / 2))
				{
					endOffset = -getButtonsWidth();
					adapter.expandHolder(this);
				}
				else if (hasContentIntent && endPosition > getContentWidth() / 2)
				{
					// Slides the content fully off to the right, then opens the notification once
					// the animation ends.
					endOffset = getContentWidth();
					interpolator = new DecelerateInterpolator();
					duration = 150;
					endAction = new Runnable()
					{
						@Override
						public void run()
						{
							adapter.openNotification(SwipeNotificationViewHolder.this);
						}
					};
				}


				// consistently scale animation duration
				duration = Math.min(duration, (int) Math.max(350, 0.75f * Math.abs(contentView.getTranslationX() - endOffset)));

				// animate view
				contentView.animate()
						.translationX(endOffset)
						.setInterpolator(interpolator)
						.withEndAction(endAction)
						.setUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public void onAnimationUpdate(ValueAnimator animation)
							{
								adapter.redraw();
							}
						})
						.setDuration(duration);

				swipeButtons.animate()
						.translationX(endOffset + getContentWidth())
						.setInterpolator(interpolator)
						.setDuration(duration);
			}
		}

		// Reset in every case, so later moves return false until the next touch down.
		downX = downY = -1;
		swiping = false;
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}

		return true;
	}

	@Override
	void bindPayload(T notification, Bundle payload)
	{
		refreshBinding(notification);
	}

	@Override
	void afterPayload(T notification)
	{
		super.afterPayload(notification);
	}

	@Override
	void updateTime(T notification, boolean contentChangesOnly)
	{
		super.updateTime(notification, contentChangesOnly);
	}

	void settleSwipe(boolean animate)
	{
		if (animate && contentView.getTranslationX() != 0)
		{
			// For example, an offset of -200 gives max(350, 150) = 350 ms back to 0, while the
			// buttons move to the row width, just off the right edge.
			int duration = (int) Math.max(350, 0.75f * Math.abs(contentView.getTranslationX()));
			BaseInterpolator interpolator = new OvershootInterpolator();
			contentView.animate()
					.withEndAction(null)
					.translationX(0)
					.setDuration(duration)
					.setInterpolator(interpolator);

			if (swipeButtons != null) swipeButtons.animate()
					.translationX(itemView.getWidth())
					.setInterpolator(interpolator)
					.setDuration(duration);

		}
		else
		{
			// The immediate path cancels running animations, hides the buttons and zeroes the
			// offset.
			contentView.animate().cancel();
			if (swipeButtons != null)
			{
				swipeButtons.animate().cancel();
				swipeButtons.setVisibility(View.GONE);
			}

			contentView.setTranslationX(0);
		}
	}

	private void refreshBinding(T notification)
	{
		updateClickState(notification);
		updateButtonStyle();
	}

	void updateClickState(T notification)
	{
		// hasContentIntent enables both the right-swipe open and an undampened right drag.
		hasContentIntent = notification.getActiveNotification().contentIntent != null;

		if (notification.isUsePublicVersion())
		{
			swipeOpenAllowed = false;
			itemView.setLongClickable(false);
		}
		else
		{
			swipeOpenAllowed = !notification.notification.isOngoing();
			itemView.setLongClickable(notification.getActions() != null);
		}
	}

	void updateButtonStyle()
	{
		// hide the close button for ongoing or public-version notifications
		if (swipeButtons != null)
		{
			View button = swipeButtons.findViewById(R.id.btnVHSwipeOpen);
			// setBackground can apply the drawable's own padding, so the current padding is saved
			// and restored.
			int pl = button.getPaddingLeft();
			int pt = button.getPaddingTop();
			int pr = button.getPaddingRight();
			int pb = button.getPaddingBottom();

			if (swipeOpenAllowed)
			{
				swipeButtons.findViewById(R.id.btnVHSwipeClose).setVisibility(View.VISIBLE);
				button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.notificationios10_left));
				button.setPadding(pl, pt, pr, pb);
			}
			else
			{
				swipeButtons.findViewById(R.id.btnVHSwipeClose).setVisibility(View.GONE);
				button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.notificationios10_background));
				button.setPadding(pl, pt, pr, pb);
			}
		}
	}

	/**
	 * SWIPE INTERACTION ==================================================
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Returning true from down keeps the following move and up events coming to this
				// listener.
				return startSwipe(event);
			case MotionEvent.ACTION_MOVE:
				return moveSwipe(event);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return endSwipe(event);
			default:
				return false;
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.btnVHSwipeClose)
		{
			DebugLog.log();
			// Close is addressed by adapter position, while open passes the holder itself.
			adapter.closeNotification(getAdapterPosition());
		}
		else if (id == R.id.btnVHSwipeOpen)
		{
			DebugLog.log();
			adapter.openNotification(this);
		}
	}

	@Override
	public void onConfigChanged(Configuration newConfig)
	{
		// Posted so that the widths are re-measured after the new layout; the caches clear and the
		// row snaps closed.
		swipeButtons.post(new Runnable()
		{
			@Override
			public void run()
			{
				cachedContentWidth = cachedButtonsWidth = 0;
				settleSwipe(false);
			}
		});
	}


	private void scheduleLongPress()
	{
		// Rows that aren't long-clickable schedule neither the pressed look nor the long click.
		if (!itemView.isLongClickable()) return;

		if (pendingRunnables[0] == null)
		{
			pendingRunnables[0] = new ShowPressRunnable();
			pendingRunnables[1] = new LongPressRunnable();
		}

		// The pressed look appears after 200 ms and the long click fires after 1000 ms, unless
		// cancelled first.
		itemView.postDelayed(pendingRunnables[0], 200L);
		itemView.postDelayed(pendingRunnables[1], 1000L);
	}

	private void cancelLongPress()
	{
		// Before the tasks exist nothing can be pending.
		if (pendingRunnables[0] == null) return;

		itemView.removeCallbacks(pendingRunnables[0]);
		itemView.removeCallbacks(pendingRunnables[1]);
		contentView.setPressed(false);
	}

	@Override
	public boolean onLongClick(View v)
	{
		return true;
	}

	private class LongPressRunnable implements Runnable
	{
		@Override
		public void run()
		{
			contentView.setPressed(false);
			itemView.performLongClick();
			// endSwipe never reads its event, so null is accepted. It resets the gesture so moves
			// after the long press are ignored.
			endSwipe(null);
		}
	}

	private class ShowPressRunnable implements Runnable
	{
		@Override
		public void run()
		{
			contentView.setPressed(true);
		}
	}

}
