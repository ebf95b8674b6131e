/*
 * Activity whose onCreate only calls the superclass and sets no content view; it holds a bitmap
 * field and an empty WallpaperData list.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    Bitmap bmp;
    List<WallpaperData> list = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
