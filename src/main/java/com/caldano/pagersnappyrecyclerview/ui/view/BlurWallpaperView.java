package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;
import com.caldano.pagersnappyrecyclerview.util.WallpaperBlurrer;

public class BlurWallpaperView extends AppCompatImageView {

    private String TAG = "BlurWallpaperView";

    private Bitmap wallpaper, blurredWallpaper;
    private Paint paint;
    private RectF clipRect;
    private Path clipPath;

    private int leftScroll;
    private boolean roundedCorners;
    private int paddingStart = -1;
    
    public BlurWallpaperView(Context context) {
        super(context);
        initPaint();
    }

    public BlurWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        if (blurredWallpaper == null && wallpaper != null) {
            blurredWallpaper = blurWallpaper(wallpaper);
        }
        
        if (paddingStart == -1) readParentPadding();
       
        if (roundedCorners) {
            if(clipRect == null) clipRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            
            if (clipPath == null) {
                clipPath = new Path();
                clipPath.addRoundRect(clipRect, canvas.getHeight() / 3, canvas.getHeight() / 3, Path.Direction.CW);
                clipPath.close();
            }

            if (clipPath != null) {
                canvas.clipPath(clipPath);
            }
        }

        if (blurredWallpaper != null) canvas.drawBitmap(blurredWallpaper, -leftScroll - paddingStart, 0, null);

        canvas.drawPaint(paint);
    }

    private void initPaint() {
        this.paint = new Paint();
        paint.setColor(Color.argb(80, 220, 220, 220));
    }

    public void setRoundedCorners(boolean rounded) {
        roundedCorners = rounded;
    }

    public void setWallpaperBitmap(Bitmap b) {
        this.wallpaper = b;
        blurredWallpaper = null;
    }

    private void readParentPadding() {
        paddingStart = ((View)getParent()).getPaddingStart();
    }
    
    public void setLeftScroll(int leftScroll) {
        this.leftScroll = leftScroll;
        invalidate();
    }

    private Bitmap blurWallpaper(Bitmap originalWallpaper) {
        Bitmap blurred = WallpaperBlurrer.blurBitmap(originalWallpaper,8,20f, getContext());
        if (blurred == null) return null;

        int slack = blurred.getWidth() - DisplayUtils.getScreenWidth(((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        Point p = new Point();
        display.getRealSize(p);
        int width = p.x;
        int height = p.y;
        
        int[] location = new int[2];
        getLocationOnScreen(location);

        try {
            return Bitmap.createBitmap(blurred, slack / 2, location[1], width, height - location[1]);
            
        } catch (IllegalArgumentException e) {
            return null;
        }

    }
}
