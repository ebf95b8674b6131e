/*
 * Builds the list of apps the user picked in the preferences, once at construction, each with its
 * label and with its icon from the package manager.
 */
package com.belvonex.controlcenter.service.panel;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.service.data.AppInfo;
import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;

public class AppsItem {
    private final ArrayList<AppInfo> apps = new ArrayList<>();

    AppsItem(Context context) {
        PackageManager pm = context.getPackageManager();
        // Selection order is kept. An app whose package can no longer be found makes
        // getApplicationIcon throw; it is left out, and the loop goes on with the rest.
        for (AppEntry entry : AppPreferences.getSelectedApps(context)) {
            try {
                apps.add(new AppInfo(entry.getPackageName(), entry.getLabel(), pm.getApplicationIcon(entry.getPackageName())));
            } catch (PackageManager.NameNotFoundException ignored) {
                // uninstalled since it was selected
            }
        }
    }

    public ArrayList<AppInfo> getApps() {
        return apps;
    }
}
