/*
 * Reports whether a freshly fetched ad list differs from the one AdPrefs last saved, by comparing
 * the stored text with the list's toString.
 */
package com.caldano.homeadslibrary.prefs;

import android.content.Context;

import com.caldano.homeadslibrary.model.AdItem;

import java.util.ArrayList;

public class AdChangeDetector {

    public static boolean hasChanged(Context context, ArrayList<AdItem> changedAds){
        // When nothing has been saved yet, the list counts as changed.
        if(AdPrefs.loadAds(context).equals("")) return true;
        if(!AdPrefs.loadAds(context).equals(changedAds.toString())){
            return true;
        }else{
            return false;
        }
    }
}
