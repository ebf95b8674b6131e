package com.caldano.pagersnappyrecyclerview.ui.settings;

/**
 * enum representing whether free or premium wallpaper is going to be used
 */
public enum WallpaperResource {
    STANDARD,
    PREMIUM
}
