/*
 * Fills a notification row from the extras bundle of the notification's active version. A full
 * bind sets the app name, icon, title, text, time, progress and count. A payload bind handles
 * partial changes: it first clears fields whose extras keys were removed, then applies only the
 * keys the payload carries. afterPayload then refreshes time, progress and count from the active
 * notification. recycle stops the icon animation and the chronometer before the holder is reused.
 */
package com.belvonex.controlcenter.service.items;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.transition.TransitionManager;
import android.view.View;

import com.belvonex.controlcenter.R;

import java.util.Set;

class NotificationViewHolder extends BaseNotificationViewHolder
{
	NotificationViewHolder(NotificationsAdapter adapter, View view)
	{
		super(adapter, view);
	}

	/**
	 * NOTIFICATION BINDING ===============================================
	 */

	@Override
	void bind(NotificationItem notification)
	{
		// The swipe base refreshes the click flags and swipe button style before any content is
		// filled.
		super.bind(notification);

		// The title, text and icon updaters act only on keys present in the bundle they are given,
		// so the same methods serve both full binds and payloads.
		Bundle extras = notification.getActiveNotification().extras;

		setAppName(notification);
		updateIcon(notification, extras);
		updateTitle(extras);
		updateText(extras);
		updateTime(notification);
		updateProgress(notification);
		updateNumber(notification);
	}

	/**
	 * Shows the label of the posting package; if that package can't be found, the exception is
	 * logged and the previous text stays.
	 */
	private void setAppName(NotificationItem notification)
	{
		PackageManager manager = appNameView.getContext().getPackageManager();
		try
		{
			ApplicationInfo info = manager.getApplicationInfo(notification.getPackageName(), PackageManager.GET_META_DATA);
			appNameView.setText((String) manager.getApplicationLabel(info));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	void bindPayload(NotificationItem notification, Bundle payload)
	{
		super.bindPayload(notification, payload);

		// Animates the visibility and layout changes made in the rest of this method inside the
		// content area.
		TransitionManager.beginDelayedTransition(contentView);

		// Keys dropped since the last version arrive in a parcelable holder; a null holder or
		// value set means nothing was removed.
		StringSetHolder removedKeysHolder = payload.getParcelable(NotificationItem.REMOVED_KEYS_EXTRA_KEY);
		if (removedKeysHolder != null)
		{
			Set<String> removedKeys = removedKeysHolder.getValues();
			if (removedKeys != null)
			{
				if (removedKeys.contains(Notification.EXTRA_TITLE)) clearTitle();

				if (removedKeys.contains(Notification.EXTRA_TEXT)) clearMessage();

				// The icon is reset only when one icon key was removed and the payload doesn't
				// carry the other one; if a replacement is present, updateIcon below loads it
				// instead.
				if (removedKeys.contains(Notification.EXTRA_SMALL_ICON) && !payload.containsKey(Notification.EXTRA_LARGE_ICON))
					resetIcon();
				else if (removedKeys.contains(Notification.EXTRA_LARGE_ICON) && !payload.containsKey(Notification.EXTRA_SMALL_ICON))
					resetIcon();
			}
		}

		// The payload holds only changed extras, so these updaters touch only those fields.
		setAppName(notification);
		updateIcon(notification, payload);
		updateTitle(payload);
		updateText(payload);

		// Runs after updateIcon so the level applies to whichever drawable was just loaded.
		if (payload.containsKey(NotificationItem.ICON_LEVEL_KEY))
			iconView.setImageLevel(payload.getInt(NotificationItem.ICON_LEVEL_KEY));
	}

	@Override
	void afterPayload(NotificationItem notification)
	{
		// Reads from the active notification rather than the payload, so time, progress and count
		// reflect the current values after any payload.
		updateTime(notification);
		updateProgress(notification);
		updateNumber(notification);
	}

	@Override
	void updateTime(NotificationItem notification, boolean contentChangesOnly)
	{
		// Time is refreshed only when contentChangesOnly is true; other calls change nothing here.
		if (contentChangesOnly)
			updateTime(notification);
	}

	/**
	 * CONTENT UPDATING ===================================================
	 */

	private void updateTitle(Bundle extras)
	{
		if (extras.containsKey(Notification.EXTRA_TITLE)) titleView.setText(extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private void clearTitle()
	{
		titleView.setText(null);
	}

	private void updateText(Bundle extras)
	{
		if (extras.containsKey(Notification.EXTRA_TEXT))
		{
			CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);

			// A null or empty text hides the message line rather than showing it blank.
			if (text == null || text.length() < 1)
			{
				messageView.setVisibility(View.GONE);
			}
			else
			{
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(text);
			}
		}
	}

	private void clearMessage()
	{
		messageView.setVisibility(View.GONE);
	}

	private void updateIcon(NotificationItem notification, Bundle extras)
	{
		// Loads only when either icon key is present; NotificationItem.loadIcon decides which icon
		// to show.
		if (!extras.containsKey(Notification.EXTRA_LARGE_ICON) && !extras.containsKey(Notification.EXTRA_SMALL_ICON)) return;

		notification.loadIcon(iconView);
	}

	private void resetIcon()
	{
		iconView.setImageDrawable(null);
		// With no image, the small-notification background is what remains visible.
		iconView.setBackgroundResource(R.drawable.bg_notification_small);
	}

	private void updateTime(NotificationItem notification)
	{
		// Three cases: a running chronometer, a hidden time for ongoing notifications or ones
		// without show-when, or a static relative time.
		Bundle extras = notification.getActiveNotification().extras;
		long displayWhen = notification.getActiveNotification().when;

		if (extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
		{
			timeView.setVisibility(View.VISIBLE);

			// apply offset to display real time instead of elapsed time
			long offsetBase = SystemClock.elapsedRealtime() - System.currentTimeMillis() + displayWhen;
			// Chronometer bases are in the elapsedRealtime timebase while when is wall-clock time,
			// so the base is shifted. For example, elapsed 50,000, now 1,000,000 and when 990,000
			// give base 40,000, so the chronometer shows 0:10.
			timeView.setBase(offsetBase);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				timeView.setCountDown(extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));

			// The chronometer keeps ticking until recycle or the static-time branch stops it.
			timeView.start();
			timeView.setOnChronometerTickListener(null);
		}
		else if (notification.notification.isOngoing() || !extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
		{
			timeView.setVisibility(View.GONE);
		}
		else
		{
			timeView.setVisibility(View.VISIBLE);
			timeView.stop();

			// Under 60,000 ms the label reads "Just now"; otherwise DateUtils formats a span such
			// as "5 minutes ago".
			if(System.currentTimeMillis() - notification.getActiveNotification().when < 60000)
				timeView.setText("Just now");
			else
				timeView.setText(DateUtils.getRelativeTimeSpanString(notification.getActiveNotification().when));
		}
	}

	private void updateProgress(NotificationItem notification)
	{
		Bundle extras = notification.getActiveNotification().extras;

		// A maximum of 0 or less hides the bar. From Android N the progress change is animated.
		if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0)
		{
			progressView.setVisibility(View.VISIBLE);
			progressView.setIndeterminate(extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
			progressView.setMax(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				progressView.setProgress(extras.getInt(Notification.EXTRA_PROGRESS), true);
			else
				progressView.setProgress(extras.getInt(Notification.EXTRA_PROGRESS));
		}
		else
		{
			progressView.setVisibility(View.GONE);
		}
	}

	private void updateNumber(NotificationItem notification)
	{
		// Counts below 1 hide the badge. For example, 42 shows "(42)", and 1000 or more shows
		// "(999 +)".
		if (notification.getActiveNotification().number < 1)
		{
			numberView.setVisibility(View.GONE);
		}
		else
		{
			numberView.setVisibility(View.VISIBLE);
			if(notification.getActiveNotification().number >= 1000)
				numberView.setText("(999 +)");
			else
				numberView.setText("(" + notification.getActiveNotification().number + ")");
		}
	}

	@Override
	void recycle()
	{
		super.recycle();
		// The animated icon and the chronometer are stopped so nothing keeps running while the
		// holder is reused for another item.
		if (iconView.getDrawable() instanceof AnimationDrawable)
		{
			((AnimationDrawable) iconView.getDrawable()).stop();
		}
		iconView.setImageDrawable(null);

		timeView.stop();
		timeView.setOnChronometerTickListener(null);
	}

	@Override
	public void onClick(View v)
	{
		// Taps on the content area do nothing here; clicks from other views, such as the swipe
		// buttons, go to the base handler.
		if (v == contentView)
		{
		}
		else super.onClick(v);
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Consumes the long click without further action.
		return true;
	}
}
