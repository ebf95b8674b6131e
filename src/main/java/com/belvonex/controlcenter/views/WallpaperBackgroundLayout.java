/*
 * Base for control views that sit on a blurred copy of the system wallpaper and pass close
 * requests to a listener. The constructor adds a full-size image view as the first child, so
 * children a subclass adds later draw above it.
 */
package com.belvonex.controlcenter.views;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class WallpaperBackgroundLayout extends RelativeLayout {

    private ControlViewListener controlViewListener;


    public WallpaperBackgroundLayout(Context context) {
        super(context);
        // Runs before any subclass constructor body, so subclass fields are not yet set while it
        // runs.
        setupBackground();
    }

    protected void setupBackground() {
        ImageView wallpaperView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wallpaperView.setLayoutParams(params);
        // Index 0 puts the wallpaper behind every later child.
        addView(wallpaperView, 0);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        WallpaperManager manager = WallpaperManager.getInstance(getContext());
        Drawable wallpaper = manager.getDrawable();
        // no wallpaper bitmap to blur (none set, or a live wallpaper): the background stays empty
        if (!(wallpaper instanceof BitmapDrawable)) return;
        // Blurred copy of the wallpaper as the background
        final Drawable blurredWallpaper = at.favre.lib.dali.Dali.create(getContext())
                .load(((BitmapDrawable) wallpaper))
                .downScale(8)
                .blurRadius(20)
                .get();

        // Reached only for a bitmap wallpaper; the result was blurred with radius 20 from a copy
        // downscaled by 8.
        wallpaperView.setImageDrawable(blurredWallpaper);
    }

    public void setControlViewListener(ControlViewListener viewListener){
        this.controlViewListener = viewListener;
    }

    /**
     * Returns null until setControlViewListener has been called.
     */
    public ControlViewListener getControlViewListener() {
        return controlViewListener;
    }

    public interface ControlViewListener{
        void onCloseRequested();
    }
}
