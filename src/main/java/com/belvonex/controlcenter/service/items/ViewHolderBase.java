package com.belvonex.controlcenter.service.items;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.controlcenter.R;

/**
 * Base for every row holder. DATATYPE is the list item type the holder binds.
 */
public abstract class ViewHolderBase<DATATYPE> extends RecyclerView.ViewHolder {

    final NotificationsAdapter adapter;

    public ViewHolderBase(NotificationsAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
    }

    /**
     * Bind the default data to the item
     *
     */
    abstract void bind(DATATYPE data);

    /**
     * Bind only changed data to the item.
     */
    abstract void bindPayload(DATATYPE data, Bundle payload);

    /**
     * Is executed after {@link #bindPayload} is called.
     */
    void afterPayload(DATATYPE data) {
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    /**
     * Is run when this holder is attached to a recycler view
     */
    void onAttached() {
        //noop
    }

    /**
     * Is run when this holder is detached from a recyclerview
     */
    void onDetached() {
        //noop
    }

    /**
     * Is run when this holder is recycled by the recycler view
     */
    abstract void recycle();

    /**
     * Called for TIME_TICK payloads. longtick is true when no Bundle payload was bound in the same
     * pass. Does nothing by default.
     */
    void updateTime(DATATYPE data, boolean longtick) {
        //noop
    }

    /**
     * The view type is the layout resource id itself. An id not listed here throws, with the
     * resource name in the message.
     */
    public static ViewHolderBase create(NotificationsAdapter adapter, ViewGroup parent, int viewType) {
        ViewHolderBase viewHolder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the view itself.
        View view = inflater.inflate(viewType, parent, false);

        if (viewType == R.layout.vh_notification_normal) {
            viewHolder = new NotificationViewHolder(adapter, view);
        } else if (viewType == R.layout.vh_notification_error) {
            viewHolder = new ErrorViewHolder(adapter, view);
        } else if (viewType == R.layout.vh_clock) {
            viewHolder = new ClockViewHolder(adapter, view);
        } else if (viewType == R.layout.vh_facebook_native_ad) {
            viewHolder = new NativeAdViewHolder(adapter, view);
        } else {
            throw new IllegalArgumentException("Unknown viewtype: " + parent.getContext().getResources().getResourceName(viewType));
        }
        return viewHolder;
    }
}
