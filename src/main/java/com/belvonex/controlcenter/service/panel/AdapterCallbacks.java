/*
 * Adapter for the left page's cards. loadCards builds an ordered list of card layouts and a
 * SparseArray that maps each layout to its card item, so the layout id serves as both the view
 * type and the key. Binding looks up position, then layout, then item. refresh() rebuilds both and
 * redraws everything, and notifyCardChanged redraws a single card by its layout. The clock card's
 * view is registered with the host's clock controller as page 0 while it is attached.
 */
package com.belvonex.controlcenter.service.panel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.service.holders.BaseViewHolder;
import com.belvonex.controlcenter.service.holders.ClockViewHolder;
import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.widgets.WidgetItem;

import java.util.ArrayList;

/**
 * The left page's cards: clock, ad (free users), the enabled widgets and the edit card. View types are the
 * card layouts.
 */
public class AdapterCallbacks extends RecyclerView.Adapter<BaseViewHolder> {
    public final NotificationView host;
    private final Context context;
    private final WeatherItem weatherItem;
    /**
     * Card order: the position maps to a layout id.
     */
    private final ArrayList<Integer> viewTypes = new ArrayList<>();
    /**
     * Items keyed by layout id. The edit card maps to null. A layout added twice shares one entry,
     * and the later item wins.
     */
    private final SparseArray<Object> items = new SparseArray<>();

    public AdapterCallbacks(NotificationView host, Context context) {
        this.host = host;
        this.context = context;
        // Created once and reused by every reload, so the weather card keeps its state across
        // refresh().
        weatherItem = new WeatherItem(this);
        loadCards();
    }

    private void loadCards() {
        // Read before clearing so the same ad item is reused across reloads instead of being
        // created again.
        Object adItem = items.get(R.layout.vh_facebook_native_ad);
        viewTypes.clear();
        items.clear();
        addCard(R.layout.vh_left_clock, new ClockItem());
        // Premium users get no ad card.
        if (!AppPreferences.isPremiumUser(context))
            addCard(R.layout.vh_facebook_native_ad, adItem != null ? adItem : new FacebookAdItem(context, this));
        for (WidgetItem widget : WidgetItem.load(context)) {
            // Disabled widgets are skipped. A name that matches no case adds no card.
            if (!widget.enabled) continue;
            switch (widget.name) {
                case WidgetItem.WEATHER:
                    addCard(R.layout.vh_left_weather, weatherItem);
                    break;
                case WidgetItem.CALENDAR:
                    addCard(R.layout.vh_left_calendar, new CalendarItem(context));
                    break;
                case WidgetItem.CONTACTS:
                    addCard(R.layout.vh_left_contacts, new ContactsItem(context));
                    break;
                case WidgetItem.APPS:
                    addCard(R.layout.vh_left_apps, new AppsItem(context));
                    break;
            }
        }
        // The edit card always comes last and has no item.
        addCard(R.layout.vh_left_edit, null);
    }

    private void addCard(int viewType, Object item) {
        viewTypes.add(viewType);
        items.put(viewType, item);
    }

    void notifyCardChanged(int viewType) {
        // Finds the first position using that layout. A card not shown gives -1, and nothing is
        // notified.
        int position = viewTypes.indexOf(viewType);
        if (position >= 0) notifyItemChanged(position);
    }

    public WeatherItem getWeatherItem() {
        return weatherItem;
    }

    public void refresh() {
        loadCards();
        // A full notify is needed because cards may have been added, removed or reordered.
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return BaseViewHolder.create(this, parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Position leads to the layout id, which leads to the item.
        holder.bind(items.get(viewTypes.get(position)));
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        // Page 0 gets the clock card's view. The detach handler below clears it with null.
        if (holder instanceof ClockViewHolder) host.clockController.registerPageView(0, holder.itemView);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        if (holder instanceof ClockViewHolder) host.clockController.registerPageView(0, null);
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }
}
