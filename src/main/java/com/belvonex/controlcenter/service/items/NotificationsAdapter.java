/*
 * Backs the notification panel's RecyclerView with a list that starts with a clock header, then an
 * ad row for non-premium users, then filtered notifications. connect binds to the notification
 * service, or shows an error row when the service is not running. Once connected, the adapter
 * becomes the service's listener, and each posted or removed notification that passes the filter
 * becomes a RecyclerRunnable. These runnables are queued and posted on the RecyclerView, or run at
 * once when no attached view exists. A 20-second tick refreshes the time text of notification rows
 * while bound.
 */
package com.belvonex.controlcenter.service.items;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.debug.log.DebugLog;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationsAdapter
        extends RecyclerView.Adapter
        implements ServiceConnection, MusicNotificationService.NotificationListener {

    protected final NotificationView owner;

    /**
     * One header instance, placed at index 0 by every list the load and failure paths build.
     */
    private final ClockItem headerItem;
    private final NotificationListFilter notificationMapper;
    private final Context context;
    private RecyclerView recyclerView;

    /**
     * The load and failure paths put the header at 0 and the ad row at 1 when there is one, so
     * notifications start at firstNotificationIndex. Stays null until something assigns it, and
     * getItemCount treats null as empty.
     */
    private ArrayList<ListItem> items;
    /**
     * Ad row, or null for premium users and after removeCustomItem.
     */
    private FacebookAdItem customItem;
    private MusicNotificationService notificationService;

    /**
     * Set at the end of connect; onServiceConnected uses it to choose between a queued, diffed
     * reload and storing the filtered list directly.
     */
    private boolean connectAttempted = false;
    /**
     * True only after bindService succeeded; it blocks a second bind and decides whether the time
     * tick reschedules itself.
     */
    private boolean bound = false;
    /**
     * Index of the first notification row: 1 with only the header, 2 when the ad row sits at 1.
     * Inserts, the time tick and closeAllNotifications all start here.
     */
    private int firstNotificationIndex = 1;
    /**
     * The single swipe row currently expanded; it is settled when another row expands and cleared
     * when it is recycled.
     */
    private SwipeNotificationViewHolder expandedHolder;
    /**
     * Runnables that have been posted but have not run yet; each one removes itself when it runs,
     * and forcePendingUpdatesNow drains them in order.
     */
    private final ArrayList<RecyclerRunnable> pendingRunnables = new ArrayList<>();
    /**
     * Number of service connections, used only to tag Crashlytics logs.
     */
    private int connectionCount = 0;

    public NotificationsAdapter(NotificationView owner) {
        context = owner.getContext();
        this.owner = owner;
        headerItem = new ClockItem();
        notificationMapper = new NotificationListFilter(context);
    }

    public void connect() {
        if (bound) {
            Log.w("NotificationsAdapter", "connect: already bound");
            return;
        }

        DebugLog.log(AppPreferences.isPremiumUser(context));
        // Premium status decides whether an ad row takes index 1, and so where notifications
        // begin.
        if (!AppPreferences.isPremiumUser(context)) {
            customItem = new FacebookAdItem(context, this);
            firstNotificationIndex = 2;
        } else {
            customItem = null;
            firstNotificationIndex = 1;
        }

        Intent serviceIntent = new Intent(context, MusicNotificationService.class);
        serviceIntent.setAction("NotificationService.DIRECT_BIND");
        // With flags 0, bindService does not create the service, so whether it is running is
        // checked first. On success only the bind is recorded; the list is filled later in
        // onServiceConnected.
        if (MusicNotificationService.isServiceRunning(MusicNotificationService.class, context) &&
                context.bindService(serviceIntent, this, 0)) {
            bound = true;
        } else {
            Log.e("NotificationsAdapter", "NotificationsAdapter: notification service failed to bind");
            // Fallback list for a failed bind: the header, the optional ad row, then one error
            // row, so the panel still shows the clock.
            items = new ArrayList<>();
            items.add(headerItem);
            if (customItem != null)
                items.add(customItem);
            items.add(new ErrorItem("Error connecting to the notification service"));
            notifyDataSetChanged();
        }
        // This dereferences recyclerView, so connect must follow onAttachedToRecyclerView.
        // Removing the callback first keeps a repeated connect from running two ticks at once.
        recyclerView.removeCallbacks(timeTickRunnable);
        recyclerView.postDelayed(timeTickRunnable, 20000);
        connectAttempted = true;
    }

    /**
     * Drops the listener and the service reference first. It then unbinds and stops the tick only
     * if a bind had succeeded; items are left as they are.
     */
    public void disconnect() {
        if (notificationService != null) {
            notificationService.setNotificationListener(null);
            notificationService = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
            recyclerView.removeCallbacks(timeTickRunnable);
        }
    }

    public void redraw() {
        recyclerView.invalidate();
    }

    /**
     * Sends the notification's delete intent, if it has one, and then asks the service to cancel
     * it. Header, ad and error rows are ignored. The list itself is not changed here; the row goes
     * away only through onNotificationRemoved.
     */
    void closeNotification(int position) {
        if (position < 0 || notificationService == null) {
            Log.e("NotificationsAdapter", "closeNotification: position invalid or notification service disconnected");
            return;
        }
        if (items.get(position) instanceof NotificationItem) {
            NotificationItem item = (NotificationItem) items.get(position);
            PendingIntent deleteIntent = item.getActiveNotification().deleteIntent;
            if (deleteIntent != null) {
                try {
                    deleteIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

            cancelNotification(item.notification);
        }
    }

    /**
     * Called when a swipe row is tapped. An invalid position or a lost service settles the row and
     * clears the expanded state. Otherwise the row becomes the expanded one, its notification is
     * opened and the panel closes.
     */
    void openNotification(SwipeNotificationViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position < 0 || notificationService == null) {
            Log.e("NotificationsAdapter", "openNotification: position invalid or notification service disconnected");
            holder.settleSwipe(true);
            expandHolder(null);
            return;
        }
        NotificationItem item = (NotificationItem) items.get(position);

        expandHolder(holder);

        onNotificationOpenRequest(item);
        owner.closePanel();
    }

    public void expandHolder(SwipeNotificationViewHolder holder) {
        notifyExpanded(holder, true);
    }

    /**
     * Passes collapsePrevious to the previously expanded row's settleSwipe before accepting the
     * new holder. A holder with no adapter position is settled with false and rejected, so
     * expandedHolder keeps pointing at the old row. Passing null clears the expanded state.
     */
    public void notifyExpanded(SwipeNotificationViewHolder holder, boolean collapsePrevious) {
        if (expandedHolder != null)
            expandedHolder.settleSwipe(collapsePrevious);

        if (holder != null && holder.getAdapterPosition() < 0) {
            holder.settleSwipe(false);
            Log.e("NotificationsAdapter", "notifyExpanded: viewholder has invalid position :" + holder.getAdapterPosition());
            return;
        }
        expandedHolder = holder;
    }

    /**
     * Accepts any object but acts only on a NotificationItem. The list's current copy, found
     * through isSameItem, is preferred so that its flags and intents are used; if no copy is
     * found, the passed item is used as is.
     */
    public void onNotificationOpenRequest(Object source) {
        if (!(source instanceof NotificationItem)) {
            return;
        }

        NotificationItem item = (NotificationItem) source;
        int index = indexOfItem(item);
        if (index < 0) {
            Log.e("NotificationsAdapter", "onNotificationOpenRequest: notification was not found in the list, pending intent might be cancelled");
        } else {
            item = (NotificationItem) items.get(index);
        }

        PendingIntent intent = item.getActiveNotification().contentIntent;

        // Auto-cancel notifications are cancelled through the service when opened. Others keep
        // their row but lose the expanded state if they were the expanded one.
        if ((item.getActiveNotification().flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
            cancelNotification(item.notification);
        } else if (expandedHolder != null && expandedHolder.getAdapterPosition() == index) {
            expandHolder(null);
        }

        // The content intent is sent last, after any cancel; a notification without one is only
        // logged.
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else {
            Log.w("NotificationsAdapter", "openNotification: this notification had no intent to run - " + item.notification.getPackageName());
        }
    }

    /**
     * From Lollipop on, the service cancels by notification key; older versions cancel by package,
     * tag and id. notificationService must be non-null here.
     */
    private void cancelNotification(StatusBarNotification notification) {
        DebugLog.log("cancelNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationService.cancelNotification(notification.getKey());
        } else {
            notificationService.cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Casts the binder to the service's local binder, so only an in-process bind works. The
        // adapter registers as the listener before it reads the active notifications.
        notificationService = ((MusicNotificationService.LocalBinder) service).getService();
        notificationService.setNotificationListener(this);
        StatusBarNotification[] notifications = null;
        try {
            // A RuntimeException from this read is logged to Crashlytics and leaves notifications
            // null, so no list update happens.
            notifications = notificationService.getActiveNotifications();
        } catch (RuntimeException e) {
            Crashlytics.log("NotiAdapter: " + connectionCount + " got " + e.getMessage());
            Crashlytics.logException(e);
        }

        // Counted after the read, so the log above shows how many connections came before the
        // failing one.
        connectionCount++;
        if (notifications != null) {
            // Once connect has finished, the snapshot goes through the runnable queue and is
            // merged with DiffUtil. Before that, the filtered list is stored as is, without a
            // header or ad row.
            if (connectAttempted) {
                postRunnable(new LoadNotificationsRunnable(notifications));
            } else {
                // First update
                items = notificationMapper.filterNotifications(context, notifications);
            }
        } else {
            Log.e("NotificationsAdapter", "onServiceConnected: connected but active notifications are null");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e("NotificationsAdapter", "onServiceDisconnected: disconnected from the service!");
        // Clearing the reference makes close and open requests log and return instead of calling a
        // lost service.
        notificationService.setNotificationListener(null);
        notificationService = null;
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        Log.d("NotificationsAdapter", "onNotificationPosted: " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " from " + notification.getPackageName());
        // Only notifications the filter accepts reach the list, and the change is queued through
        // postRunnable instead of being applied here.
        if (notificationMapper.matches(notification))
            postRunnable(new AddToDataSetRunnable(notification));
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification notification) {
        Log.d("NotificationsAdapter", "onNotificationRemoved title: " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        if (notificationMapper.matches(notification))
            postRunnable(new RemoveFromDataSetRunnable(notification));
    }

    /**
     * Without an attached RecyclerView, earlier queued updates are drained first so order holds,
     * then this one runs at once. Otherwise it is recorded in pendingRunnables before being
     * posted, so forcePendingUpdatesNow can run it early; its run-once guard then makes the posted
     * call do nothing.
     */
    private void postRunnable(RecyclerRunnable runnable) {
        if (recyclerView == null || !recyclerView.isAttachedToWindow()) {
            forcePendingUpdatesNow();
            runnable.run();
        } else {
            pendingRunnables.add(runnable);
            recyclerView.post(runnable);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolderBase) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItemWithPayloads((ViewHolderBase) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((ViewHolderBase) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((ViewHolderBase) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ViewHolderBase) holder);
    }

    /**
     * viewType is the layout resource id from getItemViewType; ViewHolderBase.create inflates it
     * and throws IllegalArgumentException for any layout it does not know.
     */
    public ViewHolderBase createHolder(ViewGroup parent, int viewType) {
        return ViewHolderBase.create(this, parent, viewType);
    }

    /**
     * Runs queued runnables from the front until none remain, and does nothing without a
     * RecyclerView. Each run must remove itself from the list. If the same runnable is still first
     * after running, the loop logs and stops rather than spinning forever. removeCallbacks drops
     * the copy still posted on the view.
     */
    private void forcePendingUpdatesNow() {
        if (recyclerView == null)
            return;
        Runnable lastExecuted = null;
        while (pendingRunnables.size() > 0) {
            if (pendingRunnables.get(0) == lastExecuted) {
                if (lastExecuted != null)
                    Log.e("NotificationsAdapter", "forcePendingUpdatesNow: runnable" + lastExecuted.getClass() + " has not removed itself from mRecyclerRunnables!");
                else
                    Log.e("NotificationsAdapter", "forcePendingUpdatesNow: null in mRecyclerRunnables");
                return;
            }

            lastExecuted = pendingRunnables.get(0);
            lastExecuted.run();
            recyclerView.removeCallbacks(lastExecuted);
        }
    }

    public void bindItem(ViewHolderBase viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    /**
     * An empty payload list means a full rebind. Bundles go to bindPayload, the TIME_TICK marker
     * asks for a time refresh, the collapse marker settles swipe rows, and anything else is
     * logged. afterPayload runs once after all Bundles. updateTime gets longtick true only when no
     * Bundle was bound in this pass. Example: payloads [Bundle, TIME_TICK] lead to bindPayload,
     * then afterPayload, then updateTime(item, false).
     */
    public void bindItemWithPayloads(ViewHolderBase viewHolder, int position, List<Object> payloads) {
        if (payloads.size() < 1) {
            bindItem(viewHolder, position);
        } else {
            ListItem item = items.get(position);
            boolean bound = false;
            boolean refreshTime = false;
            for (Object payload : payloads) {
                if (payload instanceof Bundle) {
                    viewHolder.bindPayload(item, (Bundle) payload);
                    bound = true;
                } else if (payload == "TIME_TICK") {
                    refreshTime = true;
                } else if (payload == "UPDATE_COLLAPSE_NOTIFICATION") {
                    if (viewHolder instanceof SwipeNotificationViewHolder)
                        ((SwipeNotificationViewHolder) viewHolder).settleSwipe(true);
                } else {
                    Log.e("NotificationsAdapter", "onBindViewHolder: invalid update object, only Bundles" +
                            " ViewHolderBase.TIME_TICK and NotificationViewHolder.UPDATE_COLLAPSE_NOTIFICATION are allowed: " +
                            payload.getClass().getName() + " toString(): " + payload);
                }
            }
            if (bound) {
                viewHolder.afterPayload(item);
            }
            if (refreshTime) {
                viewHolder.updateTime(item, !bound);
            }
        }
    }

    public void recycleHolder(ViewHolderBase viewHolder) {
        viewHolder.recycle();
        // Dropping the reference keeps a later notifyExpanded from settling a holder that now
        // shows another item.
        if (viewHolder == expandedHolder)
            expandedHolder = null;
    }

    @Override
    public int getItemCount() {
        // items is null before the first load or failed connect, which counts as an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's layout resource id, which ViewHolderBase.create also uses to pick the
        // holder class.
        return items.get(position).getViewType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Queued updates are applied before the reference is dropped, because UpdateItemRunnable
        // and LoadNotificationsRunnable return early once recyclerView is null.
        forcePendingUpdatesNow();
        this.recyclerView = null;
    }

    public void attachHolder(ViewHolderBase holder) {
        //attached to recycler view
        holder.onAttached();
    }

    public void detachHolder(ViewHolderBase holder) {
        //removed from recycler view
        holder.onDetached();
    }

    /**
     * Linear search using isSameItem rather than equals; returns the first match, or -1. items
     * must be non-null.
     */
    private int indexOfItem(ListItem searchItem) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(searchItem)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks only from firstNotificationIndex to the end, so the header and ad row are skipped;
     * closeNotification also ignores any row that is not a notification.
     */
    public void closeAllNotifications() {
        // clear all notifications
        for (int i = firstNotificationIndex; i < items.size(); i++) {
            closeNotification(i);
        }
    }

    /**
     * Runs its work at most once and removes itself from the pending list.
     */
    private abstract class RecyclerRunnable implements Runnable {
        /**
         * getAndSet makes run work only once, so the copy still posted on the RecyclerView does
         * nothing after forcePendingUpdatesNow has already run it.
         */
        private final AtomicBoolean hasRun = new AtomicBoolean(false);

        @Override
        public final void run() {
            if (hasRun.getAndSet(true))
                return;
            // Removing itself before execute is what lets forcePendingUpdatesNow move on to the
            // next entry.
            pendingRunnables.remove(this);

            execute();
        }

        abstract void execute();
    }

    private abstract class UpdateItemRunnable extends RecyclerRunnable {
        final StatusBarNotification notification;

        public UpdateItemRunnable(StatusBarNotification notification) {
            this.notification = notification;
        }

        @Override
        public void execute() {
            // When the list was never loaded or no view is attached, the event is dropped, not
            // retried.
            if (recyclerView == null || items == null) {
                return;
            }

            // A new item is built from the notification to find the existing row and, for adds, to
            // become the new row.
            NotificationItem item = new NotificationItem(notification);
            int index = indexOfItem(item);
            ListItem previousItem = index > -1 ? items.get(index) : null;
            updateItem(item, previousItem, index);

        }

        abstract void updateItem(NotificationItem item, ListItem previousItem, int index);
    }

    private final class AddToDataSetRunnable extends UpdateItemRunnable {
        public AddToDataSetRunnable(StatusBarNotification notification) {
            super(notification);
        }

        @Override
        void updateItem(NotificationItem item, ListItem previousItem, int index) {
            // A new notification goes to the top of the notification section. For example, with an
            // ad row firstNotificationIndex is 2, so it lands at index 2, below the header and the
            // ad. An existing row is replaced in place, and it is redrawn with the item's change
            // payload only when its content differs.
            if (previousItem == null) {
                items.add(firstNotificationIndex, item);
                notifyItemInserted(firstNotificationIndex);
            } else {
                items.set(index, item);
                if (!previousItem.isContentSame(item)) {
                    notifyItemChanged(index, previousItem.getChangePayload(item));
                }
            }
        }
    }

    private final class RemoveFromDataSetRunnable extends UpdateItemRunnable {
        public RemoveFromDataSetRunnable(StatusBarNotification notification) {
            super(notification);
        }

        @Override
        void updateItem(NotificationItem item, ListItem previousItem, int index) {
            // A removal for a row that is not in the list is only logged.
            if (previousItem == null) {
                Log.w("NotificationsAdapter", "RemoveFromDataSetRunnable - updateItem: this item is not in the list: " + item.getPackageName());
            } else {
                items.remove(index);
                notifyItemRemoved(index);
            }
        }
    }

    private final class LoadNotificationsRunnable extends RecyclerRunnable {
        final StatusBarNotification[] notifications;

        public LoadNotificationsRunnable(StatusBarNotification[] notifications) {
            this.notifications = notifications;
        }

        @Override
        public void execute() {
            if (recyclerView == null)
                return;

            ArrayList<ListItem> newItems = notificationMapper.filterNotifications(context, notifications);
            // The header is put at 0 and the ad row at 1, matching firstNotificationIndex.
            newItems.add(0, headerItem);
            if (customItem != null)
                newItems.add(1, customItem);
            // The first load has nothing to diff against and refreshes everything. Later loads
            // compute a diff with move detection and dispatch it before items is replaced by the
            // new list.
            if (items == null) {
                DebugLog.trace();
                items = newItems;
                notifyDataSetChanged();
            } else {
                DiffCallback callback = new DiffCallback(items, newItems);
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, true);
                diffResult.dispatchUpdatesTo(NotificationsAdapter.this);
                items = newItems;
            }
        }
    }

    /**
     * Adapts ListItem's isSameItem, isContentSame and getChangePayload to DiffUtil, comparing old
     * and new rows by position.
     */
    private final class DiffCallback extends DiffUtil.Callback {
        private final ArrayList<ListItem> oldItems;
        private final ArrayList<ListItem> newItems;

        public DiffCallback(ArrayList<ListItem> oldItems, ArrayList<ListItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isSameItem(newItems.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isContentSame(newItems.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getChangePayload(newItems.get(newItemPosition));
        }
    }

    /**
     * Every 20 seconds, sends a TIME_TICK payload to all rows from firstNotificationIndex on. For
     * example, 5 items with an ad row give range start 2 and count 3. It reschedules itself only
     * while bound and attached, so disconnect or detach ends the cycle.
     */
    private final Runnable timeTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (getItemCount() > firstNotificationIndex) {
                notifyItemRangeChanged(firstNotificationIndex, getItemCount() - firstNotificationIndex, "TIME_TICK");
            }

            if (bound && recyclerView != null) {
                recyclerView.removeCallbacks(this);
                recyclerView.postDelayed(this, 20000);
            }
        }
    };

    /**
     * Removes the ad row if it is in the list and resets firstNotificationIndex to 1, so later
     * inserts and ticks start right after the header; nothing happens when there is no ad row.
     */
    public void removeCustomItem() {
        if (customItem != null) {
            if (items != null) {
                int pos = indexOfItem(customItem);
                if (pos >= 0) {
                    items.remove(pos);
                    notifyItemRemoved(pos);
                }
            }
            customItem = null;
            firstNotificationIndex = 1;
        }
    }

}
