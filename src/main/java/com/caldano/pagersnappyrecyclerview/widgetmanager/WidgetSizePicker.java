/*
 * Abstract horizontal picker for a widget's size in cells along one dimension. Subclasses supply
 * the pixel bounds, the resize flag and how to read and store the size. Pixels are converted to
 * cells through dp. A SizePickerCallback supplies the maximum cell count and receives each user
 * pick, so setCallback must come before update or canFit. update hides the picker when the
 * provider cannot resize on this axis or the widget does not fit.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nspace.launcher.os12.R;

/**
 * Custom UI widget for in-situ selection of widget size
 */
public abstract class WidgetSizePicker extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    protected TextView titleView;
    private TextView minLabel;
    private TextView maxLabel;
    private SeekBar seekBar;

    interface SizePickerCallback {
        int getMaxSize(WidgetSizePicker picker);
        void onSizeChanged(WidgetSizePicker picker, int size);
    }

    protected SizePickerCallback callback;

    /**
     * The smallest cell count for the current widget; seek bar progress 0 maps to this size.
     */
    protected int minSize;
    private float density;

    abstract int getMinPixels(WidgetEntry widget);
    abstract void applySize(WidgetEntry widget, int size);
    abstract int getMaxPixels(WidgetEntry widget);
    abstract int getCurrentSize(WidgetEntry widget);

    abstract int getResizeFlag();

    public WidgetSizePicker(Context context) {
        super(context);
        init(context);
    }

    public WidgetSizePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetSizePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.viewgroup_widget_size_picker, this);
        titleView = findViewById(R.id.widgetsize_title);
        minLabel = findViewById(R.id.widgetsize_min);
        maxLabel = findViewById(R.id.widgetsize_max);
        seekBar = findViewById(R.id.widgetsize_seekbar);

        seekBar.setOnSeekBarChangeListener(this);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Must be set before use so callbacks work properly
     */
    void setCallback(SizePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * Check if we can fit a widget
     */
    boolean canFit(WidgetEntry widget) {
        // A widget that already has a size counts as fitting without further checks.
        if (getCurrentSize(widget) > 0) {
            return true;
        }
        if ((widget.getProviderInfo().resizeMode & getResizeFlag()) != getResizeFlag()) {
            return false;
        }
        // For example, a provider maximum of 350 dp gives (350+30)/70 = 5 cells; with a callback
        // maximum of 4, the size applied is 4.
        minSize = toCells(getMinPixels(widget));
        int maxSizePick = callback.getMaxSize(this);
        int maxSizeFit = Math.min(toCells(getMaxPixels(widget)), maxSizePick);
        // The fit test compares the minimum with the callback maximum only. On success it stores
        // the largest size allowed by both limits.
        if (minSize <= maxSizePick) {
            applySize(widget, maxSizeFit);
            return true;
        }
        return false;
    }

    /**
     * Update the seekBar to this widget (if applicable)
     */
    void update(WidgetEntry widget) {
        if (callback == null) {
            throw new IllegalStateException("You must set SizePickerCallback before updating");
        }
        if ((widget.getProviderInfo().resizeMode & getResizeFlag()) == getResizeFlag()) {
            minSize = toCells(getMinPixels(widget));
            int maxSize = callback.getMaxSize(this);
            if (!canFit(widget)) {
                setVisibility(GONE);
                return;
            }
            // The bar runs from 0 to max minus min; for example, with a minimum of 2 and a maximum
            // of 4 it runs 0 to 2, and progress plus minSize gives the cell count.
            seekBar.setMax(maxSize - minSize);
            seekBar.setProgress(getCurrentSize(widget) - minSize);
            // The left label shows the current size, not the minimum, and the user's drags update
            // it.
            minLabel.setText(String.valueOf(getCurrentSize(widget)));
            maxLabel.setText(String.valueOf(maxSize));
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Convert number of pixels to cells.
     * Minimum is one cell.
     * @param pixels the number of pixels occupied by this widget
     * @return the least number of cells occupied by this widget, a minimum of 1
     */
    private int toCells(int pixels) {
        // Converts to dp and rounds with an offset of 30 in steps of 70; for example, 110 dp gives
        // 140/70 = 2, and 0 dp still gives 1.
        return Math.max(((int)(pixels/density)+30)/70, 1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags report a new size, so the setProgress call in update does not trigger
        // the callback.
        if (fromUser) {
            int pickedSize = progress+minSize;
            if (callback != null) {
                callback.onSizeChanged(this, pickedSize);
            }
            minLabel.setText(String.valueOf(pickedSize));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
