/*
 * Finds the installed icon packs and reads the drawable names that a pack declares. The packs are
 * the activities that answer the theme intent action, and each becomes an EditableIcon built from
 * its package name, label and icon. The drawable names come from the pack's appfilter file. It is
 * read as a compiled xml resource when one exists, and otherwise from the appfilter.xml asset.
 * Each distinct drawable attribute of an item tag is kept once, in document order.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.caldano.pagersnappyrecyclerview.ui.settings.editicons.model.EditableIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {

    /**
     * Used only to reach the PackageManager.
     */
    private Context context;
    /**
     * Replaced by each loadIconPacks call; the method returns this same list.
     */
    private ArrayList<EditableIcon> iconPacks;

    public IconPackLoader(Context context){
        this.context=context;
        loadIconPacks();
    }

    /**
     * Returns a raw ArrayList of EditableIcon, in the order the PackageManager reports the
     * matching activities. The list is empty when no app answers the action.
     */
    public ArrayList loadIconPacks(){
        iconPacks=new ArrayList<EditableIcon>();
        Intent i=new Intent("org.adw.launcher.THEMES");
        PackageManager packageManager= context.getPackageManager();
        List<ResolveInfo> list=packageManager.queryIntentActivities(i, PackageManager.GET_META_DATA);

        List<ResolveInfo> launcherInfos = new ArrayList<ResolveInfo>(list);

        for (ResolveInfo info : launcherInfos){
            iconPacks.add(new EditableIcon(
                    info.activityInfo.packageName
                    ,info.activityInfo.loadLabel(packageManager).toString()
                    ,info.loadIcon(packageManager)));
        }
        return  iconPacks;
    }

    /**
     * Returns distinct drawable names in the order first seen. For example, items with drawables
     * a, b, a give [a, b]. An unknown package or a missing file gives an empty list. A parse or
     * read error returns the names collected before it.
     */
    public ArrayList<String> loadIconNames(String packageName){
        ArrayList<String> iconNames=new ArrayList<>();
        Set<String> icons=new HashSet<>();
        PackageManager packageManager= context.getPackageManager();
        XmlPullParser xml = null;
        try {
            Resources res = packageManager.getResourcesForApplication(packageName);
            int resId = res.getIdentifier("appfilter", "xml", packageName);
            // getIdentifier returns 0 when no such resource exists, so a positive id means the
            // pack ships a compiled appfilter xml.
            if (0 < resId) {
                xml = res.getXml(resId);
            } else {
                // Fall back to the appfilter.xml asset when the pack has no xml resource
                InputStream appfilterstream = null;
                // If the asset cannot be opened, xml stays null and nothing is parsed, so the
                // result is empty.
                try {
                    appfilterstream = res.getAssets().open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    xml = factory.newPullParser();
                    xml.setInput(appfilterstream, "utf-8");
                } catch (IOException e) {
                }
            }
            if (xml != null) {
                int eventType = xml.getEventType();
                // Walks the parser events until END_DOCUMENT; only start tags are inspected.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {

                        if(xml.getName().equals("iconback")) {
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                if (xml.getAttributeName(i).startsWith("img")) {
                                    String drawable = xml.getAttributeValue(i);
                                }
                            }
                        } else if (xml.getName().equals("iconmask")) {
                            if(xml.getAttributeCount() > 0 && xml.getAttributeName(0).equals("img1")) {
                                String drawable = xml.getAttributeValue(0);
                            }
                        }else if (xml.getName().equals("iconupon")) {
                            if(xml.getAttributeCount() > 0 && xml.getAttributeName(0).equals("img1")) {
                                String drawable = xml.getAttributeValue(0);
                            }
                        } else if (xml.getName().equals("scale")) {
                            if(xml.getAttributeCount() > 0 && xml.getAttributeName(0).equals("factor")) {
                            }
                        }else if (xml.getName().equals("item")) {
                            // An item tag pairs a component with a drawable, and only the drawable
                            // attribute reaches the result.
                            String componentName;
                            String drawableName;
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                if (xml.getAttributeName(i).equals("component")) {
                                    componentName = xml.getAttributeValue(i);
                                } else if (xml.getAttributeName(i).equals("drawable")) {
                                    drawableName = xml.getAttributeValue(i);
                                    // HashSet.add returns false for a name already seen, so each
                                    // drawable name is listed once even when several components
                                    // share it.
                                    if(icons.add(drawableName)) {
                                        iconNames.add(xml.getAttributeValue(i));
                                    }
                                }
                            }
                        }
                    }
                    // next() is called for every event, not only start tags, so the loop always
                    // moves forward.
                    eventType = xml.next();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iconNames;
    }
}
