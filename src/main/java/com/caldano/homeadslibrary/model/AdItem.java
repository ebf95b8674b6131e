/*
 * Holds one house ad read from Firebase Remote Config, where each field sits under a key made of a
 * numbered prefix plus a field name. The numeric constructor fills every field at once, while the
 * no-arg constructor leaves them all null. The accessors hand raw strings to the banner. toString
 * renders every field so that AdPrefs and AdChangeDetector can store and compare ad lists as text.
 */
package com.caldano.homeadslibrary.model;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AdItem {

    public String id;
    public String title;
    public String subtitle;
    public String icon;
    public String images;
    public String buttonText;
    public String pkg;
    private String footer;
    public String prefix;
    FirebaseRemoteConfig remoteConfig;

    public AdItem(){

    }


    public AdItem(FirebaseRemoteConfig remoteConfig, int num){
        this.remoteConfig = remoteConfig;
        // For num 2 the id is read from "app_2_id", the title from "app_2_title", and so on.
        this.prefix = "app_"+num+"_";
        this.id = getRemote("id");
        this.title = getRemote("title");
        this.subtitle = getRemote("subtitle");
        this.icon = getRemote("icon");
        this.images = getRemote("images");
        this.buttonText = getRemote("buttontext");
        this.pkg = getRemote("pkg");
        this.footer =getRemote("footer");
    }

    /**
     * remoteConfig and prefix must already be set, as the numeric constructor ensures; the no-arg
     * constructor leaves both null.
     */
    private String getRemote(String key){
        return remoteConfig.getString(prefix + key);
    }


    /**
     * An empty id maps to 0. Otherwise the text must parse as an int, so "7" gives 7, and parseInt
     * throws NumberFormatException for anything else.
     */
    public int getIdNumber(){
        if(!id.equals("")){
            return Integer.parseInt(id);
        }
        return 0;
    }


    public String getTitle(){
        return title;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public String getIcon(){
        return icon;
    }

    public String getImages(){
        return images;
    }

    public String getButtonText(){
        return buttonText;
    }

    /**
     * Keeps only the text before the first ampersand, so "a.b&ref=x" yields "a.b". Without an
     * ampersand the whole string comes back.
     */
    public String getPackageName(){
        return pkg.split("&")[0];
    }

    public String getFooter(){
        return footer;
    }

    @Override
    public String toString() {
        // AdPrefs stores exactly this text and AdChangeDetector compares it, so changing the
        // format makes the next check report a change.
        return prefix + " id "+ id +" :title "+title+" :subtitle "+subtitle+" :icon "+icon+" :images "+images+" :buttontext "+buttonText+" :pkg "+pkg + "footer " + footer;
    }


}
