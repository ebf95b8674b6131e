package com.caldano.pagersnappyrecyclerview.util.permissions;

/**
 * The feature which asked for a permission; its ordinal is the request code.
 */
public enum PermissionsMethod {
    WALLPAPER
}
