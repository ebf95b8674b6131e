/*
 * Models one row of the widget editor, holding provider info, icon, label, a lock flag and an
 * expanded flag. The title constructor builds a section-header entry with no provider.
 * WidgetViewHolder binds entries to row views, loads previews only on demand, and forwards click,
 * long-click, touch and size-picker events to the adapter, ignoring them while unbound.
 * SectionViewHolder reuses that holder for header rows and overrides its view lookup, so none of
 * the row listeners are set.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nspace.launcher.os12.R;

class WidgetEntry extends WidgetItem{

    /**
     * previewImage stays null until bindDetails loads it, and it is then cached on the entry.
     */
    private Drawable icon, previewImage;
    private String label;
    /**
     * locked feeds isDraggable; expanded decides whether bind shows the settings layout.
     */
    private boolean locked = false, expanded = false;
    private AppWidgetProviderInfo providerInfo;

    /**
     * super(id) is the mutable WidgetItem constructor, so the setWidth and setHeight calls at the
     * end do not throw.
     */
    WidgetEntry(int id, int w, int h, Context context, AppWidgetProviderInfo providerInfo){
        super(id);
        this.providerInfo = providerInfo;
        // From Lollipop on, the provider info loads its own icon and label, and the density
        // argument 0 requests the default density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.icon = providerInfo.loadIcon(context, 0);
            this.label = providerInfo.loadLabel(context.getPackageManager());
        }
        else
        {
            // On older versions the icon comes from the provider package's resources, falling back
            // to the app icon. A missing package leaves both icon and label null.
            try {
                String packageName = providerInfo.provider.getPackageName();
                Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                try {
                    icon = res.getDrawable(this.providerInfo.icon);
                }catch (Resources.NotFoundException e)
                {
                    icon = context.getPackageManager().getApplicationIcon(packageName);
                }

                label = this.providerInfo.label;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

        }
        setWidth(w);
        setHeight(h);
    }

    /**
     * Header entries get id -1, so hasWidgetId and isDraggable are false; providerInfo stays null.
     */
    WidgetEntry(String title) {
        super(-1);
        this.label = title;

    }

    @Override
    public String toString() {
        return String.valueOf(getWidgetId());
    }

    void lock(){
        locked = true;
    }

    void unlock(){
        locked = false;
    }

    /**
     * Draggable only with a widget id and while not locked.
     */
    boolean isDraggable()
    {
        return hasWidgetId() && !locked;
    }

    boolean toggleExpanded() {
        expanded = !expanded;
        return expanded;
    }

    void collapse(){
        expanded = false;
    }

    /**
     * Assigning an id also clears the lock.
     */
    void setWidgetIdUnlocked(int widgetId){
        setWidgetId(widgetId);
        locked = false;
    }

    AppWidgetProviderInfo getProviderInfo() {
        return providerInfo;
    }

    String getLabel() {
        return label;
    }


    static class WidgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, WidgetSizePicker.SizePickerCallback {


        private ImageView iconView, removeButton, previewView;
        private TextView labelView, previewErrorText;
        private ViewGroup settingsLayout;
        private WidgetWidthPicker widthPicker;
        private WidgetHeightPicker heightPicker;
        private WidgetEditorAdapter adapter;
        /**
         * bindViews is overridable and runs inside this constructor. SectionViewHolder's fields
         * have no initializers, so the values it sets during this call survive.
         */
        WidgetViewHolder(View v){
            super(v);
            bindViews(v);
        }

        void bindViews(View v) {
            iconView = (ImageView) v.findViewById(R.id.recyclerview_widget_icon);
            labelView = (TextView) v.findViewById(R.id.recyclerview_widget_text);
            removeButton = (ImageView) v.findViewById(R.id.recyclerView_widget_remove);
            // The remove button and the whole row share onClick, which compares the view to pick
            // the action.
            removeButton.setOnClickListener(this);

            v.setOnClickListener(this);
            settingsLayout = (ViewGroup) v.findViewById(R.id.recyclerview_widget_settings_layout);
            previewView = (ImageView) v.findViewById(R.id.recyclerview_widget_preview);
            previewErrorText = (TextView) v.findViewById(R.id.recyclerview_widget_preview_error_text);
            widthPicker = (WidgetWidthPicker) v.findViewById(R.id.recyclerview_widget_width_settings);
            heightPicker = (WidgetHeightPicker) v.findViewById(R.id.recyclerview_widget_height_settings);

            widthPicker.setCallback(this);
            heightPicker.setCallback(this);
            v.setOnLongClickListener(this);
        }

        void bind(final WidgetEditorAdapter adapter, WidgetEntry item){
            this.adapter = adapter;
            labelView.setText(item.label);
            iconView.setImageDrawable(item.icon);
            // Cancels any running rotation left over from the item this recycled view showed
            // before.
            removeButton.animate().cancel();
            heightPicker.update(item);
            widthPicker.update(item);
            // Draggable entries show the remove tint at 0 degrees; others show the add tint at
            // 405, the same end angle onPayloadChanged animates to, so a later change spins a full
            // turn plus 45.
            if (item.isDraggable())
            {

                removeButton.setColorFilter(adapter.removeColor);
                removeButton.setRotation(0);
            }
            else
            {

                removeButton.setColorFilter(adapter.addColor);
                removeButton.setRotation(405);
            }


            // The preview is loaded only in bindDetails, so an expanded item whose provider
            // declares a preview but has none loaded is logged here.
            if (item.expanded)
            {
                settingsLayout.setVisibility(View.VISIBLE);

                if (item.providerInfo.previewImage != 0 && item.previewImage == null){
                    Log.w("WidgetViewHolder", "bind: expanding item that has no preview image loaded");
                }

                if (item.previewImage == null)
                {
                    previewErrorText.setVisibility(View.VISIBLE);
                }
                else
                {
                    previewErrorText.setVisibility(View.GONE);
                }
                previewView.setImageDrawable(item.previewImage);
                syncPickers(item);
            }
            else
            {
                settingsLayout.setVisibility(View.GONE);
                // Collapsed rows drop the preview drawable.
                previewView.setImageDrawable(null);
            }
        }
        void unbind() {
            // With the adapter cleared, the click, touch, long-click and picker callbacks do
            // nothing.
            adapter = null;
        }
        /**
         * Reads the adapter's tint colors, so it needs a prior bind.
         */
        void onPayloadChanged(WidgetEntry item, WidgetEditorAdapter.Payload payload) {
            if (payload == WidgetEditorAdapter.Payload.INSTALLED)
            {
                removeButton.setColorFilter(adapter.removeColor);
                removeButton.animate().rotation(0);
            }
            else
            {
                removeButton.setColorFilter(adapter.addColor);
                removeButton.animate().rotation(360+45);
            }

            syncPickers(item);
        }


        /**
         * DETAILS_SHOW opens the settings and loads the preview once, caching it on the entry; any
         * other payload hides them.
         */
        void bindDetails(Context context, WidgetEntry item, WidgetEditorAdapter.Payload type) {
            if (type == WidgetEditorAdapter.Payload.DETAILS_SHOW)
            {
                settingsLayout.setVisibility(View.VISIBLE);
                if (item.previewImage == null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        item.previewImage = item.providerInfo.loadPreviewImage(context, 0);
                    }
                    else if (item.providerInfo.previewImage != 0)
                    {
                        try {
                            Resources res = context.getPackageManager().getResourcesForApplication(item.providerInfo.provider.getPackageName());
                            item.previewImage = res.getDrawable(item.providerInfo.previewImage);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                }
                previewView.setImageDrawable(item.previewImage);
                syncPickers(item);
                if (item.previewImage == null)
                {
                    previewErrorText.setVisibility(View.VISIBLE);
                }
                else
                {
                    previewErrorText.setVisibility(View.GONE);
                }
            }
            else
            {
                settingsLayout.setVisibility(View.GONE);
            }
        }
        private void syncPickers(WidgetEntry item) {
            heightPicker.update(item);
            widthPicker.update(item);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reports only the initial down event to the adapter and returns false, so the touch
            // is not consumed.
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
            {
                if (adapter != null)
                {
                    adapter.onItemTouchDown(this);
                }

            }
            return false;
        }

        @Override
        public void onClick(View v) {
            if (adapter == null) return;
            if (v == removeButton) adapter.onRemoveClicked(this);
            else adapter.onItemClicked(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if (adapter != null)
            adapter.onItemLongClicked(getAdapterPosition());
            // Returns false, so the long click is left unconsumed.
            return false;
        }

        @Override
        public int getMaxSize(WidgetSizePicker picker) {
            // The width picker gets the adapter's maximum width and every other picker its maximum
            // height; while unbound the limit is 1.
            if (adapter != null)
            if (picker == widthPicker)
            {
                return adapter.getMaxWidth();
            }
            else
            {
                return adapter.getMaxHeight();
            }
            else
            {
                return 1;
            }
        }

        @Override
        public void onSizeChanged(WidgetSizePicker picker, int newSize) {
            if (adapter != null)
            {
                // 0 = width, 1 = height
                int dimen = picker == widthPicker ? 0 : 1;
            // Forwards the dimension index and new size together with this holder, so the adapter
            // can find the entry.
            adapter.resizeWidget(this, dimen, newSize);
            }
        }
    }
    /**
     * Holder for header rows, built from entries made with the title constructor.
     */
    static class SectionViewHolder extends WidgetViewHolder{
        private TextView headerView;
        private TextView subtextView;

        public SectionViewHolder(View v) {
            super(v);
        }

        @Override
        void bindViews(View v) {
            headerView = (TextView) v.findViewById(R.id.recyclerview_widget_section_header);
            subtextView = (TextView) v.findViewById(R.id.recyclerview_widget_section_subtext);
        }

        @Override
        void bind(WidgetEditorAdapter adapter, WidgetEntry item) {
            headerView.setText(item.label);
            if (item.getLabel().equals(headerView.getContext().getString(R.string.widgets_available)))
            {
                subtextView.setVisibility(View.GONE);
                headerView.setGravity(Gravity.START);
                headerView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            else
            {
                subtextView.setVisibility(View.VISIBLE);
                headerView.setGravity(Gravity.CENTER);
                headerView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            Context context = headerView.getContext();
            // A header whose section list is empty is collapsed to scale 0, and otherwise shown at
            // full scale.
            if ((item.label.equals(context.getString(R.string.widgets_installed)) && adapter.installedWidgets.isEmpty()) ||
                (item.label.equals(context.getString(R.string.widgets_available)) && adapter.availableWidgets.isEmpty()))
            {
                headerView.setScaleY(0);
            }
            else
            {
                headerView.setScaleY(1);
            }

        }

        @Override
        void unbind() {

        }

        @Override
        void bindDetails(Context context, WidgetEntry item, WidgetEditorAdapter.Payload payload) {

        }

        @Override
        void onPayloadChanged(WidgetEntry item, WidgetEditorAdapter.Payload payload) {
            // Animates the header open on INSTALLED and closed on any other payload.
            if (payload == WidgetEditorAdapter.Payload.INSTALLED)
                headerView.animate().scaleY(1);
            else
                headerView.animate().scaleY(0);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

}
