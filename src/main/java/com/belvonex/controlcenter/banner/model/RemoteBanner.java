/*
 * Holds one banner as Gson fills it from the JSON keys named in the SerializedName annotations. It
 * has no setters, so a banner built with new keeps every field null.
 */
package com.belvonex.controlcenter.banner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteBanner {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("subtitle")
    private String subtitle;

    @Expose
    @SerializedName("footer")
    private String footer;

    @Expose
    @SerializedName("download_text")
    private String downloadText;

    /**
     * Only a value of 1 lets HomeAdSettingsBanner display the banner.
     */
    @Expose
    @SerializedName("on")
    private Integer on;

    @Expose
    @SerializedName("img")
    private String image;

    /**
     * Read as a package name: the part before the first '&' is checked against this app, and the
     * whole value is appended to store links.
     */
    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Loaded by Picasso into the banner's icon view.
     */
    @Expose
    @SerializedName("icon")
    private String icon;


    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public String getDownloadText() {
        return downloadText;
    }

    public Integer getOn() {
        return on;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
