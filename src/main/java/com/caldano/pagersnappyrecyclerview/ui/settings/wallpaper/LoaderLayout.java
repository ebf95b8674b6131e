/*
 * Compound view that inflates a message, a progress bar and an error image into itself and
 * switches between a loading state, an error state and hidden. Each show method makes the whole
 * layout visible and sets the text and which indicator appears. The hide methods hide the whole
 * layout and reset the text and indicator they own.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nspace.launcher.os12.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class LoaderLayout extends RelativeLayout {

    private TextView messageTextView;
    private MaterialProgressBar loadingProgressBar;
    private ImageView errorImageView;

    private RelativeLayout root;

    public LoaderLayout(Context context) {
        super(context);
        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this. Inflating with attachToRoot true adds the content as children
     * of this layout and returns this layout, so root is this view.
     */
    private void init() {
        root = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.loader_layout_content, this, true);
        messageTextView = (TextView) root.findViewById(R.id.loader_layout_content_text_view);
        errorImageView = (ImageView) root.findViewById(R.id.loader_layout_content_error_image);
        loadingProgressBar = (MaterialProgressBar) root.findViewById(R.id.loader_layout_content_progress_bar);
        errorImageView.setVisibility(GONE);
        errorImageView.setImageResource(R.drawable.icon_settings);
    }

    public void showLoadingMessage() {
        // hideErrorMessage also sets the layout to GONE, so the layout must be made visible again
        // after it.
        hideErrorMessage();
        setVisibility(VISIBLE);
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(VISIBLE);
    }

    public void hideLoadingMessage() {
        setVisibility(GONE);
        // Resets the text to the loading string, leaving the view ready for the next loading
        // state.
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(GONE);
    }

    /**
     * Leaves the error image resource as init or hideErrorMessage last set it.
     */
    public void showErrorMessage() {
        setVisibility(VISIBLE);
        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        loadingProgressBar.setVisibility(GONE);
        errorImageView.setVisibility(VISIBLE);
    }

    public void hideErrorMessage() {
        setVisibility(GONE);
        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        // Restores the default image, so the next error state starts from it.
        errorImageView.setImageResource(R.drawable.icon_settings);
        errorImageView.setVisibility(GONE);
    }

    /**
     * Hides only the outer layout, leaving the text and indicators as they were until the next
     * show call.
     */
    public void hideMessage() {
        setVisibility(GONE);
    }
}
