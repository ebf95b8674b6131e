/*
 * Base class for the panel's RecyclerView holders. Each holder keeps the adapter callbacks and
 * binds one item type. The static factory inflates a layout and picks the subclass for it, and the
 * adapter then calls bind with matching data.
 */
package com.belvonex.controlcenter.service.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseViewHolder<DATATYPE> extends RecyclerView.ViewHolder {


    // Package-private so subclasses can reach callbacks.host when they start an activity.
    AdapterCallbacks callbacks;

    public BaseViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(itemView);
        this.callbacks = callbacks;
    }

    // The cast is unchecked and the result type is inferred from the assignment, so a wrong id or
    // type fails with ClassCastException at the caller, not here.
    protected <T extends View> T findView(int id) {
        return (T)itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    // viewType is itself a layout resource id, so the same value is inflated and then compared
    // against the known layouts to choose the holder class.
    public static BaseViewHolder create(AdapterCallbacks callbacks, ViewGroup parent, int viewType) {
        DebugLog.log("createVHForType", parent.getContext().getResources().getResourceEntryName(viewType));
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if (viewType == R.layout.vh_left_apps) {
            return new AppsViewHolder(callbacks, view);
        } else if (viewType == R.layout.vh_left_calendar) {
            return new CalendarViewHolder(callbacks, view);
        } else if (viewType == R.layout.vh_left_contacts) {
            return new ContactsViewHolder(callbacks, view);
        } else if (viewType == R.layout.vh_left_weather) {
            return new WeatherViewHolder(callbacks, view);
        }
        else if (viewType == R.layout.vh_left_clock) {
            return new ClockViewHolder(callbacks, view);
        }
        else if (viewType == R.layout.vh_facebook_native_ad) {
            return new FacebookAdViewHolder(callbacks, view);
        }
        else if (viewType == R.layout.vh_left_edit) {
            return new EditViewHolder(callbacks, view);
        }
        else {
            // Any layout id without a matching holder fails fast, and the message gives the full
            // resource name.
            throw new IllegalArgumentException("Unknown viewtype: " + parent.getContext().getResources().getResourceName(viewType));
        }
    }

    public abstract void bind(DATATYPE listItem);

}
