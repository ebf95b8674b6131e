/*
 * Parcelable record of a wallpaper's name and three URL strings, so lists of them can travel
 * between activities in an Intent. writeToParcel and the Parcel constructor must keep the same
 * field order (name, url, burl, turl); otherwise values would be read into the wrong fields.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

public class WallpaperData implements Parcelable {

    String name;

    String url;

    String burl;

    String turl;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBurl() {
        return burl;
    }

    public String getTurl() {
        return turl;
    }

    public WallpaperData(String name, String url, String burl, String turl, String murl) {
        this.name = name;
        this.url = url;
        this.burl = burl;
        this.turl = turl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.burl);
        dest.writeString(this.turl);
    }

    protected WallpaperData(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        this.burl = in.readString();
        this.turl = in.readString();
    }

    /**
     * The Parcel machinery looks up this static field to rebuild instances, including the elements
     * of WallpaperDataWrapper's typed list.
     */
    public static final Parcelable.Creator<WallpaperData> CREATOR = new Parcelable.Creator<WallpaperData>() {
        @Override
        public WallpaperData createFromParcel(Parcel source) {
            return new WallpaperData(source);
        }

        @Override
        public WallpaperData[] newArray(int size) {
            return new WallpaperData[size];
        }
    };
}
