/*
 * Inflates the v_fav_contact layout into itself and exposes setters that pass a caption string to
 * its TextView and an image, given as a content Uri or a Drawable, to its
 * RoundCornersThumbnailView.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvonex.controlcenter.R;

public class ImageViewWithText extends FrameLayout {
    private RoundCornersThumbnailView thumbnailView;
    private TextView textView;

    public ImageViewWithText(Context context) {
        super(context);
        initViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor runs this, so both child references exist before any setter is called; the
     * setters assume the layout contains both ids, since the findViewById results are not checked.
     */
    private void initViews() {
        inflate(getContext(), R.layout.v_fav_contact, this);
        textView = findViewById(R.id.v_fav_contact_name);
        thumbnailView = findViewById(R.id.v_fav_contact_image);
    }

    public void setImageText(String text) {
        textView.setText(text);
    }

    public void setImageUri(Uri uri) {
        thumbnailView.setImageURI(uri);
    }

    public void setImageDrawable(Drawable drawable) {
        thumbnailView.setImageDrawable(drawable);
    }
}
